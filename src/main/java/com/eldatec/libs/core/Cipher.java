package com.eldatec.libs.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The libraries' own cipher: AES under this project's key, for the strings the libraries keep
 * hidden and for the support cache files.
 */
public final class Cipher {
    private static final byte[] KEY = {-83, -111, 12, 110, 1, -62, -128, -116, -108, -114, 120, 84, 99, 28, -111, 108};
    private static final byte[] IV = {-56, -3, 55, -1, -127, 77, 43, 55, 108, 93, -127, -70, -60, -102, 120, -113};

    public static javax.crypto.Cipher getCipher(int mode) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64 text encrypted under this key; text that does not decrypt under it gives "".
     */
    public static String decrypt(String encrypted) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            return new String(getCipher(javax.crypto.Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private Cipher() {
    }
}
