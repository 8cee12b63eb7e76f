/*
 * STAND-IN for the camera SDK's native AES (README: Stand-ins): AES-128 in ECB mode, in place,
 * over the whole 16-byte blocks of the first len bytes. The calls without a key use the
 * stand-in's own key.
 */
package com.velrevia.AesCode;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DoAes {
    private static final byte[] KEY = "velrevia-standin".getBytes();

    private static int run(int mode, byte[] src, int len, byte[] key, int keyLen, byte[] out) {
        int n = len / 16 * 16;
        if (n == 0 || keyLen < 16)
            return -1;
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
            c.doFinal(src, 0, n, out, 0);
            return n;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int Encrypt(byte[] src, int len) {
        return run(Cipher.ENCRYPT_MODE, src, len, KEY, 16, src);
    }

    public static int Decrypt(byte[] src, int len) {
        return run(Cipher.DECRYPT_MODE, src, len, KEY, 16, src);
    }

    public static int EncryptAndKey(byte[] src, int len, byte[] key, int keyLen, byte[] out) {
        return run(Cipher.ENCRYPT_MODE, src, len, key, keyLen, out);
    }

    public static int DecryptAndKey(byte[] src, int len, byte[] key, int keyLen, byte[] out) {
        return run(Cipher.DECRYPT_MODE, src, len, key, keyLen, out);
    }
}
