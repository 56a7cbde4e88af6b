/*
 * Node and view helpers shared by the UI tasks.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

public final class CommonUtils {
    private CommonUtils() {
    }

    // Marks the node so that the next pass runs it again.
    public static void invalidate(ScheduledNodeImpl node) {
        node.invalidated = true;
    }

    public static ViewParent parentOf(View view) {
        return view.getParent();
    }
}
