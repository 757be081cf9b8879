package welroren.secsignersigg;

public class Sha3_384Digest extends Digest {

    public Sha3_384Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
