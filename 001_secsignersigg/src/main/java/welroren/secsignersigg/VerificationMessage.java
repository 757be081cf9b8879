package welroren.secsignersigg;

import java.util.Date;

public class VerificationMessage {

    public VerificationMessage(int i) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public VerificationMessage(int i, Date date) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public VerificationMessage(int i, String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public VerificationMessage(int i, int i2) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getCode() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getText(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getTextColor() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getValue(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getValueColor() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isHeading() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isMainHeading() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isSeparator() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setColor(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
