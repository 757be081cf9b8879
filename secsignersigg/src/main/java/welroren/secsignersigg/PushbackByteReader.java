package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bytes one at a time, counting its position, and can go back to a marked position.
 */
public class PushbackByteReader extends InputStream {

    private final InputStream in;
    private long position;
    private long markedPosition;

    public PushbackByteReader(InputStream in) {
        // Buffering supplies mark and reset whatever the wrapped stream supports, which is why
        // markSupported returns true.
        this.in = new BufferedInputStream(in);
    }

    /**
     * Returns the number of bytes read so far (less those given back by {@link #reset()}).
     */
    public long getPosition() {
        return position;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // At end of stream (-1) the position does not move.
        if (b >= 0) {
            position++;
        }
        return b;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readLimit) {
        in.mark(readLimit);
        // The stream's mark and the count are saved together, so reset restores both.
        markedPosition = position;
    }

    /**
     * Goes back to the position of the last {@link #mark(int)}.
     */
    @Override
    public synchronized void reset() throws IOException {
        // When this throws (no mark, or past the read limit), the position stays as it was.
        in.reset();
        position = markedPosition;
    }
}
