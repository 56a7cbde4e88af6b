/*
 * Wraps preferences, whose data the callers read.
 */
package unnamed;

/**
 * Pairs a wrapper with one Preferences object; callers reach its data through preferences.data,
 * typed only as Object.
 */
public final class PrefsWrapper {
    public final Preferences preferences;

    public PrefsWrapper(Preferences preferences) {
        this.preferences = preferences;
    }

    public static final class Preferences {
        public final Object data;

        public Preferences(Object data) {
            this.data = data;
        }
    }
}
