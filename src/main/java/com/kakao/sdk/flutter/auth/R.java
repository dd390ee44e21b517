package com.kakao.sdk.flutter.auth;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        /**
         * Non-final, so the library's resource ids can be assigned when the app is built.
         */
        public static int TransparentCompat = 0x7f0f013b;
    }
}
