package com.quarimex.printer;

public final class R {
    private R() {}
}
