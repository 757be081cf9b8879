package welroren.secsignersigg;

public class Pkcs1Padding extends PaddingScheme {

    public Pkcs1Padding() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
