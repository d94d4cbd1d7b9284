package com.obnefen.timandroid;

public final class R {
    private R() {}
}
