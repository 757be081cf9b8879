package welroren.secsignersigg;

public class ParsedSignatureContainer extends SignatureContainer {

    public ParsedSignatureContainer(ParsedSignature parsedSignature, String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
