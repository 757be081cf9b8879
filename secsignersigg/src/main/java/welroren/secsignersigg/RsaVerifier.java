package welroren.secsignersigg;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;

/**
 * Verifies RSA signatures over a hash with BouncyCastle's RSA engine.
 */
public class RsaVerifier extends SignatureVerifier {

    /**
     * Verifies an RSA signature over hash: PKCS#1 v1.5 (the recovered DigestInfo, with or without
     * NULL parameters, must be the one of hash) when saltLength is 0, else EMSA-PSS with MGF1 over
     * the same hash algorithm.
     *
     * @param hashId the OID of the hash algorithm
     * @throws welroren.secsignersigg.CryptoException when the hash algorithm is unknown
     */
    public static boolean verify(byte[] signature, byte[] hash, int saltLength, AsnObjectId hashId, RsaPublicKey key)
            throws welroren.secsignersigg.CryptoException {
        RSAKeyParameters pub = new RSAKeyParameters(false, key.getModulus(), key.getExponent());
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(hashId.toString());
        try {
            // A salt length of 0 selects PKCS#1 v1.5; any other value selects PSS with that salt.
            if (saltLength == 0) {
                PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
                rsa.init(false, pub);
                // Wrong padding raises InvalidCipherTextException, a CryptoException, and the
                // method returns false.
                byte[] digestInfo = rsa.processBlock(signature, 0, signature.length);
                // Both encodings of the algorithm identifier are accepted: with explicit NULL
                // parameters and with none.
                return Arrays.equals(digestInfo, new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), hash).getEncoded(ASN1Encoding.DER))
                        || Arrays.equals(digestInfo, new DigestInfo(new AlgorithmIdentifier(oid), hash).getEncoded(ASN1Encoding.DER));
            }
            AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(oid);
            // The raw signer takes the hash itself as input, and the same digest serves for both
            // hashing and MGF1.
            PSSSigner pss = PSSSigner.createRawSigner(new RSAEngine(), BcDefaultDigestProvider.INSTANCE.get(hashAlg),
                    BcDefaultDigestProvider.INSTANCE.get(hashAlg), saltLength, PSSSigner.TRAILER_IMPLICIT);
            pss.init(false, pub);
            pss.update(hash, 0, hash.length);
            return pss.verifySignature(signature);
        } catch (CryptoException | DataLengthException e) {
            return false;
        } catch (IOException | OperatorCreationException e) {
            throw new welroren.secsignersigg.CryptoException("RSA verification with hash " + hashId + ": " + e.getMessage());
        }
    }
}
