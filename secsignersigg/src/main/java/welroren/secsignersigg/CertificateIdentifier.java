package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;

/**
 * Identifies a certificate by its subject key and, where given, its serial number.
 */
public class CertificateIdentifier
{
    private final byte[] subjectKey;
    private final BigInteger serialNumber;

    /**
     * @param subjectKey The certificate's subject key (CertificateData.getSubjectKey()).
     * @param serialNumber The serial number, or null for any certificate of this key.
     */
    public CertificateIdentifier(byte[] subjectKey, BigInteger serialNumber)
    {
        // The key is cloned so that later changes to the caller's array cannot alter equals or
        // hashCode. A null key throws NullPointerException.
        this.subjectKey = subjectKey.clone();
        this.serialNumber = serialNumber;
    }

    @Override
    public boolean equals(Object o)
    {
        // Serial numbers must be equal, so a null serial matches only another identifier whose
        // serial is null.
        return o instanceof CertificateIdentifier && Arrays.equals(subjectKey, ((CertificateIdentifier) o).subjectKey)
                && Objects.equals(serialNumber, ((CertificateIdentifier) o).serialNumber);
    }

    @Override
    public int hashCode()
    {
        // Only the subject key is hashed, which stays consistent with equals. Identifiers that
        // differ only in serial share a hash.
        return Arrays.hashCode(subjectKey);
    }
}
