/*
 * Observers told of every global change; LOCK guards the list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class GlobalObservers {
    public static final Object LOCK = new Object();
    public static final List<Invokable> observers = new ArrayList<>();

    private GlobalObservers() {
    }
}
