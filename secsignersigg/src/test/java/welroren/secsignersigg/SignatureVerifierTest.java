/*
 * Tests SignatureVerifier.verify on CMS signatures, on certificates checked alone and on its
 * reports, together with the chain validator that ValidatorFactory builds. Each test signs CONTENT
 * or issues certificates with the statically imported CmsTestData helpers, runs a verification and
 * compares the status number with the report codes and their values. One test loads a trust anchor
 * from an in-memory H2 database instead of the anchor list. chainCodes drives a
 * CertificateChainValidator directly and asserts that its status is 1 exactly when the last code
 * is 4021. The report test renders HTML and merges one report into a multi-page list.
 */
package welroren.secsignersigg;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.CmsTestData.*;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

/** CMS signatures, certificates alone and the report, through SignatureVerifier.verify. */
class SignatureVerifierTest {

    /**
     * Sixteen bytes in UTF-8, which is the value expected under code 1008 for the enveloping
     * signature.
     */
    static final byte[] CONTENT = "The signed text.".getBytes(UTF_8);

    @Test
    void detachedSignatureIsTrustedChangedOrWithoutAnchor() throws Exception {
        byte[] signature = sign(CONTENT, false, null, SIGNER);
        VerificationResult trusted = verify(List.of(data(ROOT)), signature, CONTENT, null, null);
        assertEquals(1, trusted.getResult(), codes(trusted).toString());
        // The report starts with codes 3000, 2006 and 4001, in this order.
        assertEquals(List.of(3000, 2006, 4001), codes(trusted).subList(0, 3));
        assertEquals("Detached CMS signature", value(trusted, 32));
        assertEquals("C=DE, O=Example Org, CN=Alice Signer", value(trusted, 1000));
        assertEquals("Example Org", value(trusted, 1016));
        assertEquals("SHA-256", value(trusted, 1015));
        // Code 1050 holds the hex SHA-256 of the content given. 1051 must equal it for a valid
        // signature, and the two differ once the content changes.
        assertEquals(HexUtil.toHex(MessageDigest.getInstance("SHA-256").digest(CONTENT)), value(trusted, 1050));
        assertEquals(value(trusted, 1050), value(trusted, 1051));
        assertTrue(codes(trusted).containsAll(List.of(4020, 4021, 5006)));

        // Without an anchor the signature still verifies, but the chain is unanchored: status 3
        // with 6064.
        VerificationResult untrusted = verify(List.of(), signature, CONTENT, null, null);
        assertEquals(3, untrusted.getResult());
        assertTrue(codes(untrusted).contains(6064));

        // One changed character, '.' to '!', gives status 2 with 6022 and 6060.
        VerificationResult changed = verify(List.of(data(ROOT)), signature, "The signed text!".getBytes(UTF_8), null, null);
        assertEquals(2, changed.getResult());
        assertTrue(codes(changed).containsAll(List.of(6022, 6060)));
        assertNotEquals(value(changed, 1050), value(changed, 1051));
    }

    @Test
    void envelopingSignatureVerifiesAndComparesItsContent() throws Exception {
        byte[] signature = sign(CONTENT, true, null, SIGNER, ROOT);
        List<X509CertificateData> anchors = List.of(data(ROOT));
        // No external content is needed, because the signature carries its own. 1008 reports its
        // length.
        VerificationResult alone = verify(anchors, signature, null, null, null);
        assertEquals(1, alone.getResult(), codes(alone).toString());
        assertEquals("Enveloping CMS signature", value(alone, 32));
        assertEquals(Integer.toString(CONTENT.length), value(alone, 1008));

        // Given content equal to the encapsulated content adds code 35. Different content gives
        // status -4 with 6021.
        VerificationResult same = verify(anchors, signature, CONTENT, null, null);
        assertEquals(1, same.getResult());
        assertTrue(codes(same).contains(35));
        VerificationResult other = verify(anchors, signature, "Another text".getBytes(UTF_8), null, null);
        assertEquals(-4, other.getResult());
        assertTrue(codes(other).contains(6021));

        byte[] changed = signature.clone();
        // Flips the lowest bit of the first byte of "signed text" inside the encapsulated content.
        // ISO_8859_1 makes the string index a byte index.
        changed[new String(changed, ISO_8859_1).indexOf("signed text")] ^= 1;
        VerificationResult broken = verify(anchors, changed, null, null, null);
        assertEquals(2, broken.getResult());
        assertTrue(codes(broken).contains(6060));
    }

    @Test
    void signingCertificateAttributeGivesFormAndMustNameTheSigner() throws Exception {
        List<X509CertificateData> anchors = List.of(data(ROOT));
        VerificationResult plain = verify(anchors, sign(CONTENT, false, null, SIGNER), CONTENT, null, null);
        // Without a signing-certificate attribute no form is named under 1025.
        assertFalse(codes(plain).contains(1025));

        VerificationResult cades = verify(anchors, sign(CONTENT, false, signingCertificate(SIGNER), SIGNER), CONTENT, null, null);
        assertEquals(1, cades.getResult());
        assertEquals("CAdES-B-B", value(cades, 1025));

        // The attribute holds ROOT's hash, but SIGNER signs, so the attribute does not match the
        // signer: status 2, with 6040 naming the attribute.
        VerificationResult wrong = verify(anchors, sign(CONTENT, false, signingCertificate(ROOT), SIGNER), CONTENT, null, null);
        assertEquals(2, wrong.getResult());
        assertTrue(value(wrong, 6040).contains("signing certificate attribute"));
    }

    @Test
    void signatureWithoutSignedAttributesVerifies() throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        // Direct signature means no signed attributes, so the signature covers the content digest
        // itself. A changed content then reports 6061.
        g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).setDirectSignature(true)
                .build(OcspTestData.signer("SHA256withRSA", SIGNER_KEY.getPrivate()), SIGNER));
        // Only the signer certificate is embedded; ROOT comes from the anchor list.
        g.addCertificate(SIGNER);
        byte[] signature = g.generate(new CMSProcessableByteArray(CONTENT), false).getEncoded();
        VerificationResult valid = verify(List.of(data(ROOT)), signature, CONTENT, null, null);
        assertEquals(1, valid.getResult(), codes(valid).toString());
        assertEquals(value(valid, 1050), value(valid, 1051));
        VerificationResult changed = verify(List.of(data(ROOT)), signature, "The signed text!".getBytes(UTF_8), null, null);
        assertEquals(2, changed.getResult());
        assertTrue(codes(changed).contains(6061));
    }

    private static AttributeTable signingCertificate(X509CertificateHolder certificate) throws Exception {
        // SHA-256 over the certificate's full DER encoding. The ESSCertIDv2 holds this hash and no
        // issuer serial.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        return new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2(hash)))));
    }

    @Test
    void trustAnchorAndTrustLevelFromCustomDatabase() throws Exception {
        // Issued under CN=Example CA, whose certificate the signature does not carry, so only the
        // database can supply it.
        X509CertificateHolder signer = issue("CN=Bob Signer", "CN=Example CA", SIGNER_KEY, KeyUsage.digitalSignature, false);
        byte[] signature = sign(CONTENT, false, null, signer, ROOT);
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:anchors")) {
            // Creates the trust_anchor table from the test resource in a fresh in-memory database.
            db.createStatement().execute(new String(getClass().getResourceAsStream("/trust_anchor.sql").readAllBytes(), UTF_8));
            PreparedStatement insert = db.prepareStatement("INSERT INTO trust_anchor (certificate, trust_level) VALUES (?, ?)");
            insert.setBytes(1, CA.getEncoded());
            // The trust level stored here is returned as getTrustLevel(), and its text appears
            // under 1002.
            insert.setInt(2, 1);
            insert.executeUpdate();

            // Without the connection the same signature has no anchor, giving status 3.
            assertEquals(3, verify(List.of(), signature, CONTENT, null, null).getResult());
            VerificationResult result = verify(List.of(), signature, CONTENT, null, db);
            assertEquals(1, result.getResult(), codes(result).toString());
            assertEquals(1, result.getTrustLevel());
            assertEquals("Qualified CA for signatures", value(result, 1002));
        }
    }

    @Test
    void certificateCheckedAlone() throws Exception {
        X509CertificateData[] signer = {data(SIGNER)};
        // No signature bytes, only a certificate: status 4, with 4003 as the third code.
        VerificationResult trusted = verify(List.of(data(ROOT)), null, null, signer, null);
        assertEquals(4, trusted.getResult());
        assertEquals(4003, codes(trusted).get(2));
        assertEquals(5, verify(List.of(), null, null, signer, null).getResult());

        // Key usage is keyEncipherment only, so the certificate is rejected for signing with
        // status 5 and 6031.
        X509CertificateHolder encipherOnly = issue("CN=Carol", "CN=Example Root", SIGNER_KEY, KeyUsage.keyEncipherment, false);
        VerificationResult noSigningKey = verify(List.of(data(ROOT)), null, null, new X509CertificateData[] {data(encipherOnly)}, null);
        assertEquals(5, noSigningKey.getResult());
        assertTrue(codes(noSigningKey).contains(6031));
    }

    @Test
    void chainRulesOfTheValidator() throws Exception {
        ValidatorFactory rooted = new ValidatorFactory(List.of(data(ROOT)), false, false);
        List<Object> chain = new ArrayList<>();
        // A self-signed root with no anchors yields 1011 and 6063. The chain list then holds that
        // one certificate.
        assertEquals(List.of(1011, 6063), chainCodes(new ValidatorFactory(List.of(), false, false), ROOT, new Date(), chain));
        assertEquals(1, chain.size());
        // Two years ahead in milliseconds: 2 × 365 × 86400000 = 63,072,000,000. The L suffix keeps
        // the product out of int overflow.
        Date later = new Date(System.currentTimeMillis() + 2 * 365L * 86400000);
        assertEquals(List.of(1011, 1011, 6065, 6063), chainCodes(rooted, SIGNER, later, chain));

        // Named like the real CA and issued by the root, but with digitalSignature usage only.
        // Below it, the chain ends in 6067 with three certificates collected.
        X509CertificateHolder notCa = issue("CN=Example CA", "CN=Example Root", CA_KEY, KeyUsage.digitalSignature, false);
        X509CertificateHolder below = issue("CN=Dave", "CN=Example CA", SIGNER_KEY, KeyUsage.digitalSignature, false);
        chain.clear();
        assertEquals(List.of(1011, 1011, 1011, 6067, 6063), chainCodes(rooted, below, new Date(), chain, notCa));
        assertEquals(3, chain.size());
        // With CA as the intermediate, the same leaf validates and ends in 4021.
        assertEquals(List.of(1011, 1011, 1011, 4021), chainCodes(rooted, below, new Date(), new ArrayList<>(), CA));
    }

    /** The report codes of validate(); status 1 exactly when the last code is 4021. */
    private static List<Integer> chainCodes(ValidatorFactory factory, X509CertificateHolder certificate, Date date, List<Object> chain,
            X509CertificateHolder... more) throws Exception {
        CertificateChainValidator validator = factory.getChainValidator(null, null);
        // Extra certificates the validator may use as intermediates when building the chain.
        CertificateData[] pool = new CertificateData[more.length];
        for (int i = 0; i < more.length; i++) pool[i] = data(more[i]);
        validator.addCertificates(pool);
        List<VerificationMessage> report = new ArrayList<>();
        // Messages are appended to report, and the certificates found are added to chain, which
        // the caller passes in to inspect.
        int status = validator.validate(data(certificate), date, new ArrayList<>(), new ArrayList<>(), chain, report, false, false, false, null, false);
        List<Integer> codes = report.stream().map(VerificationMessage::getCode).toList();
        // The invariant the doc comment states, checked on every call.
        assertEquals(codes.get(codes.size() - 1) == 4021, status == 1);
        return codes;
    }

    @Test
    void htmlReportAndMergedReports() throws Exception {
        VerificationResult result = verify(List.of(data(ROOT)), sign(CONTENT, false, null, SIGNER), CONTENT, null, null);
        String html = SignatureVerifier.generateHtmlReport(result.getReportMessages(), "en");
        String font = "<FONT face=Arial,Helvetica,Verdana>";
        assertTrue(html.contains("<title>Signature verification report</title>"));
        assertTrue(html.contains("<H2>Signature verification report</H2>"));
        assertTrue(html.contains("<H3>Verification result</H3>"));
        assertTrue(html.contains("<td bgcolor=\"#c8fdcd\">" + font + "The signature is valid and its certificate chain ends in a trust anchor</FONT>"));
        assertTrue(html.contains("<td bgcolor=\"#ffffff\" width=\"40%\">" + font + "Organisation</FONT></td>\r\n"
                + "\t<td bgcolor=\"#ffffff\" width=\"60%\">" + font + "Example Org</FONT>"));
        assertTrue(html.contains("<td bgcolor=\"#dce455\">" + font + "No revocation data is available</FONT>"));
        // The "de" report contains the same English heading.
        assertTrue(SignatureVerifier.generateHtmlReport(result.getReportMessages(), "de").contains("<H3>Verification result</H3>"));

        List<VerificationMessage> merged = new ArrayList<>();
        // Arguments 1 and 3 label the messages as page 2 of 3. Two messages are dropped, among
        // them 3000 and 2006, and the list then starts with 2012.
        SignatureVerifier.appendReportMessages(merged, result.getReportMessages(), 1, 3);
        List<Integer> codes = merged.stream().map(VerificationMessage::getCode).toList();
        assertEquals(result.getReportMessages().size() - 2, merged.size());
        assertFalse(codes.contains(3000) || codes.contains(1009) || codes.contains(2006) || codes.contains(2000));
        assertEquals(2012, codes.get(0));
        String mergedHtml = SignatureVerifier.generateHtmlReport(merged, "en");
        // Index 1 is shown as page 2, so the headings read "page 2 / 3".
        assertTrue(mergedHtml.contains("<H3>Verification result, page 2 / 3</H3>"));
        assertTrue(mergedHtml.contains("<H3>Signature, page 2 / 3</H3>"));
    }
}
