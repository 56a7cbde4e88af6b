/*
 * Property helpers.
 */
package unnamed;

/**
 * reset overwrites the holder's int value with the given one.
 */
public final class PropertyUtils {
    private PropertyUtils() {
    }

    public static void reset(PropertyHolder holder, int value) {
        holder.value = value;
    }
}
