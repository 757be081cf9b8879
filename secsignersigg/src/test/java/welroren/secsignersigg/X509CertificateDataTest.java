/*
 * Tests that X509CertificateData and DistinguishedName read the facts the report uses from
 * certificates BouncyCastle encodes. A first certificate for an EC key carries key usage, a QC
 * compliance statement, a policy, a generation date and an admission, with its getters checked one
 * by one; a self-signed RSA root then serves as the plain case with none of them. A second test
 * builds a name with a multi-valued RDN and four string types, parses it with AsnParser and checks
 * both output layouts.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.OcspTestData.*;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.isismtt.x509.ProfessionInfo;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.Test;

/** The certificate facts the verification report rests on, read from certificates BouncyCastle made. */
class X509CertificateDataTest {

    @Test
    void readsQualificationPolicyProfessionNamesAndKeys() throws Exception {
        // A fixed instant with no millisecond part, so it survives GeneralizedTime encoding and
        // compares equal after parsing.
        Date generated = new Date(1700000000000L);
        // One admission whose authority is CN=Rechtsanwaltskammer, with profession Rechtsanwalt
        // and registration number RA-42.
        AdmissionSyntax admission = new AdmissionSyntax(null, new DERSequence(new Admissions(
                new GeneralName(new X500Name("CN=Rechtsanwaltskammer")), null, new ProfessionInfo[] {new ProfessionInfo(
                        null, new DirectoryString[] {new DirectoryString("Rechtsanwalt")}, null, "RA-42", null)})));
        // An EC subject key signed by an RSA issuer key, serial 77; the subject holds SERIALNUMBER
        // and PSEUDONYM attributes read back below.
        X509CertificateData qualified = new X509CertificateData(certificate(
                "C=DE,SERIALNUMBER=P123,PSEUDONYM=Mustermann,CN=Test Signer", EC_256.getPublic(), "C=DE,CN=Root CA",
                RSA_2048.getPrivate(), "SHA256withRSA", BigInteger.valueOf(77),
                new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation).getEncoded()),
                new Extension(Extension.qCStatements, false,
                        new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)).getEncoded()),
                new Extension(Extension.certificatePolicies, false,
                        new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.3.4"))).getEncoded()),
                new Extension(ISISMTTObjectIdentifiers.id_isismtt_at_dateOfCertGen, false, new ASN1GeneralizedTime(generated).getEncoded()),
                new Extension(ISISMTTObjectIdentifiers.id_isismtt_at_admission, false, admission.getEncoded())).getEncoded());

        assertTrue(qualified.isQualified() && qualified.hasPolicyIndicator() && qualified.usesPseudonym());
        assertTrue(qualified.isTestCertificate());
        assertEquals("P123", qualified.getPersonalNumber());
        assertEquals("DE", qualified.getCountry());
        // Given as C=DE,CN=Root CA, the issuer prints most specific RDN first.
        assertEquals("CN=Root CA, C=DE", qualified.getIssuer().format(false));
        assertEquals(77, qualified.getSerialNumber().intValue());
        // getExtensions returns an array of matching extensions; the key usage comes typed as
        // KeyUsageExtension.
        KeyUsageExtension ku = (KeyUsageExtension) qualified.getExtensions(new AsnObjectId(AsnObjectId.KEY_USAGE))[0];
        // Only nonRepudiation was set, and the critical flag comes from the extension.
        assertTrue(ku.hasNonRepudiation() && !ku.hasDigitalSignature() && ku.isCritical());
        // Fully qualified because the BouncyCastle ProfessionInfo is imported under the same
        // simple name.
        welroren.secsignersigg.ProfessionInfo profession = qualified.getProfessionInfo();
        assertEquals("Rechtsanwalt", profession.getProfession());
        assertEquals("RA-42", profession.getRegistrationNumber());
        // The name is the admitting authority's name from the admission.
        assertEquals("CN=Rechtsanwaltskammer", profession.getName());
        // The date comes from the date-of-certificate-generation extension.
        assertEquals(generated, profession.getDate());
        ECPoint point = qualified.getEcPublicKey();
        assertEquals(((ECPublicKey) EC_256.getPublic()).getW(), point.getW());
        assertEquals(256, point.getFieldSize());
        // The subject key matches the identifier BouncyCastle derives from the same public key.
        assertArrayEquals(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(EC_256.getPublic()).getKeyIdentifier(),
                qualified.getSubjectKey());
        // An EC certificate has no RSA modulus, so getModulusBytes throws.
        assertThrows(ParseException.class, qualified::getModulusBytes);

        X509CertificateData plain = new X509CertificateData(selfSigned("C=DE,O=Welroren,CN=Root CA", RSA_2048,
                "SHA256withRSA").getEncoded());
        assertFalse(plain.isQualified() || plain.hasPolicyIndicator() || plain.usesPseudonym() || plain.isTestCertificate());
        // Absent extensions yield null, not an empty array.
        assertNull(plain.getExtensions(new AsnObjectId(AsnObjectId.KEY_USAGE)));
        assertNull(plain.getProfessionInfo());
        // BigInteger(1, ...) reads the bytes as unsigned, so a leading zero byte in the result
        // would not change the comparison.
        assertEquals(((RSAPublicKey) RSA_2048.getPublic()).getModulus(), new BigInteger(1, plain.getModulusBytes()));
        assertEquals(256, plain.getModulusLength());
        // A self-signed certificate parses to equal subject and issuer.
        assertEquals(plain.getSubject(), plain.getIssuer());
        // These two bytes are an empty DER SEQUENCE: well-formed, but with no certificate fields,
        // so the constructor throws.
        assertThrows(ParseException.class, () -> new X509CertificateData(new byte[] {0x30, 0}));
    }

    @Test
    void namesPrintMostSpecificFirstWithMultiValuedRdnsAndEachStringType() throws Exception {
        // C and O are single RDNs; the third RDN holds CN and OU together; PrintableString,
        // BMPString, T61String and UTF8String each appear once.
        X500Name name = new X500Name(new RDN[] {new RDN(BCStyle.C, new DERPrintableString("DE")),
            new RDN(BCStyle.O, new DERBMPString("\u0141\u00f3d\u017a")), new RDN(new AttributeTypeAndValue[] {
                new AttributeTypeAndValue(BCStyle.CN, new DERT61String("W\u00e9lroren")),
                new AttributeTypeAndValue(BCStyle.OU, new DERUTF8String("\u00dcnit"))})});
        DistinguishedName dn = new DistinguishedName((AsnSequence) AsnParser.parse(name.getEncoded()));
        // RDNs print in reverse of their encoded order, joined by ", ". In the multi-valued RDN
        // the DER set orders values by encoding, which puts OU before CN, joined by '+'.
        assertEquals("OU=\u00dcnit+CN=W\u00e9lroren, O=\u0141\u00f3d\u017a, C=DE", dn.format(false));
        // format(true) puts each RDN on its own line but keeps '+' within one RDN.
        assertEquals("OU=\u00dcnit+CN=W\u00e9lroren\nO=\u0141\u00f3d\u017a\nC=DE", dn.format(true));
        // The common name is found inside the multi-valued RDN.
        assertEquals("W\u00e9lroren", dn.getCommonName());
    }
}
