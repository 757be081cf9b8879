package welroren.secsignersigg;

public class PssPadding extends PaddingScheme {

    public PssPadding() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
