package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The CertID of an OCSP single response: the hash algorithm, the hashes of the issuer's name and
 * public key, and the certificate's serial number.
 */
public class CertId {

    private final AlgorithmId hashAlgorithm;
    private final byte[] issuerNameHash;
    private final byte[] issuerKeyHash;
    private final BigInteger serialNumber;

    /**
     * @throws IOException when the two hashes differ in length
     */
    public CertId(AlgorithmId hashAlgorithm, byte[] issuerNameHash, byte[] issuerKeyHash, BigInteger serialNumber)
            throws IOException {
        // Both hashes are made with the same algorithm, so they must be equally long, for example
        // 20 bytes each for SHA-1. A null hash throws NullPointerException here.
        if (issuerNameHash.length != issuerKeyHash.length) {
            throw new IOException("CertID hashes differ in length");
        }
        this.hashAlgorithm = hashAlgorithm;
        // The arrays are stored without copying, and the getters return these same arrays.
        this.issuerNameHash = issuerNameHash;
        this.issuerKeyHash = issuerKeyHash;
        this.serialNumber = serialNumber;
    }

    public AlgorithmId getHashAlgorithm() {
        return hashAlgorithm;
    }

    public byte[] getIssuerNameHash() {
        return issuerNameHash;
    }

    public byte[] getIssuerKeyHash() {
        return issuerKeyHash;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }
}
