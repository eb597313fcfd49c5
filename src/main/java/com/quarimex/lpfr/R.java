package com.quarimex.lpfr;

public final class R {
    private R() {}
}
