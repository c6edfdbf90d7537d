package com.garnonia.hyperion.core.hfendecrypt;

import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Coder {

    /**
     * The file's MD5 in lower-case hex, its middle 16 characters (8 to 24); null on error.
     */
    public static String shortMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(8, 24);
        } catch (Exception e) {
            return null;
        } finally {
            HFIOUtils.safeClose(in);
        }
    }
}
