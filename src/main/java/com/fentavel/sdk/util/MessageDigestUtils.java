package com.fentavel.sdk.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES helpers for the PIN pad's key check values.
 */
public class MessageDigestUtils {

    /**
     * Encrypts data (a multiple of 8 bytes) with 3DES in ECB mode under a double-length key
     * (K1 K2, used as K1 K2 K1). Returns null when the key or data are unusable.
     */
    public static byte[] encodeTripleDES(byte[] data, byte[] key16) {
        try {
            byte[] key24 = new byte[24];
            System.arraycopy(key16, 0, key24, 0, 16);
            System.arraycopy(key16, 0, key24, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
