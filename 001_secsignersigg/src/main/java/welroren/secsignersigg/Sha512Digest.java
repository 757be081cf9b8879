package welroren.secsignersigg;

public class Sha512Digest extends Digest {

    public Sha512Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
