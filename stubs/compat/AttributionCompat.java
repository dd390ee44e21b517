// Stand-in for ML Kit's attribution helper: the context parameters stay as they are.
package compat;

import android.content.ContextParams;

public final class AttributionCompat {
    private AttributionCompat() {}

    public static ContextParams.Builder configure(ContextParams.Builder builder) {
        return builder;
    }
}
