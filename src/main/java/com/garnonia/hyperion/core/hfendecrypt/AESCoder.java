package com.garnonia.hyperion.core.hfendecrypt;

import android.util.Base64;

import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with the key and IV taken from the SHA-256 of the plugin key. The same plain bytes always
 * give the same cipher bytes, so a file encrypted here keeps the MD5 that its manifest gives.
 */
public class AESCoder {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
        return cipher;
    }

    /**
     * The text encrypted, as Base64 text; null on error.
     */
    public static String encrypt(String data, String key) {
        try {
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8"));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The plain text of Base64 text that encrypt gave; null for a wrong key.
     */
    public static String decrypt(String data, String key) {
        return decryptBytes(Base64.decode(data.trim(), Base64.NO_WRAP), key);
    }

    /**
     * Writes the cipher bytes of the file in to the file out.
     */
    public static void encrypt(File in, File out, String key) throws Exception {
        byte[] bytes = HFIOUtils.readAllBytesAndClose(new FileInputStream(in));
        FileOutputStream fos = new FileOutputStream(out);
        try {
            fos.write(cipher(Cipher.ENCRYPT_MODE, key).doFinal(bytes));
        } finally {
            HFIOUtils.safeClose(fos);
        }
    }

    /**
     * The plain text of cipher bytes; null for a wrong key.
     */
    public static String decryptBytes(byte[] data, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
