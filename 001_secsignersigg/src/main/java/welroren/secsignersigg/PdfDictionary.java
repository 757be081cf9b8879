package welroren.secsignersigg;

import java.util.Iterator;
import java.util.List;

public class PdfDictionary extends PdfIndirect {

    public PdfDictionary(PdfDocument pdfDocument) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public <T> T getAs(String s, Class<T> type) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean contains(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean containsKey(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfDictionary copy() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfObject get(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getDecodedData() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public List<String> getKeys() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getRawData() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] getStreamData() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int getStreamLength() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean hasKey(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean hasStream() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isEmpty() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isSubtype(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean isType(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Iterator<String> keys() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public PdfObject lookup(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void put(String s, PdfObject pdfObject) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void setStreamData(byte[] bs, boolean flag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public int size() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
