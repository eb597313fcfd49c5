/*
 * Passed to OnBluetoothEmvListener.onEmvStatus.
 */
package com.fentavel.sdk.bluetooth.emv;

/**
 * The outcome of the reader's contact (PBOC) or contactless (QPBOC) EMV processing.
 */
public enum EmvStatusEnum {
    PBOC_OK,
    PBOC_ERR,
    QPBOC_OK,
    QPBOC_ERR
}
