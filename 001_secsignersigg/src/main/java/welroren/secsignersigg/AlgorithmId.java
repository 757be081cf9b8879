package welroren.secsignersigg;

public class AlgorithmId extends AsnElement {

    public AlgorithmId(AsnSequence asnSequence) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public AsnObjectId getAlgorithm() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public AsnElement getParameters() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
