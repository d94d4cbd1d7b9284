package com.obnefen.webrtclib.Pexip;

public final class R  {
    private R() {}
}
