/*
 * Tests TaskDispatcher one code at a time: run builds a dispatcher from a byte code and applies it
 * to a single object, and each test checks the returned value and what changed on that object. The
 * tests cover codes 0, 2, 3, 4, 5, 9, 10, 16 and 18, plus a dispatcher built from a DayStamps that
 * prunes day-keyed preference sets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import app.hueco.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherTest {
    /**
     * The int is cast to byte, so a code above 127 would wrap around, 200 becoming -56.
     */
    private static Object run(int task, Object obj) {
        return new TaskDispatcher((byte) task).apply(obj);
    }

    @Test
    public void nodeAndListTasks() {
        ScheduledNodeImpl node = new ScheduledNodeImpl();
        node.pending = true;
        assertEquals(Boolean.FALSE, run(0, node));
        assertFalse(node.pending);
        assertTrue(node.invalidated);

        DeactivatableNode deactivated = new DeactivatableNode();
        assertEquals(Unit.INSTANCE, run(2, deactivated));
        deactivated.isDeactivated = true;
        // The same node that gave Unit a moment ago now throws once isDeactivated is set, so code
        // 2 reads the flag on every call.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> run(2, deactivated));
        assertTrue(e.getMessage().startsWith("Apply is called on deactivated node"));

        assertEquals(Boolean.FALSE, run(3, new DividerItem()));
        assertEquals(Boolean.TRUE, run(3, new ListItem() { }));
        KeyedElement keyed = new KeyedElement("k");
        assertSame(keyed, run(5, keyed));
        assertNull(run(5, new ChainElement() { }));
    }

    @Test
    public void viewTreeOwnerIsFoundOnAnAncestor() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        View leaf = new View(RuntimeEnvironment.getApplication());
        root.addView(middle);
        middle.addView(leaf);
        CompositionScope scope = new CompositionScope();
        scope.locals.put(LocalViews.VIEW, new ViewHolder(leaf));
        // Code 4 takes the view stored under LocalViews.VIEW and looks for the owner tag on it and
        // its ancestors. No view carries the tag yet, so the result is null. Once the tag is on
        // root, two levels above leaf, the same call returns that owner.
        assertNull(run(4, scope));
        Object owner = new Object();
        root.setTag(R.id.view_tree_view_model_store_owner, owner);
        assertSame(owner, run(4, scope));
    }

    @Test
    public void observersResetAndToggle() {
        List<Object> seen = new ArrayList<>();
        GlobalObservers.observers.add(seen::add);
        GlobalObservers.observers.add(seen::add);
        // Code 16 hands its argument to each registered observer; both observers add to one list,
        // so the list ends with two entries.
        run(16, "change");
        // Clearing before the assert keeps the static observer list empty for later tests, even if
        // the assert fails.
        GlobalObservers.observers.clear();
        assertEquals(List.of("change", "change"), seen);

        PropertyHolder holder = new PropertyHolder();
        holder.value = 7;
        run(9, holder);
        assertEquals(0, holder.value);
        Toggleable toggle = new Toggleable();
        run(10, toggle);
        assertFalse(toggle.enabled);
    }

    @Test
    public void dayStampsKeepOnlyTodayAndCountTheSets() {
        String today = DayStamps.dayKey(System.currentTimeMillis());
        PrefKey kept = new PrefKey("a");
        PrefKey stale = new PrefKey("b");
        MutablePrefs prefs = new MutablePrefs();
        // kept holds an old day and today, stale only the old day. One apply leaves kept with just
        // today, removes stale once its set is empty, and sets COUNT_KEY to 1L, matching the one
        // set left.
        prefs.map.put(kept, new HashSet<>(Set.of("2000-01-01", today)));
        prefs.map.put(stale, Set.of("2000-01-01"));
        Invokable prune = new TaskDispatcher(new DayStamps());
        assertNull(prune.apply(prefs));
        assertEquals(Set.of(today), prefs.map.get(kept));
        assertFalse(prefs.map.containsKey(stale));
        assertEquals(1L, prefs.map.get(DayStamps.COUNT_KEY));

        // Once kept is down to the old day as well, no set survives and COUNT_KEY is removed too,
        // leaving the map empty.
        prefs.map.put(kept, Set.of("2000-01-01"));
        prune.apply(prefs);
        assertEquals(Set.of(), prefs.map.keySet());
    }

    @Test
    public void preferencesDataIsHandedOut() {
        Object data = new Object();
        assertSame(data, run(18, new PrefsWrapper(new PrefsWrapper.Preferences(data))));
    }
}
