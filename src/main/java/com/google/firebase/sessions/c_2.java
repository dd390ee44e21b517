package com.google.firebase.sessions;

import android.content.Context;

/**
 * Dispatches one of three calls on the stored object, chosen by r. Cases 0 and 1 need a Context,
 * and any other r needs a UuidGenerator.
 */
public final class c_2 implements l4.a_2 {
    public final int r;
    public final Object s;

    public c_2(Object obj, int i) {
        this.r = i;
        this.s = obj;
    }

    @Override // l4.a_2
    public final Object invoke() {
        int i = this.r;
        Object obj = this.s;
        switch (i) {
            case 0:
                return FirebaseSessionsComponent.MainModule.Companion.a((Context) obj);
            case 1:
                return FirebaseSessionsComponent.MainModule.Companion.b((Context) obj);
            default:
                return ProcessDataManagerImpl.c((UuidGenerator) obj);
        }
    }
}
