package com.alvabex.ml;

public final class R {
    private R() {}
}
