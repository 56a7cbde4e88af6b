/*
 * Preferences being edited; once frozen they refuse changes.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MutablePrefs {
    public final Map<PrefKey, Object> map = new LinkedHashMap<>();
    public boolean frozen;

    // A copy, so callers may change the preferences while they go through it.
    public Map<PrefKey, Object> asMap() {
        return new LinkedHashMap<>(this.map);
    }

    public void checkMutable() {
        if (this.frozen) {
            throw new IllegalStateException("These preferences can no longer be changed.");
        }
    }

    public void set(PrefKey key, Object value) {
        checkMutable();
        this.map.put(key, value);
    }
}
