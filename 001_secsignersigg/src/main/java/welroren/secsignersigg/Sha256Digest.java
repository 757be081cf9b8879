package welroren.secsignersigg;

public class Sha256Digest extends Digest {

    public Sha256Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
