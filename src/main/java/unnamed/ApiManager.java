/*
 * Holds the handler status events are delivered on and the callbacks registered for each key.
 */
package unnamed;

import android.os.Handler;
import java.util.HashMap;
import java.util.Map;

public final class ApiManager {
    public final Handler handler;
    public final Map<ApiKey, ClientCallbacks> clients = new HashMap<>();

    public ApiManager(Handler handler) {
        this.handler = handler;
    }
}
