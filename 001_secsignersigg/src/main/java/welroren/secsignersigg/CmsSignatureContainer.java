package welroren.secsignersigg;

public class CmsSignatureContainer extends SignatureContainer {

    public CmsSignatureContainer(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String dump(String s, boolean flag, boolean flag2) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
