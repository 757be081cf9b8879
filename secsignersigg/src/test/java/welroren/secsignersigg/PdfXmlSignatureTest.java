/*
 * Tests that build signed PDFs and XML signatures in memory and check the status and report codes
 * that SignatureVerifier.verify returns for them. The @BeforeAll method creates a fresh root key
 * pair and certificate, plus a signer and a time-stamping certificate; the root issues both, and
 * both carry the public key of the shared KEYS pair, so every test must run after it. pdf() writes
 * a one-page PDF with a zero-filled hex /Contents placeholder and fills in /ByteRange. It then
 * signs the bytes outside the placeholder, either as a CMS signature or as a time stamp token, and
 * writes the hex into the placeholder without moving any offset. verify() checks the bytes with
 * the root as the only anchor, and report() flattens the messages into a code-to-text map that the
 * assertions read.
 */
package welroren.secsignersigg;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Signed PDFs, PDF documents and XML signatures verified through SignatureVerifier. */
class PdfXmlSignatureTest {

    /**
     * Its private key signs every CMS signature, time stamp token and XML signature here,
     * whichever of the signer and TSA certificates is named.
     */
    static final KeyPair KEYS = OcspTestData.RSA_2048;
    static KeyPair rootKeys;
    static X509CertificateHolder root;
    static X509CertificateHolder signer;
    static X509CertificateHolder tsa;

    @BeforeAll
    static void certificates() throws Exception {
        // A new root key pair on each run, so certificates and OCSP responses cannot be reused
        // between runs.
        rootKeys = OcspTestData.keyPair("RSA", 2048);
        root = OcspTestData.selfSigned("CN=Test Root", rootKeys, "SHA256withRSA");
        // Serial number 2 matters later: the OCSP response is built for certId(root, 2), and the
        // issuer-serial KeyInfo names serial BigInteger.TWO.
        signer = OcspTestData.certificate("CN=Paula Signer,O=Test Org", KEYS.getPublic(), "CN=Test Root",
                rootKeys.getPrivate(), "SHA256withRSA", BigInteger.TWO);
        // Serial 10, with a critical extended key usage limited to time stamping.
        tsa = OcspTestData.certificate("CN=Test TSA", KEYS.getPublic(), "CN=Test Root", rootKeys.getPrivate(), "SHA256withRSA",
                BigInteger.TEN, new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
    }

    /** Verifies with the root as trust anchor, the JCA provider given and an OCSP source that has no response. */
    static VerificationResult verify(byte[] signature, String jcaProvider) throws Exception {
        // A new factory on each call, so no validator state is shared between verifications.
        ValidatorFactory factory = new ValidatorFactory(List.of(new X509CertificateData(root.getEncoded())), false, false);
        return SignatureVerifier.verify(factory, signature, null, "signed", null, null, null, null, null, null, 0, certificate -> null,
                false, true, 0, jcaProvider, null, false, null, false, false, true, new Date(), null);
    }

    /** The report's codes with their values in English. */
    static Map<Integer, String> report(VerificationResult result) {
        Map<Integer, String> codes = new HashMap<>();
        // merge joins repeated codes with "|", so a code reported twice maps to "first|second";
        // assertions that use contains() rely on this. String.valueOf turns a missing English
        // value into "null".
        for (VerificationMessage m : result.getReportMessages()) codes.merge(m.getCode(), String.valueOf(m.getValue("en")), (a, b) -> a + "|" + b);
        return codes;
    }

    /**
     * A one-page PDF; with a SubFilter, also a signature field whose dictionary's /Contents holds a
     * CMS signature (a time stamp token for ETSI.RFC3161) over its /ByteRange, and the OCSP
     * responses given in the catalog's /DSS.
     */
    static byte[] pdf(String subFilter, byte[]... ocsps) throws Exception {
        // The content stream holds the text "50 50 re", which the tamper tests overwrite to change
        // signed bytes.
        TestPdf pdf = TestPdf.onePage("/MediaBox [0 0 200 100]", "0 0 1 rg 10 10 50 50 re f");
        // With no SubFilter the result has objects 1 to 4 only and no signature, for the
        // document-level tests.
        if (subFilter == null) return pdf.toBytes();
        // The catalog is rewritten to point at field 5. Only when responses are given does it add
        // /DSS, which references object 7, the first stream added after the signature dictionary.
        pdf.set(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] /SigFlags 3 >>"
                + (ocsps.length > 0 ? " /DSS << /OCSPs [7 0 R] >>" : "") + " >>");
        pdf.add("<< /FT /Sig /T (Signature1) /V 6 0 R /Type /Annot /Subtype /Widget /Rect [0 0 0 0] /P 3 0 R >>");
        // Object 6. The /ByteRange placeholder uses ten-digit fields so that the real numbers can
        // replace it without changing the file's length. 8192 hex zeros reserve 4096 bytes for the
        // signature.
        pdf.add("<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /" + subFilter + " /Name (Paula) /Reason (Approval)"
                + " /Location (Berlin) /ContactInfo (paula@example.org) /Notarization (none) /M (D:20260101130000+01'00')"
                + " /ByteRange [0 0000000000 0000000000 0000000000] /Contents <" + "0".repeat(8192) + "> >>");
        // Response streams are numbered 7, 8, ... in the order given.
        for (byte[] ocsp : ocsps) pdf.stream("", ocsp);
        // ISO_8859_1 maps each byte to one char, so string indices are byte offsets and the round
        // trip back to bytes is exact.
        String text = new String(pdf.toBytes(), ISO_8859_1);
        // "/Contents " is ten chars long, so a is the offset of '<'. b lies just past '>', so the
        // excluded range [a, b) is the whole hex string with its brackets, 8194 bytes long; for a
        // = 900, b = 9094.
        int a = text.indexOf("/Contents <") + 10;
        int b = text.indexOf('>', a) + 1;
        // %010d keeps each number ten digits long, so a and b, which lie after /ByteRange, do not
        // move. The ranges are [0, a) and [b, end).
        text = text.replace("[0 0000000000 0000000000 0000000000]", String.format("[0 %010d %010d %010d]", a, b, text.length() - b));
        // Exactly the bytes that /ByteRange covers; both the digest and the signature are computed
        // over these bytes.
        byte[] signed = (text.substring(0, a) + text.substring(b)).getBytes(ISO_8859_1);
        JcaSignerInfoGeneratorBuilder info = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
        ContentSigner key = OcspTestData.signer("SHA256withRSA", KEYS.getPrivate());
        byte[] cms;
        if (subFilter.equals("ETSI.RFC3161")) {
            TimeStampTokenGenerator generator = new TimeStampTokenGenerator(info.build(key, tsa), OcspTestData.sha1(), new ASN1ObjectIdentifier("1.2.3.4"));
            generator.addCertificates(new CollectionStore<>(List.of(tsa, root)));
            // The token's message imprint is the SHA-256 digest of the covered bytes, so the token
            // itself signs the document.
            byte[] imprint = MessageDigest.getInstance("SHA-256").digest(signed);
            TimeStampRequestGenerator request = new TimeStampRequestGenerator();
            // Asks for certificates in the token, so the TSA certificate travels with it for chain
            // building.
            request.setCertReq(true);
            cms = generator.generate(request.generate(TSPAlgorithms.SHA256, imprint), BigInteger.TEN, new Date()).getEncoded();
        } else {
            // A detached CMS signature with signer and root certificates attached; generate(...,
            // false) leaves the content out.
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // PAdES: the signing time is /M, not a CMS attribute.
            if (subFilter.startsWith("ETSI"))
                info.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator() {
                    @Override
                    protected Hashtable createStandardAttributeTable(Map parameters) {
                        // The standard table also holds the content type and message digest; only
                        // the signing time is dropped.
                        Hashtable table = super.createStandardAttributeTable(parameters);
                        table.remove(CMSAttributes.signingTime);
                        return table;
                    }
                });
            generator.addSignerInfoGenerator(info.build(key, signer));
            generator.addCertificates(new CollectionStore<>(List.of(signer, root)));
            cms = generator.generate(new CMSProcessableByteArray(signed), false).getEncoded();
        }
        // The CMS must fit in 4096 bytes: its hex replaces the same number of zeros right after
        // '<', so the length and all xref offsets stay valid and leftover zeros pad the string.
        String hex = Hex.toHexString(cms);
        return (text.substring(0, a + 1) + hex + text.substring(a + 1 + hex.length())).getBytes(ISO_8859_1);
    }

    @Test
    void signedPdfVerifiesWithTheEntriesOfItsDictionary() throws Exception {
        // A plain detached signature, without OCSP responses.
        VerificationResult result = verify(pdf("adbe.pkcs7.detached"), null);
        Map<Integer, String> report = report(result);
        assertEquals(1, result.getResult(), report.toString());
        // Codes 1020 to 1028 carry the signature dictionary's /Name, /ContactInfo, /Reason,
        // /Notarization, /SubFilter and /Location entries.
        assertEquals("Paula", report.get(1020));
        assertEquals("paula@example.org", report.get(1021));
        assertEquals("Approval", report.get(1022));
        assertEquals("none", report.get(1023));
        assertEquals("adbe.pkcs7.detached", report.get(1024));
        assertEquals("Berlin", report.get(1028));
        assertEquals("Berlin", report.get(1019));
        assertTrue(report.containsKey(4020) && report.containsKey(5006) && !report.containsKey(5003), report.toString());
        // A good OCSP response for the signer in the document's /DSS.
        BasicOCSPRespBuilder good = new BasicOCSPRespBuilder(new RespID(root.getSubject()));
        // Serial 2 is the signer's serial, so this response declares the signer's certificate
        // good. The root signs it.
        good.addResponse(OcspTestData.certId(root, 2), CertificateStatus.GOOD);
        report = report(verify(pdf("adbe.pkcs7.detached", OcspTestData.ocsp(good, "SHA256withRSA", rootKeys.getPrivate(), null, new Date())), null));
        // With the response in /DSS, codes 2005 and 4006 appear and 5006 is gone.
        assertTrue(report.keySet().containsAll(List.of(2005, 4006)) && !report.containsKey(5006), report.toString());
        // /M is 13:00 at +01'00', which is 12:00 in UTC. The CAdES form is used because its CMS
        // has no signing-time attribute.
        assertEquals("Jan 1, 2026, 12:00:00 PM UTC", report(verify(pdf("ETSI.CAdES.detached"), null)).get(1001));
    }

    @Test
    void changesInsideAndAfterTheSignedRangeAreFound() throws Exception {
        byte[] changed = pdf("adbe.pkcs7.detached");
        String text = new String(changed, ISO_8859_1);
        // The first "50 50 re" is in the content stream, object 4, inside the first signed range;
        // '5' becomes '6'.
        changed[text.indexOf("50 50 re")] = '6';
        VerificationResult result = verify(changed, null);
        assertEquals(2, result.getResult());
        assertTrue(report(result).containsKey(6060), report(result).toString());

        // A second revision after the signature: the signature stays valid for what it covers.
        text = new String(pdf("adbe.pkcs7.detached"), ISO_8859_1);
        // "startxref" plus its newline is ten chars, so this parses the offset of the first xref
        // table. The /Prev entry needs it to chain the revisions.
        int prev = Integer.parseInt(text.substring(text.lastIndexOf("startxref") + 10).trim().split("\\s")[0]);
        String update = "\n7 0 obj\n(added)\nendobj\n";
        // The update begins with "\n", so object 7 starts one byte after the old end of file.
        // Object 7 is new, because this document has objects 1 to 6 only.
        String xref = "xref\n0 1\n0000000000 65535 f\r\n7 1\n" + String.format("%010d 00000 n\r\n", text.length() + 1);
        // startxref points just past the update text, where the new xref section begins.
        byte[] extended = (text + update + xref + "trailer\n<< /Size 8 /Root 1 0 R /Prev " + prev + " >>\nstartxref\n"
                + (text.length() + update.length()) + "\n%%EOF\n").getBytes(ISO_8859_1);
        result = verify(extended, null);
        assertEquals(1, result.getResult(), report(result).toString());
        // The bytes appended after the last byte range are reported under 5003 without failing the
        // signature.
        assertTrue(report(result).get(5003).contains("/ByteRange"), report(result).toString());
    }

    @Test
    void pdfDocumentsAreCheckedByTheirDocumentTimestamps() throws Exception {
        byte[] plain = pdf(null);
        VerificationResult result = verify(plain, null);
        // An unsigned PDF gets status 12 and code 6038. 5011 is absent because its xref table is
        // read normally.
        assertEquals(12, result.getResult());
        assertTrue(!report(result).containsKey(5011) && report(result).containsKey(6038), report(result).toString());

        // A wrong startxref offset: the document is read by repair and does not conform.
        String broken = new String(plain, ISO_8859_1).replaceFirst("startxref\n\\d+", "startxref\n5");
        result = verify(broken.getBytes(ISO_8859_1), null);
        assertEquals(12, result.getResult());
        assertTrue(report(result).containsKey(5011), report(result).toString());

        // A document time stamp whose token is signed under the TSA certificate; code 1000 names
        // its subject.
        byte[] stamped = pdf("ETSI.RFC3161");
        result = verify(stamped, null);
        assertEquals(1, result.getResult(), report(result).toString());
        assertTrue(report(result).containsKey(4020) && report(result).get(1000).contains("Test TSA"), report(result).toString());
        // The same tamper as before. It falls inside the range the token's imprint covers, so the
        // check fails with 6060.
        stamped[new String(stamped, ISO_8859_1).indexOf("50 50 re")] = '6';
        result = verify(stamped, null);
        assertEquals(2, result.getResult());
        assertTrue(report(result).containsKey(6060), report(result).toString());
    }

    @Test
    void envelopedXmlSignatureVerifiesAndFailsAfterAChange() throws Exception {
        DocumentBuilderFactory builder = DocumentBuilderFactory.newInstance();
        // The XML signature DOM API needs namespace-aware parsing to find and build the ds:
        // elements.
        builder.setNamespaceAware(true);
        Document document = builder.newDocumentBuilder().parse(new ByteArrayInputStream("<order><item>42</item></order>".getBytes(ISO_8859_1)));
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        KeyInfoFactory keyInfo = factory.getKeyInfoFactory();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(signer);
        // Reference URI "" covers the whole document. The enveloped transform removes the
        // Signature element, which is appended to the root element, before digesting. KeyInfo
        // carries the signer certificate.
        factory.newXMLSignature(factory.newSignedInfo(
                        factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (javax.xml.crypto.dsig.spec.C14NMethodParameterSpec) null),
                        factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                        List.of(factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                                List.of(factory.newTransform(Transform.ENVELOPED, (javax.xml.crypto.dsig.spec.TransformParameterSpec) null)), null, null))),
                keyInfo.newKeyInfo(List.of(keyInfo.newX509Data(List.of(certificate)))))
                .sign(new DOMSignContext(KEYS.getPrivate(), document.getDocumentElement()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The identity transformer serializes the signed DOM back into bytes for the verifier.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        String xml = out.toString(ISO_8859_1);

        // Names the JDK's SunRsaSign provider explicitly, which the verifier accepts as it would
        // the default.
        VerificationResult result = verify(xml.getBytes(ISO_8859_1), "SunRsaSign");
        assertEquals(1, result.getResult(), report(result).toString());
        assertTrue(report(result).containsKey(4020));

        // Changes the signed text, so the reference digest no longer matches, and 5003 names the
        // reference.
        result = verify(xml.replace(">42<", ">43<").getBytes(ISO_8859_1), null);
        assertEquals(2, result.getResult());
        assertTrue(report(result).containsKey(6060) && report(result).get(5003).contains("reference"), report(result).toString());

        // A JCA provider that is not installed: the signature cannot be checked.
        assertEquals(10, verify(xml.getBytes(ISO_8859_1), "NoSuchProvider").getResult());
    }

    /** An XML document whose signature covers the element with Id part1, with X509Data of this content. */
    static String signedById(List<?> x509Data) throws Exception {
        DocumentBuilderFactory builder = DocumentBuilderFactory.newInstance();
        builder.setNamespaceAware(true);
        // Only the data element is signed; other stays outside the signed range.
        Document document = builder.newDocumentBuilder().parse(new ByteArrayInputStream("<doc><data Id=\"part1\">42</data><other/></doc>".getBytes(ISO_8859_1)));
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        KeyInfoFactory keyInfo = factory.getKeyInfoFactory();
        DOMSignContext context = new DOMSignContext(KEYS.getPrivate(), document.getDocumentElement());
        // Registers Id as an ID attribute so that the "#part1" reference can be resolved while
        // signing.
        context.setIdAttributeNS((Element) document.getElementsByTagName("data").item(0), null, "Id");
        // Exclusive canonicalization. The reference has no transforms, so its digest covers the
        // data element as canonicalized.
        factory.newXMLSignature(factory.newSignedInfo(
                        factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (javax.xml.crypto.dsig.spec.C14NMethodParameterSpec) null),
                        factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                        List.of(factory.newReference("#part1", factory.newDigestMethod(DigestMethod.SHA256, null)))),
                keyInfo.newKeyInfo(List.of(keyInfo.newX509Data(x509Data)))).sign(context);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toString(ISO_8859_1);
    }

    @Test
    void xmlSignatureOverAnElementByIdWithItsCertificateAfterItsIssuerOrGivenApart() throws Exception {
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        // The root certificate comes before the signer in X509Data, so the verifier cannot assume
        // the signer is the first entry.
        String xml = signedById(List.of(converter.getCertificate(root), converter.getCertificate(signer)));
        VerificationResult result = verify(xml.getBytes(ISO_8859_1), null);
        assertEquals(1, result.getResult(), report(result).toString());
        assertTrue(report(result).get(1000).contains("CN=Paula Signer"));
        assertEquals(2, verify(xml.replace(">42<", ">43<").getBytes(ISO_8859_1), null).getResult());

        // KeyInfo names the certificate by issuer and serial number; the caller gives it.
        byte[] named = signedById(List.of(KeyInfoFactory.getInstance().newX509IssuerSerial("CN=Test Root", BigInteger.TWO))).getBytes(ISO_8859_1);
        // The signer certificate comes in separately, as the X509CertificateData array argument.
        // It has to be given, since the document does not contain it.
        result = SignatureVerifier.verify(new ValidatorFactory(List.of(new X509CertificateData(root.getEncoded())), false, false), named, null, "signed",
                null, null, null, null, null, null, 0, null, false, true, 0, null, new X509CertificateData[] {new X509CertificateData(signer.getEncoded())},
                false, null, false, false, true, new Date(), null);
        assertEquals(1, result.getResult(), report(result).toString());
    }
}
