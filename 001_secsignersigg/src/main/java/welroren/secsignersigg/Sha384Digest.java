package welroren.secsignersigg;

public class Sha384Digest extends Digest {

    public Sha384Digest() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
