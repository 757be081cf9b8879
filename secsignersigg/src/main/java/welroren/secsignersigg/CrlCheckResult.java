package welroren.secsignersigg;

import java.util.Date;

/**
 * The CRL status of a certificate, as a CrlSource found it.
 */
public class CrlCheckResult
{
    /**
     * Both dates are kept as given; a null revocationDate is the only sign that the certificate
     * was not revoked.
     */
    private final Date checkDate;
    private final Date revocationDate;

    /**
     * @param checkDate The date of the CRL (its thisUpdate).
     * @param revocationDate The date the certificate was revoked, or null when it is not revoked.
     */
    public CrlCheckResult(Date checkDate, Date revocationDate)
    {
        this.checkDate = checkDate;
        this.revocationDate = revocationDate;
    }

    public Date getCheckDate()
    {
        return checkDate;
    }

    public Date getRevocationDate()
    {
        return revocationDate;
    }
}
