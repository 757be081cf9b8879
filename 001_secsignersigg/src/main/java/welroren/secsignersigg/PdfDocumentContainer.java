package welroren.secsignersigg;

public class PdfDocumentContainer extends SignatureContainer {

    public PdfDocumentContainer(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isConforming() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
