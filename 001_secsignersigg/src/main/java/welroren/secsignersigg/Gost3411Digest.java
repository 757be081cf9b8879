package welroren.secsignersigg;

public class Gost3411Digest extends Digest {

    public Gost3411Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
