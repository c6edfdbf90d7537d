/*
 * Gives a shortened MD5 of a file's whole contents, which are read into memory at once.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class MD5Coder {

    /**
     * The file's MD5 in lower-case hex, its middle 16 characters (8 to 24); null on error.
     */
    public static String shortMd5(File file) {
        try {
            byte[] bytes = HFIOUtils.readAllBytesAndClose(new FileInputStream(file));
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            // The 16 digest bytes give 32 hex characters, and characters 8 to 23 are kept, which
            // are digest bytes 4 to 11.
            return hex.substring(8, 24);
        } catch (Exception e) {
            // A missing or unreadable file gives null instead of an exception.
            return null;
        }
    }
}
