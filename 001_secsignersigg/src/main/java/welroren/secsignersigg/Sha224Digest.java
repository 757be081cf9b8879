package welroren.secsignersigg;

public class Sha224Digest extends Digest {

    public Sha224Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
