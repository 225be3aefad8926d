package com.quavatro.cyvozo.base.utils.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Whole-file reads and writes, sizes and deletion, for plain files and whole folders.
 */
public final class Files {
    private Files() {
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    public static String toString(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Overwrites any existing file; parent folders are made first.
     */
    public static void write(String content, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The size in bytes of a file, or of everything in a folder; 0 when it does not exist. */
    public static long getFileLength(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        // listFiles gives null for an unreadable folder, which then counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += getFileLength(child);
            }
        }
        return total;
    }

    /** Deletes a file, or a folder with everything in it; true when nothing is left. */
    public static boolean clean(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // Child results are ignored; the final delete fails if anything is left, so false
                // comes back then.
                clean(child);
            }
        }
        return file.delete();
    }
}
