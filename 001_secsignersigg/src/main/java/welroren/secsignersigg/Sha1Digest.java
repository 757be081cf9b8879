package welroren.secsignersigg;

public class Sha1Digest extends Digest {

    public Sha1Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
