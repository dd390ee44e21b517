/*
 * Applies a fixed boolean flag to a target as a one-argument Kotlin function. Kind 0 writes it
 * into a SharedPreferences editor, and other kinds put it on an Intent through the
 * collection-control plugin.
 */
package com.alvabex;

import android.content.Intent;
import android.content.SharedPreferences;

import com.alvabex.collectioncontrol.AlvabexCollectionControlPlugin;

import kotlin.jvm.functions.Function1;

public final class SettingsFlagCall implements Function1 {
    public final int kind;
    public final boolean flag;

    /**
     * The flag is fixed at construction, so each instance sets the same value on every target it
     * receives.
     */
    public SettingsFlagCall(boolean flag, int kind) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object target) {
        switch (this.kind) {
            case 0:
                return SpeakerParallelSettings.putFlag(this.flag, (SharedPreferences.Editor) target);
            default:
                return AlvabexCollectionControlPlugin.putPlaySound(this.flag, (Intent) target);
        }
    }
}
