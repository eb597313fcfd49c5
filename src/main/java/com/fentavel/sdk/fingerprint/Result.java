/*
 * An immutable value whose constructors fill either data or values, never both.
 */
package com.fentavel.sdk.fingerprint;

import java.util.List;

/**
 * The outcome of one fingerprint module exchange: the error code (0 for success), two
 * command-specific values, and the data or set-bit positions the reply carried.
 */
public class Result {
    public final int error;
    public final int arg1;
    public final int arg2;
    public final byte[] data;
    public final List<Integer> values;

    public Result(int error) {
        // arg1 and arg2 are -1 whenever they are not given, and both data and values stay null
        // here.
        this(error, -1, -1, null);
    }

    public Result(int error, byte[] data) {
        this(error, -1, -1, data);
    }

    /**
     * The only constructor that sets values. data stays null.
     */
    public Result(int error, List<Integer> values) {
        this.error = error;
        this.arg1 = -1;
        this.arg2 = -1;
        this.data = null;
        this.values = values;
    }

    public Result(int error, int arg1, int arg2, byte[] data) {
        this.error = error;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.data = data;
        this.values = null;
    }
}
