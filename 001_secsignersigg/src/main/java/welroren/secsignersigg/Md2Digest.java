package welroren.secsignersigg;

public class Md2Digest extends Digest {

    public Md2Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
