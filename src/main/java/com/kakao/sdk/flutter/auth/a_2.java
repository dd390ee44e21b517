package com.kakao.sdk.flutter.auth;

import G3.c_2;

import X3.h_2;

import com.kakao.sdk.flutter.common.CommonHostApi;

import kotlin.jvm.functions.Function1;

/**
 * Binds a c_2 target to a selector. invoke casts its argument to h_2, so any other argument type
 * throws ClassCastException.
 */
public final class a_2 implements Function1 {
    public final int r;
    public final c_2 s;

    public a_2(c_2 target, int i) {
        this.r = i;
        this.s = target;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.r;
        c_2 target = this.s;
        h_2 value = (h_2) obj;
        // Any value above 2 goes to the CommonHostApi handler, not to an AuthHostApi one.
        switch (i) {
            case 0:
                return AuthHostApi.Companion.g(target, value);
            case 1:
                return AuthHostApi.Companion.b(target, value);
            case 2:
                return AuthHostApi.Companion.e(target, value);
            default:
                return CommonHostApi.Companion.f(target, value);
        }
    }
}
