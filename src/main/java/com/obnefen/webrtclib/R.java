package com.obnefen.webrtclib;

public final class R {
    private R() {}
}
