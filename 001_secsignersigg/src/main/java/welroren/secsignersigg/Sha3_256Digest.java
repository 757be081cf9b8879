package welroren.secsignersigg;

public class Sha3_256Digest extends Digest {

    public Sha3_256Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
