/*
 * Image and feature callbacks carry a status and the resulting bytes. Enrollment reports its
 * progress step by step, and authentication ends in either a success with id and score or a
 * failure with an error.
 */
package com.fentavel.sdk.fingerprint;

/**
 * Callbacks of the fingerprint module's asynchronous commands; status 0 means success.
 */
public interface FingerprintListener {
    void onGetImageComplete(int status, byte[] image);

    void onGetImageFeature(int status, byte[] feature);

    void onGetImageISOFeature(int status, byte[] feature);

    void onEnrollmentProgress(int number, int repeat, int error);

    void onAuthenticationSucceeded(int id, int score);

    void onAuthenticationFailed(int error);
}
