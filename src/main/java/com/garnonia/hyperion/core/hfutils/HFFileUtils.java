package com.garnonia.hyperion.core.hfutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HFFileUtils {

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static boolean delete(String path) {
        return deleteFile(new File(path));
    }

    public static boolean deleteDirectory(String path) {
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (null != children) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * The file at the path, its parent folders made; a path that ends in "/" is made as a folder.
     * Null when the folders cannot be made.
     */
    public static File newFileWithPath(String path) {
        File file = new File(path);
        if (path.endsWith("/")) {
            return file.isDirectory() || file.mkdirs() ? file : null;
        }
        File parent = file.getParentFile();
        if (null != parent && !parent.isDirectory() && !parent.mkdirs()) {
            return null;
        }
        return file;
    }

    /**
     * Copies the source folder's files into the target folder, over files of the same name.
     */
    public static void copyFolder(File source, File target) throws IOException {
        File[] children = source.listFiles();
        if (null == children) {
            throw new IOException("not a folder: " + source);
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("cannot make folder: " + target);
        }
        for (File child : children) {
            File to = new File(target, child.getName());
            if (child.isDirectory()) {
                copyFolder(child, to);
            } else {
                InputStream in = new FileInputStream(child);
                OutputStream out = new FileOutputStream(to);
                try {
                    out.write(HFIOUtils.readAllBytes(in));
                } finally {
                    HFIOUtils.safeClose(in);
                    HFIOUtils.safeClose(out);
                }
            }
        }
    }

    /**
     * Replaces the target folder by the source folder, which is moved.
     */
    public static boolean replaceFolder(File source, File target) throws IOException {
        if (!source.isDirectory()) {
            throw new IOException("not a folder: " + source);
        }
        if (target.exists() && !deleteFile(target)) {
            return false;
        }
        if (source.renameTo(target)) {
            return true;
        }
        copyFolder(source, target);
        return deleteFile(source);
    }
}
