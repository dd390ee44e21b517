package com.alvabex.collectioncontrol;

public final class R {
    private R() {}
}
