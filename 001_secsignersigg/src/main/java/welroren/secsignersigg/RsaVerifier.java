package welroren.secsignersigg;

public class RsaVerifier extends SignatureVerifier {

    public RsaVerifier() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static boolean verify(byte[] bs, byte[] bs2, int i, int i2, RsaPublicKey rsaPublicKey) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
