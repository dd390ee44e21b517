// Stand-in for Guava's empty immutable map (RegularImmutableMap.EMPTY), under the name the fragment uses.
package collect;

import java.util.Collections;
import java.util.Map;

public final class ServiceCallbackRunnable {
    public static final Map<Object, Object> EMPTY = Collections.emptyMap();

    private ServiceCallbackRunnable() {}
}
