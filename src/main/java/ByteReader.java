import java.io.IOException;
import java.io.InputStream;

/**
 * The big-endian stream the loaders read. GameCanvas.readTyped reads shorts and ints through the
 * plain read() of this stream, and bytes and words through readByte and readWord.
 */
public class ByteReader extends InputStream {

    InputStream in;

    public ByteReader(InputStream in) {
        this.in = in;
    }

    /**
     * Unsigned 0 to 255, or -1 at end of stream, unlike readByte.
     */
    public int read() throws IOException {
        return in.read();
    }

    /** A signed byte. */
    public int readByte() throws IOException {
        return (byte) in.read();
    }

    /** A signed big-endian 16-bit word. */
    public int readWord() throws IOException {
        // High byte first. The short cast sign-extends, so bytes 0xFF 0xFE give -2.
        return (short) (in.read() << 8 | in.read() & 0xff);
    }

    public long skip(long n) throws IOException {
        long done = 0;
        // Reads one byte at a time and returns fewer than n when the stream ends first.
        while (done < n && in.read() >= 0) {
            done++;
        }
        return done;
    }
}
