/*
 * Serves two uses, depending on the constructor. The no-argument form collects adapter factories,
 * a type map and a pending list, and build() copies them into a Settings. The three-argument form
 * reuses the same fields to hold a manager, a client and a key, so postEvent and deliverEvent can
 * pass status events to client callbacks through the manager's handler. Each group of methods
 * casts the fields to the types its own constructor stored. They therefore work only on instances
 * made by the matching constructor.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

import org.maplibre.geojson.BoundingBox;
import org.maplibre.geojson.gson.BoundingBoxTypeAdapter;

public final class SettingsBuilder implements Registrable {

    public Object adapters;
    public final Object owner;
    public final Object typeMap;
    public final Object pending;
    public boolean serializeNulls;
    public Collection typeAdapters;

    public SettingsBuilder() {
        this.owner = Exclusions.DEFAULT;
        this.typeMap = new HashMap<>();
        this.adapters = new ArrayList<>();
        this.typeAdapters = new ArrayList<>();
        this.serializeNulls = false;
        this.pending = new LinkedList<>();
    }

    public Settings build() {
        ArrayList adapters = (ArrayList) this.adapters;
        int size = adapters.size();
        ArrayList typeAdapters = (ArrayList) this.typeAdapters;
        ArrayList factories = new ArrayList<>(typeAdapters.size() + size + 3);
        factories.addAll(adapters);
        // Later-registered adapters come first: adapters [A, B] and type adapters [T] give [B, A,
        // T].
        Collections.reverse(factories);
        ArrayList reversedTypeAdapters = new ArrayList<>(typeAdapters);
        Collections.reverse(reversedTypeAdapters);
        factories.addAll(reversedTypeAdapters);
        Exclusions exclusions = (Exclusions) this.owner;
        // The type map and the pending list are copied into new collections, so changes to the
        // builder after build() do not reach the Settings.
        HashMap map = new HashMap<>((HashMap) this.typeMap);
        boolean nulls = this.serializeNulls;
        ArrayList pendingList = new ArrayList<>((LinkedList) this.pending);
        return new Settings(exclusions, map, nulls, factories, pendingList);
    }

    public void registerAdapter(AdapterFactory adapter) {
        Objects.requireNonNull(adapter);
        ((ArrayList) this.adapters).add(adapter);
    }

    @Override
    public void postEvent(StatusEvent event) {
        // The event is not handled here; an EventTask holding this builder is queued on the
        // manager's handler.
        EventTask task = new EventTask(this, event, (byte) 6, false);
        ((ApiManager) this.pending).handler.post(task);
    }

    public void deliverEvent(StatusEvent event) {
        // Callbacks are looked up by the stored key; when none are registered the event is
        // dropped.
        ClientCallbacks callbacks = (ClientCallbacks) ((ApiManager) this.pending).clients.get((ApiKey) this.typeMap);
        if (callbacks != null) {
            callbacks.onEvent(event);
        }
    }

    public void registerBoundingBoxAdapter(BoundingBoxTypeAdapter adapter) {
        TypeKey key = new TypeKey(BoundingBox.class);
        // The entry is keyed by BoundingBox and goes into the same list as registerAdapter, so
        // build() reverses it together with them.
        FactoryEntry entry = new FactoryEntry(key, adapter, (byte) 2);
        ((ArrayList) this.adapters).add(entry);
    }

    public SettingsBuilder(ApiManager manager, com.google.android.gms.common.internal.a client, ApiKey key) {
        this.adapters = null;
        this.typeAdapters = null;
        this.serializeNulls = false;
        Objects.requireNonNull(manager);
        this.pending = manager;
        this.owner = client;
        this.typeMap = key;
    }
}
