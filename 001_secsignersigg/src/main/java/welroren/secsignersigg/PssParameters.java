package welroren.secsignersigg;

public class PssParameters {

    public PssParameters(AsnSequence asnSequence, Object o) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public AsnObjectId getHashAlgorithm() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getSaltLength() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
