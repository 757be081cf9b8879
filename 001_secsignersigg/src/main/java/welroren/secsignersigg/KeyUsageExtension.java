package welroren.secsignersigg;

public class KeyUsageExtension extends Extension {

    public boolean hasDigitalSignature() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean hasNonRepudiation() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
