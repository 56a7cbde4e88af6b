/*
 * Array copies: copyInto copies src[start, end) into dst from destOffset on, overlapping ranges
 * included.
 */
package unnamed;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static void copyInto(int[] src, int[] dst, int destOffset, int start, int end) {
        System.arraycopy(src, start, dst, destOffset, end - start);
    }
}
