package welroren.secsignersigg;

public final class SignatureParser {

    public static ParsedSignature parse(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
