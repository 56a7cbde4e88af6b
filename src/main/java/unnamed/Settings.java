/*
 * What SettingsBuilder.build() hands over: the exclusions, a copy of the type map, the
 * serialize-nulls flag, the factories, later-registered first, and a copy of the pending list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public final class Settings {
    public final Exclusions exclusions;
    public final HashMap typeMap;
    public final boolean serializeNulls;
    public final ArrayList factories;
    public final ArrayList pending;

    public Settings(Exclusions exclusions, HashMap typeMap, boolean serializeNulls, ArrayList factories, ArrayList pending) {
        this.exclusions = exclusions;
        this.typeMap = typeMap;
        this.serializeNulls = serializeNulls;
        this.factories = factories;
        this.pending = pending;
    }
}
