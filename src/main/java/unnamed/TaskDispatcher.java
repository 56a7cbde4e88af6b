/*
 * Single callback type whose apply runs one of many small tasks chosen by taskId. The tasks
 * include node and view-tree helpers for a UI layer, fan-out to global observers, and pruning of
 * day-stamp sets in mutable preferences. Others read from or delete the sessions and spots tables
 * of an SQL connection. Each task casts obj to the type it expects, so a wrong argument type fails
 * with ClassCastException. Anything thrown inside a task leaves apply as the same throwable
 * through rethrow.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

import app.hueco.R;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class TaskDispatcher implements Invokable {

    /**
     * Selects the branch: values 0 to 28 have their own case, and any other value falls to the
     * default branch.
     */
    public final byte taskId;

    /**
     * The DayStamps argument is not stored; this constructor selects task 17, the day-stamp
     * pruning.
     */
    public TaskDispatcher(DayStamps stamps) {
        this.taskId = 17;
    }

    public TaskDispatcher(byte taskId) {
        this.taskId = taskId;
    }

    @Override
    public final Object apply(Object obj) {
        // Wraps every case, so any throwable, checked or not, reaches the catch and is passed on
        // unwrapped.
        try {
            switch (this.taskId) {
                case 0: {
                    ScheduledNode node = (ScheduledNode) obj;
                    // getClass forces a NullPointerException for a null node before its fields are
                    // touched.
                    node.getClass();
                    ScheduledNodeImpl impl = (ScheduledNodeImpl) node;
                    // Clears the pending flag before invalidating, and the task reports false.
                    impl.pending = false;
                    CommonUtils.invalidate(impl);
                    return Boolean.FALSE;
                }
                // Only checks that the argument is a non-null Long; getClass throws
                // NullPointerException on null.
                case 1: {
                    ((Long) obj).getClass();
                    return Unit.INSTANCE;
                }
                case 2: {
                    TreeNode node = (TreeNode) obj;
                    DeactivatableNode deactivatable = node instanceof DeactivatableNode ? (DeactivatableNode) node : null;
                    // Only nodes implementing DeactivatableNode can be reported; other nodes and
                    // null pass silently and still return Unit.
                    if (deactivatable != null && deactivatable.isDeactivated) {
                        NodeErrors.report("Apply is called on deactivated node " + node);
                    }
                    return Unit.INSTANCE;
                }
                case 3: {
                    // True for every item except dividers; null also yields true, because
                    // instanceof is false for null.
                    return Boolean.valueOf(!(((ListItem) obj) instanceof DividerItem));
                }
                case 4: {
                    CompositionScope scope = (CompositionScope) obj;
                    scope.getClass();
                    // The walk starts from the view held under LocalViews.VIEW in the current
                    // composition.
                    View view = ((ViewHolder) LocalLookup.current(scope, LocalViews.VIEW)).view;
                    Object viewModelStoreOwner = null;
                    // Walk up the view hierarchy until a view carries the owner tag
                    while (view != null) {
                        // Looks up the tag by its resource id on each view in turn, starting with
                        // the nearest.
                        viewModelStoreOwner = view.getTag(R.id.view_tree_view_model_store_owner);
                        if (viewModelStoreOwner != null) {
                            break;
                        }
                        // The walk stops once a parent is not a View, such as the parent of the
                        // root, and leaves the owner null.
                        ViewParent parent = CommonUtils.parentOf(view);
                        view = parent instanceof View ? (View) parent : null;
                    }
                    // The first owner found going up, or null when no view in the chain carries
                    // the tag.
                    return viewModelStoreOwner;
                }
                case 5: {
                    ChainElement element = (ChainElement) obj;
                    // Returns the element as a KeyedElement, or null for other element types and
                    // for null.
                    return element instanceof KeyedElement ? (KeyedElement) element : null;
                }
                case 6: {
                    return Converters.wrap(obj);
                }
                case 7: {
                    Candidate candidate = (Candidate) obj;
                    // Accepts every candidate and never looks at its contents.
                    return Boolean.TRUE;
                }
                case 8: {
                    Placer placer = (Placer) obj;
                    // Tasks 8, 12, 13 and the default only cast to Placer, place nothing, and
                    // return Unit.
                    return Unit.INSTANCE;
                }
                case 9: {
                    // Resets the holder with argument 0; task 28 does the same.
                    PropertyUtils.reset((PropertyHolder) obj, 0);
                    return Unit.INSTANCE;
                }
                // Disables the toggleable and returns Unit.
                case 10: {
                    ((Toggleable) obj).setEnabled(false);
                    return Unit.INSTANCE;
                }
                case 11: {
                    // Returns the argument unchanged, including null.
                    return obj;
                }
                case 12: {
                    Placer placer = (Placer) obj;
                    return Unit.INSTANCE;
                }
                case 13: {
                    Placer placer = (Placer) obj;
                    return Unit.INSTANCE;
                }
                case 14: {
                    // Tasks 14 and 15 only cast to CanvasScope, draw nothing, and return Unit.
                    CanvasScope canvas = (CanvasScope) obj;
                    return Unit.INSTANCE;
                }
                case 15: {
                    CanvasScope canvas = (CanvasScope) obj;
                    return Unit.INSTANCE;
                }
                case 16: {
                    // The whole pass holds GlobalObservers.LOCK, so code that takes the same lock
                    // cannot change the list mid-pass; size is read once, so observers added
                    // during the loop are not called this time.
                    synchronized (GlobalObservers.LOCK) {
                        List observers = GlobalObservers.observers;
                        int size = observers.size();
                        for (int i = 0; i < size; i++) {
                            ((Invokable) observers.get(i)).apply(obj);
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 17: {
                    MutablePrefs prefs = (MutablePrefs) obj;
                    PrefKey countKey = DayStamps.COUNT_KEY;
                    // The loop reads entries from asMap(), while removals go to prefs.map after
                    // checkMutable.
                    Map entries = prefs.asMap();
                    Map map = prefs.map;
                    long count = 0L;
                    // Keep only today's stamp in each set and count the sets that still have it
                    for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                        // Only set-valued preferences are day-stamp sets; the count entry holds a
                        // Long and is skipped on later runs.
                        if (!(entry.getValue() instanceof Set)) {
                            continue;
                        }
                        PrefKey key = (PrefKey) entry.getKey();
                        Set value = (Set) entry.getValue();
                        // Today's key is computed from the current time for each entry.
                        String today = DayStamps.dayKey(System.currentTimeMillis());
                        if (!value.contains(today)) {
                            key.getClass();
                            prefs.checkMutable();
                            // A set without today's stamp is removed entirely; on a new day, every
                            // set holding only older stamps disappears.
                            map.remove(key);
                            continue;
                        }
                        // The kept set is replaced by a single-element set of today's stamp, so
                        // {older, today} becomes {today}.
                        HashSet set = new HashSet<>(1);
                        Objects.requireNonNull(today);
                        if (!set.add(today)) {
                            CollectionErrors.duplicate("duplicate element: ", today);
                            return null;
                        }
                        // Stored unmodifiable, so readers of the preference cannot change it.
                        prefs.set(key, Collections.unmodifiableSet(set));
                        count += 1L;
                    }
                    // With no surviving sets the count key is removed rather than stored as 0;
                    // e.g. three sets, two holding today's stamp, store 2.
                    if (count == 0L) {
                        countKey.getClass();
                        prefs.checkMutable();
                        map.remove(countKey);
                    } else {
                        prefs.set(countKey, count);
                    }
                    // Returns null rather than Unit.
                    return null;
                }
                case 18: {
                    PrefsWrapper wrapper = (PrefsWrapper) obj;
                    wrapper.getClass();
                    // Returns the data of the wrapped preferences.
                    return wrapper.preferences.data;
                }
                case 19: {
                    SqlConnection connection = (SqlConnection) obj;
                    connection.getClass();
                    // Deletes every session row; the finally block closes the statement even if
                    // step throws.
                    SqlStatement statement = connection.prepare("DELETE FROM sessions");
                    try {
                        statement.step();
                    } finally {
                        statement.close();
                    }
                    return Unit.INSTANCE;
                }
                case 20: {
                    SqlConnection connection = (SqlConnection) obj;
                    connection.getClass();
                    // Deletes every spot row, closing the statement the same way as task 19.
                    SqlStatement statement = connection.prepare("DELETE FROM spots");
                    try {
                        statement.step();
                    } finally {
                        statement.close();
                    }
                    return Unit.INSTANCE;
                }
                case 21: {
                    SqlConnection connection = (SqlConnection) obj;
                    connection.getClass();
                    // Column indexes are looked up by name once before any row is read, so the
                    // column order of SELECT * does not matter.
                    SqlStatement statement = connection.prepare("SELECT * FROM spots ORDER BY id");
                    try {
                        int idColumn = StatementUtils.columnIndexOrThrow(statement, "id");
                        int latColumn = StatementUtils.columnIndexOrThrow(statement, "lat");
                        int lngColumn = StatementUtils.columnIndexOrThrow(statement, "lng");
                        int createdAtColumn = StatementUtils.columnIndexOrThrow(statement, "createdAt");
                        int usesColumn = StatementUtils.columnIndexOrThrow(statement, "uses");
                        int releasesColumn = StatementUtils.columnIndexOrThrow(statement, "releases");
                        int lastReleasedAtColumn = StatementUtils.columnIndexOrThrow(statement, "lastReleasedAt");
                        int lastOccupiedAtColumn = StatementUtils.columnIndexOrThrow(statement, "lastOccupiedAt");
                        int streetColumn = StatementUtils.columnIndexOrThrow(statement, "street");
                        int remoteIdColumn = StatementUtils.columnIndexOrThrow(statement, "remoteId");
                        int occupiedByAppColumn = StatementUtils.columnIndexOrThrow(statement, "occupiedByApp");
                        ArrayList spots = new ArrayList<>();
                        // One SpotQuery per row, in ascending id order.
                        while (statement.step()) {
                            long id = statement.getLong(idColumn);
                            double lat = statement.getDouble(latColumn);
                            double lng = statement.getDouble(lngColumn);
                            long createdAt = statement.getLong(createdAtColumn);
                            // Counts are read as long and narrowed to int.
                            int uses = (int) statement.getLong(usesColumn);
                            int releases = (int) statement.getLong(releasesColumn);
                            // Nullable columns are checked with isNull first, so SQL NULL becomes
                            // null rather than 0.
                            Long lastReleasedAt = statement.isNull(lastReleasedAtColumn) ? null : Long.valueOf(statement.getLong(lastReleasedAtColumn));
                            Long lastOccupiedAt = statement.isNull(lastOccupiedAtColumn) ? null : Long.valueOf(statement.getLong(lastOccupiedAtColumn));
                            String street = statement.isNull(streetColumn) ? null : statement.getText(streetColumn);
                            String remoteId = statement.isNull(remoteIdColumn) ? null : statement.getText(remoteIdColumn);
                            // Any non-zero value means true; e.g. a stored 2 reads as true.
                            boolean occupiedByApp = ((int) statement.getLong(occupiedByAppColumn)) != 0;
                            spots.add(new SpotQuery(id, lat, lng, createdAt, uses, releases, lastReleasedAt, lastOccupiedAt, street, remoteId, occupiedByApp));
                        }
                        // An empty table gives an empty list, not null.
                        return spots;
                    } finally {
                        statement.close();
                    }
                }
                case 22: {
                    SqlConnection connection = (SqlConnection) obj;
                    connection.getClass();
                    // Every session, oldest parkedAt first.
                    SqlStatement statement = connection.prepare("SELECT * FROM sessions ORDER BY parkedAt");
                    try {
                        int idColumn = StatementUtils.columnIndexOrThrow(statement, "id");
                        int spotIdColumn = StatementUtils.columnIndexOrThrow(statement, "spotId");
                        int latColumn = StatementUtils.columnIndexOrThrow(statement, "lat");
                        int lngColumn = StatementUtils.columnIndexOrThrow(statement, "lng");
                        int accuracyColumn = StatementUtils.columnIndexOrThrow(statement, "accuracyM");
                        int parkedAtColumn = StatementUtils.columnIndexOrThrow(statement, "parkedAt");
                        int leftAtColumn = StatementUtils.columnIndexOrThrow(statement, "leftAt");
                        int meterMinutesColumn = StatementUtils.columnIndexOrThrow(statement, "meterMinutes");
                        int remoteParkingIdColumn = StatementUtils.columnIndexOrThrow(statement, "remoteParkingId");
                        ArrayList sessions = new ArrayList<>();
                        while (statement.step()) {
                            long id = statement.getLong(idColumn);
                            long spotId = statement.getLong(spotIdColumn);
                            double lat = statement.getDouble(latColumn);
                            double lng = statement.getDouble(lngColumn);
                            // accuracyM is read as a double and narrowed to float.
                            float accuracy = (float) statement.getDouble(accuracyColumn);
                            // leftAt, meterMinutes and remoteParkingId become null when their
                            // columns are NULL.
                            sessions.add(new SharedSpot(id, spotId, lat, lng, accuracy, statement.getLong(parkedAtColumn), statement.isNull(leftAtColumn) ? null : Long.valueOf(statement.getLong(leftAtColumn)), statement.isNull(meterMinutesColumn) ? null : Integer.valueOf((int) statement.getLong(meterMinutesColumn)), statement.isNull(remoteParkingIdColumn) ? null : statement.getText(remoteParkingIdColumn)));
                        }
                        return sessions;
                    } finally {
                        statement.close();
                    }
                }
                case 23: {
                    SqlConnection connection = (SqlConnection) obj;
                    connection.getClass();
                    // Same mapping as task 21 but without ORDER BY, so the query does not fix the
                    // row order.
                    SqlStatement statement = connection.prepare("SELECT * FROM spots");
                    try {
                        int idColumn = StatementUtils.columnIndexOrThrow(statement, "id");
                        int latColumn = StatementUtils.columnIndexOrThrow(statement, "lat");
                        int lngColumn = StatementUtils.columnIndexOrThrow(statement, "lng");
                        int createdAtColumn = StatementUtils.columnIndexOrThrow(statement, "createdAt");
                        int usesColumn = StatementUtils.columnIndexOrThrow(statement, "uses");
                        int releasesColumn = StatementUtils.columnIndexOrThrow(statement, "releases");
                        int lastReleasedAtColumn = StatementUtils.columnIndexOrThrow(statement, "lastReleasedAt");
                        int lastOccupiedAtColumn = StatementUtils.columnIndexOrThrow(statement, "lastOccupiedAt");
                        int streetColumn = StatementUtils.columnIndexOrThrow(statement, "street");
                        int remoteIdColumn = StatementUtils.columnIndexOrThrow(statement, "remoteId");
                        int occupiedByAppColumn = StatementUtils.columnIndexOrThrow(statement, "occupiedByApp");
                        ArrayList spots = new ArrayList<>();
                        while (statement.step()) {
                            long id = statement.getLong(idColumn);
                            double lat = statement.getDouble(latColumn);
                            double lng = statement.getDouble(lngColumn);
                            long createdAt = statement.getLong(createdAtColumn);
                            int uses = (int) statement.getLong(usesColumn);
                            int releases = (int) statement.getLong(releasesColumn);
                            Long lastReleasedAt = statement.isNull(lastReleasedAtColumn) ? null : Long.valueOf(statement.getLong(lastReleasedAtColumn));
                            Long lastOccupiedAt = statement.isNull(lastOccupiedAtColumn) ? null : Long.valueOf(statement.getLong(lastOccupiedAtColumn));
                            String street = statement.isNull(streetColumn) ? null : statement.getText(streetColumn);
                            String remoteId = statement.isNull(remoteIdColumn) ? null : statement.getText(remoteIdColumn);
                            boolean occupiedByApp = ((int) statement.getLong(occupiedByAppColumn)) != 0;
                            spots.add(new SpotQuery(id, lat, lng, createdAt, uses, releases, lastReleasedAt, lastOccupiedAt, street, remoteId, occupiedByApp));
                        }
                        return spots;
                    } finally {
                        statement.close();
                    }
                }
                case 24: {
                    SqlConnection connection = (SqlConnection) obj;
                    connection.getClass();
                    // At most one row: the open session (leftAt NULL) with the newest parkedAt.
                    SqlStatement statement = connection.prepare("SELECT * FROM sessions WHERE leftAt IS NULL ORDER BY parkedAt DESC LIMIT 1");
                    try {
                        int idColumn = StatementUtils.columnIndexOrThrow(statement, "id");
                        int spotIdColumn = StatementUtils.columnIndexOrThrow(statement, "spotId");
                        int latColumn = StatementUtils.columnIndexOrThrow(statement, "lat");
                        int lngColumn = StatementUtils.columnIndexOrThrow(statement, "lng");
                        int accuracyColumn = StatementUtils.columnIndexOrThrow(statement, "accuracyM");
                        int parkedAtColumn = StatementUtils.columnIndexOrThrow(statement, "parkedAt");
                        int leftAtColumn = StatementUtils.columnIndexOrThrow(statement, "leftAt");
                        int meterMinutesColumn = StatementUtils.columnIndexOrThrow(statement, "meterMinutes");
                        int remoteParkingIdColumn = StatementUtils.columnIndexOrThrow(statement, "remoteParkingId");
                        SharedSpot session = null;
                        // Only the first row is read; with no open session the result is null.
                        if (statement.step()) {
                            long id = statement.getLong(idColumn);
                            long spotId = statement.getLong(spotIdColumn);
                            double lat = statement.getDouble(latColumn);
                            double lng = statement.getDouble(lngColumn);
                            float accuracy = (float) statement.getDouble(accuracyColumn);
                            long parkedAt = statement.getLong(parkedAtColumn);
                            // The WHERE clause only lets through rows whose leftAt is NULL, so
                            // this reads null.
                            Long leftAt = statement.isNull(leftAtColumn) ? null : Long.valueOf(statement.getLong(leftAtColumn));
                            Integer meterMinutes = statement.isNull(meterMinutesColumn) ? null : Integer.valueOf((int) statement.getLong(meterMinutesColumn));
                            String remoteParkingId = statement.isNull(remoteParkingIdColumn) ? null : statement.getText(remoteParkingIdColumn);
                            session = new SharedSpot(id, spotId, lat, lng, accuracy, parkedAt, leftAt, meterMinutes, remoteParkingId);
                        }
                        return session;
                    } finally {
                        statement.close();
                    }
                }
                case 25: {
                    SqlConnection connection = (SqlConnection) obj;
                    connection.getClass();
                    // Every session, newest parkedAt first, the reverse of task 22.
                    SqlStatement statement = connection.prepare("SELECT * FROM sessions ORDER BY parkedAt DESC");
                    try {
                        int idColumn = StatementUtils.columnIndexOrThrow(statement, "id");
                        int spotIdColumn = StatementUtils.columnIndexOrThrow(statement, "spotId");
                        int latColumn = StatementUtils.columnIndexOrThrow(statement, "lat");
                        int lngColumn = StatementUtils.columnIndexOrThrow(statement, "lng");
                        int accuracyColumn = StatementUtils.columnIndexOrThrow(statement, "accuracyM");
                        int parkedAtColumn = StatementUtils.columnIndexOrThrow(statement, "parkedAt");
                        int leftAtColumn = StatementUtils.columnIndexOrThrow(statement, "leftAt");
                        int meterMinutesColumn = StatementUtils.columnIndexOrThrow(statement, "meterMinutes");
                        int remoteParkingIdColumn = StatementUtils.columnIndexOrThrow(statement, "remoteParkingId");
                        ArrayList sessions = new ArrayList<>();
                        while (statement.step()) {
                            long id = statement.getLong(idColumn);
                            long spotId = statement.getLong(spotIdColumn);
                            double lat = statement.getDouble(latColumn);
                            double lng = statement.getDouble(lngColumn);
                            float accuracy = (float) statement.getDouble(accuracyColumn);
                            sessions.add(new SharedSpot(id, spotId, lat, lng, accuracy, statement.getLong(parkedAtColumn), statement.isNull(leftAtColumn) ? null : Long.valueOf(statement.getLong(leftAtColumn)), statement.isNull(meterMinutesColumn) ? null : Integer.valueOf((int) statement.getLong(meterMinutesColumn)), statement.isNull(remoteParkingIdColumn) ? null : statement.getText(remoteParkingIdColumn)));
                        }
                        return sessions;
                    } finally {
                        statement.close();
                    }
                }
                case 26: {
                    SqlConnection connection = (SqlConnection) obj;
                    connection.getClass();
                    // Same query and mapping as task 24.
                    SqlStatement statement = connection.prepare("SELECT * FROM sessions WHERE leftAt IS NULL ORDER BY parkedAt DESC LIMIT 1");
                    try {
                        int idColumn = StatementUtils.columnIndexOrThrow(statement, "id");
                        int spotIdColumn = StatementUtils.columnIndexOrThrow(statement, "spotId");
                        int latColumn = StatementUtils.columnIndexOrThrow(statement, "lat");
                        int lngColumn = StatementUtils.columnIndexOrThrow(statement, "lng");
                        int accuracyColumn = StatementUtils.columnIndexOrThrow(statement, "accuracyM");
                        int parkedAtColumn = StatementUtils.columnIndexOrThrow(statement, "parkedAt");
                        int leftAtColumn = StatementUtils.columnIndexOrThrow(statement, "leftAt");
                        int meterMinutesColumn = StatementUtils.columnIndexOrThrow(statement, "meterMinutes");
                        int remoteParkingIdColumn = StatementUtils.columnIndexOrThrow(statement, "remoteParkingId");
                        SharedSpot session = null;
                        if (statement.step()) {
                            long id = statement.getLong(idColumn);
                            long spotId = statement.getLong(spotIdColumn);
                            double lat = statement.getDouble(latColumn);
                            double lng = statement.getDouble(lngColumn);
                            float accuracy = (float) statement.getDouble(accuracyColumn);
                            long parkedAt = statement.getLong(parkedAtColumn);
                            Long leftAt = statement.isNull(leftAtColumn) ? null : Long.valueOf(statement.getLong(leftAtColumn));
                            Integer meterMinutes = statement.isNull(meterMinutesColumn) ? null : Integer.valueOf((int) statement.getLong(meterMinutesColumn));
                            String remoteParkingId = statement.isNull(remoteParkingIdColumn) ? null : statement.getText(remoteParkingIdColumn);
                            session = new SharedSpot(id, spotId, lat, lng, accuracy, parkedAt, leftAt, meterMinutes, remoteParkingId);
                        }
                        return session;
                    } finally {
                        statement.close();
                    }
                }
                case 27: {
                    Long value = (Long) obj;
                    // Unboxing throws NullPointerException on null; otherwise the same Long is
                    // returned.
                    value.longValue();
                    return value;
                }
                case 28: {
                    // Same reset as task 9.
                    PropertyUtils.reset((PropertyHolder) obj, 0);
                    return Unit.INSTANCE;
                }
                default: {
                    // Reached by any taskId outside 0 to 28.
                    Placer placer = (Placer) obj;
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally; writing throw here only lets apply end without a
            // return value.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable, checked or not, is thrown as it is,
        // and apply needs no throws clause.
        throw (T) thrown;
    }
}
