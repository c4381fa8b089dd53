package unnamed;

public class ByteSlice {

    public final byte[] bytes;
    public final int offset;
    public final int length;

    public ByteSlice(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    /** A 304 gives a slice with no array, shown as empty text. */
    public String toString() {
        return bytes == null ? "" : new String(bytes, offset, length);
    }
}
