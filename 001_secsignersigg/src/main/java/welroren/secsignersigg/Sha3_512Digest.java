package welroren.secsignersigg;

public class Sha3_512Digest extends Digest {

    public Sha3_512Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
