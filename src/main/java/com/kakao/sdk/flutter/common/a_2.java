package com.kakao.sdk.flutter.common;

import A0.r_2;

/**
 * Routes c(obj, callback) to a CommonHostApi companion handler chosen by r, so an instance always
 * reaches the same handler.
 */
public final class a_2 implements G3.b_2 {
    public final int r;
    public final CommonHostApi s;

    public a_2(CommonHostApi commonHostApi, int i) {
        this.r = i;
        this.s = commonHostApi;
    }

    @Override // G3.b_2
    public final void c(Object obj, r_2 callback) {
        int i = this.r;
        CommonHostApi commonHostApi = this.s;
        // Any r outside 0 to 2 lands on handler e.
        switch (i) {
            case 0:
                CommonHostApi.Companion.c(commonHostApi, obj, callback);
                break;
            case 1:
                CommonHostApi.Companion.b(commonHostApi, obj, callback);
                break;
            case 2:
                CommonHostApi.Companion.d(commonHostApi, obj, callback);
                break;
            default:
                CommonHostApi.Companion.e(commonHostApi, obj, callback);
                break;
        }
    }
}
