/*
 * Robolectric tests for SettingsBuilder. One checks how build orders the adapter factories and
 * copies the builder's collections into Settings. The other posts StatusEvents through ApiManager,
 * which hands each one to the callback registered for its key on the main looper's Handler.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.geojson.BoundingBox;
import org.maplibre.geojson.gson.BoundingBoxTypeAdapter;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsBuilderTest {
    @Test
    public void buildHandsOutLaterAdaptersFirstAndCopies() {
        // build puts the bounding-box adapter first, keyed by BoundingBox.class. The registered
        // factories follow in reverse order of registration, b before a.
        SettingsBuilder builder = new SettingsBuilder();
        AdapterFactory a = new AdapterFactory() { };
        AdapterFactory b = new AdapterFactory() { };
        builder.registerAdapter(a);
        builder.registerAdapter(b);
        BoundingBoxTypeAdapter adapter = new BoundingBoxTypeAdapter();
        builder.registerBoundingBoxAdapter(adapter);
        ((HashMap) builder.typeMap).put("k", "v");
        ((LinkedList) builder.pending).add("p");
        Settings settings = builder.build();

        FactoryEntry entry = (FactoryEntry) settings.factories.get(0);
        assertSame(adapter, entry.adapter);
        assertSame(BoundingBox.class, entry.key.type);
        assertEquals(List.of(b, a), settings.factories.subList(1, 3));
        // Changing the builder after build does not reach settings. It keeps its three factories,
        // the map entry and the pending item.
        builder.registerAdapter(new AdapterFactory() { });
        ((HashMap) builder.typeMap).clear();
        ((LinkedList) builder.pending).clear();
        assertEquals(3, settings.factories.size());
        assertEquals("v", settings.typeMap.get("k"));
        assertEquals(List.of("p"), settings.pending);
        assertSame(Exclusions.DEFAULT, settings.exclusions);
    }

    @Test
    public void eventsReachTheKeysCallbacksOnTheHandler() {
        ApiManager manager = new ApiManager(new Handler(Looper.getMainLooper()));
        ApiKey key = new ApiKey();
        List<StatusEvent> seen = new ArrayList<>();
        manager.clients.put(key, seen::add);
        StatusEvent event = new StatusEvent();
        // Only the first key has a registered client, so the second event reaches no callback.
        // Nothing arrives until the main looper is idled, because delivery is posted through the
        // Handler.
        new SettingsBuilder(manager, new com.google.android.gms.common.internal.a(), key).postEvent(event);
        new SettingsBuilder(manager, new com.google.android.gms.common.internal.a(), new ApiKey()).postEvent(new StatusEvent());
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(event), seen);
    }
}
