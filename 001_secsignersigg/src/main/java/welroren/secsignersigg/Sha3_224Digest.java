package welroren.secsignersigg;

public class Sha3_224Digest extends Digest {

    public Sha3_224Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
