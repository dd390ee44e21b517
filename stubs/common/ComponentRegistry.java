// Stand-in for ML Kit's MlKitContext component registry: it serves the application Context only.
package common;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

public final class ComponentRegistry {
    private static final ComponentRegistry INSTANCE = new ComponentRegistry();

    public static ComponentRegistry getInstance() {
        return INSTANCE;
    }

    public <T> T get(Class<T> type) {
        Application application = ActivityThread.currentApplication();
        if (type != Context.class || application == null) {
            throw new IllegalStateException("no " + type.getName() + " component");
        }
        return type.cast(application);
    }
}
