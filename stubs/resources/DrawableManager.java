// Stand-in for appcompat's ResourceManagerInternal; androidx.core's ContextCompat loads the drawable.
package resources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;

public final class DrawableManager {
    private static final DrawableManager INSTANCE = new DrawableManager();

    public static DrawableManager get() {
        return INSTANCE;
    }

    /**
     * This stub only loads the drawable through ContextCompat, unlike appcompat's
     * ResourceManagerInternal, which also applies its built-in tinting to the result.
     */
    public Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
