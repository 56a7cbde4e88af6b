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
        ArrayList arrayList = new ArrayList<>(typeAdapters.size() + size + 3);
        arrayList.addAll(adapters);
        // Later-registered adapters come first: adapters [A, B] and type adapters [T] give [B, A,
        // T].
        Collections.reverse(arrayList);
        ArrayList arrayList2 = new ArrayList<>(typeAdapters);
        Collections.reverse(arrayList2);
        arrayList.addAll(arrayList2);
        boolean supported = PlatformSupport.ENABLED;
        Exclusions exclusions = (Exclusions) this.owner;
        // The type map and the pending list are copied into new collections, so changes to the
        // builder after build() do not reach the Settings.
        HashMap map = new HashMap<>((HashMap) this.typeMap);
        boolean nulls = this.serializeNulls;
        new ArrayList<>(adapters);
        new ArrayList<>(typeAdapters);
        ArrayList pendingList = new ArrayList<>((LinkedList) this.pending);
        return new Settings(exclusions, map, nulls, arrayList, pendingList);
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
        FactoryEntry base = Factories.BASE;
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
