package com.kakao.sdk.flutter.auth;

import A0.r_2;

/**
 * Forwards c(obj, callback) to one of three AuthHostApi companion handlers. Any selector other
 * than 0 or 1 goes to handler c.
 */
public final class b_2 implements G3.b_2 {
    public final int r;
    public final AuthHostApi s;

    public b_2(AuthHostApi authHostApi, int i) {
        this.r = i;
        this.s = authHostApi;
    }

    @Override // G3.b_2
    public final void c(Object obj, r_2 callback) {
        int i = this.r;
        AuthHostApi authHostApi = this.s;
        switch (i) {
            case 0:
                AuthHostApi.Companion.d(authHostApi, obj, callback);
                break;
            case 1:
                AuthHostApi.Companion.a(authHostApi, obj, callback);
                break;
            default:
                AuthHostApi.Companion.c(authHostApi, obj, callback);
                break;
        }
    }
}
