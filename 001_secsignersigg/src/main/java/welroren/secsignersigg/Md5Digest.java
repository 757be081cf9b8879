package welroren.secsignersigg;

public class Md5Digest extends Digest {

    public Md5Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
