package welroren.secsignersigg;

public class Sm3Digest extends Digest {

    public Sm3Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
