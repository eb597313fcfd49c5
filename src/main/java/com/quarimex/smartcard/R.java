package com.quarimex.smartcard;

public final class R {
    private R() {}
}
