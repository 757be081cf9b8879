package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the chain validators and OCSP verifiers of a verification, seeded with the trust anchors
 * given and, when a database connection is given, with the rows of its table trust_anchor
 * (trust_anchor.sql): each row's certificate is a trust anchor, and a non-null trust_level is the
 * certificate's trusted-list level.
 */
public class ValidatorFactory
{
    private final List<X509CertificateData> trustAnchors;
    private final boolean trustedListCheckEnabled;
    private final boolean retryAllowed;

    /**
     * @param trustAnchors The certificates that are trusted as they are.
     * @param trustedListCheckEnabled True when trusted lists take part in the chain check.
     * @param retryAllowed True when a chain without a found issuer is checked once more.
     */
    public ValidatorFactory(List<X509CertificateData> trustAnchors, boolean trustedListCheckEnabled, boolean retryAllowed)
    {
        this.trustAnchors = trustAnchors;
        this.trustedListCheckEnabled = trustedListCheckEnabled;
        this.retryAllowed = retryAllowed;
    }

    /**
     * @param timeoutMillis The time limit for fetching data; the validator fetches nothing, it
     *        builds chains from the certificates it is given.
     * @param customDatabase A connection holding the table trust_anchor, or null.
     * @return A new chain validator seeded with the trust anchors and trust levels.
     */
    public CertificateChainValidator getChainValidator(Long timeoutMillis, Connection customDatabase)
    {
        // A copy, so rows read from the database go only to this validator and never into the
        // factory's shared list.
        List<X509CertificateData> anchors = new ArrayList<>(trustAnchors);
        // Levels are keyed by subject key alone; the identifier's second part is null.
        Map<CertificateIdentifier, Integer> levels = new HashMap<>();
        readTrustAnchors(customDatabase, anchors, levels);
        return new CertificateChainValidator(anchors, new CertificateChainValidator.TrustedListRegistry(levels));
    }

    /**
     * @param customDatabase A connection holding the table trust_anchor, or null.
     * @return A new OCSP verifier that trusts the trust anchors as responders.
     */
    public OcspVerifier getOcspVerifier(Connection customDatabase)
    {
        List<X509CertificateData> anchors = new ArrayList<>(trustAnchors);
        // Levels read here are not kept, since the OCSP verifier takes only the certificates.
        readTrustAnchors(customDatabase, anchors, new HashMap<>());
        return new OcspVerifier(anchors);
    }

    public boolean isTrustedListCheckEnabled()
    {
        return trustedListCheckEnabled;
    }

    public boolean isRetryAllowed()
    {
        return retryAllowed;
    }

    /**
     * Adds the certificates of table trust_anchor to anchors, and the trust level of each row that
     * has one to levels.
     */
    private static void readTrustAnchors(Connection db, List<X509CertificateData> anchors, Map<CertificateIdentifier, Integer> levels)
    {
        // Without a connection the validator gets only the given anchors and no trust levels.
        if (db == null)
            return;
        try (PreparedStatement statement = db.prepareStatement("SELECT certificate, trust_level FROM trust_anchor");
             ResultSet rows = statement.executeQuery())
        {
            while (rows.next())
            {
                X509CertificateData certificate = new X509CertificateData(rows.getBytes(1));
                anchors.add(certificate);
                // getInt returns 0 for SQL NULL, and 0 is also a valid level, so wasNull tells the
                // two apart.
                int level = rows.getInt(2);
                if (!rows.wasNull())
                    levels.put(new CertificateIdentifier(certificate.getSubjectKey(), null), level);
            }
        }
        catch (SQLException | ParseException e)
        {
            // One bad row or a failed query fails the whole call unchecked, so no validator with
            // only part of the anchors is returned.
            throw new IllegalStateException("Cannot read the table trust_anchor: " + e.getMessage(), e);
        }
    }
}
