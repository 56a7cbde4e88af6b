package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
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
    public void buildListsLaterAdaptersFirstAndCopiesTheBuilder() {
        SettingsBuilder builder = new SettingsBuilder();
        AdapterFactory a = new AdapterFactory() {};
        AdapterFactory b = new AdapterFactory() {};
        BoundingBoxTypeAdapter box = new BoundingBoxTypeAdapter();
        builder.registerAdapter(a);
        builder.registerAdapter(b);
        builder.registerBoundingBoxAdapter(box);
        ((HashMap) builder.typeMap).put("k", "v");
        ((LinkedList) builder.pending).add("p");
        Settings settings = builder.build();
        FactoryEntry entry = (FactoryEntry) settings.factories.get(0);
        assertSame(box, entry.adapter);
        assertSame(BoundingBox.class, entry.key.type);
        assertEquals(Arrays.asList(entry, b, a), settings.factories);
        builder.registerAdapter(a);
        ((HashMap) builder.typeMap).put("k2", "v");
        ((LinkedList) builder.pending).add("q");
        assertEquals(3, settings.factories.size());
        assertEquals("{k=v}", settings.typeMap.toString());
        assertEquals(Arrays.asList("p"), settings.pending);
    }

    @Test
    public void postEventReachesTheKeysCallbacksOnTheHandlerAndDropsOthers() {
        ApiManager manager = new ApiManager(new Handler(Looper.getMainLooper()));
        ApiKey key = new ApiKey();
        List<StatusEvent> seen = new ArrayList<>();
        manager.clients.put(key, seen::add);
        StatusEvent event = new StatusEvent();
        new SettingsBuilder(manager, new com.google.android.gms.common.internal.a(), key).postEvent(event);
        new SettingsBuilder(manager, null, new ApiKey()).postEvent(new StatusEvent());
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(event), seen);
    }
}
