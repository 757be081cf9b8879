package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public abstract class AsnElement {

    public byte[] content;

    public AsnElement() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static void appendContent(byte[] bs, StringBuffer stringBuffer, String s, boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void encode(OutputStream outputStream) throws IOException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String format(String s, boolean flag) throws ParseException {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public long getContentLength() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getEncoded() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public long getEncodedLength() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public long getIndefiniteLength() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getValueBytes() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isString() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setContent(byte[] bs) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
