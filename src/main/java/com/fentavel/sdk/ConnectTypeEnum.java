/*
 * Sys.getConnectType returns one of these, and SPI is its starting value.
 */
package com.fentavel.sdk;

/**
 * How the SDK reaches the card and printer hardware: the built-in SPI link or an external reader.
 */
public enum ConnectTypeEnum {
    SPI,
    BLUETOOTH
}
