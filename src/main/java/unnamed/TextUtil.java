/*
 * Static helpers: a null-safe non-empty text check, and growing a byte array by step with its
 * contents kept.
 */
package unnamed;

public class TextUtil {

    public static boolean hasText(String text) {
        return text != null && text.length() > 0;
    }

    public static byte[] grow(byte[] buf, int step) {
        byte[] grown = new byte[buf.length + step];
        System.arraycopy(buf, 0, grown, 0, buf.length);
        return grown;
    }
}
