package welroren.secsignersigg;

public class PdfSignatureContainer extends SignatureContainer {

    public PdfSignatureContainer(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfSignature getSignatureDictionary(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
