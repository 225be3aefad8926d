/*
 * Frees space in a directory by deleting its direct entries, in an order chosen by the subclass,
 * until enough bytes are released. clear lists the directory and lets sortFiles order the list. It
 * then removes entries from the front, adding each entry's length before deleting it. Two ready
 * strategies are provided: largest first, and least recently modified first.
 */
package com.quavatro.sup.storage;

import com.quavatro.cyvozo.base.utils.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ClearStrategy {

    private static final String TAG = "ClearStrategy";

    public static final Comparator<File> olderFirst = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            return Long.compare(lhs.lastModified(), rhs.lastModified());
        }
    };

    public static final Comparator<File> largeFirst = Collections.reverseOrder(new Comparator<File>() {

        @Override
        public int compare(File lhs, File rhs) {
            return Long.compare(Files.getFileLength(lhs), Files.getFileLength(rhs));
        }

    });

    public static final ClearStrategy clearLargestFirst = new ClearStrategy() {

        @Override
        public void sortFiles(final List<File> files) {
            Collections.sort(files, largeFirst);
        }

    };

    public static final ClearStrategy clearOldestFirst = new ClearStrategy() {

        @Override
        public void sortFiles(final List<File> files) {
            Collections.sort(files, olderFirst);
        }

    };

    public static void delete(final File file) {
        boolean result = file.delete();
        if (!result) {
            new StringBuilder().append("delete file failed, file:").append(file);
        }
    }

    public void clear(final File dir, final long needFreeBytes) {
        final File files[] = dir.listFiles();
        if (files == null) {
            return;
        }

        final List<File> fileList = new ArrayList<>(Arrays.asList(files));
        sortFiles(fileList);

        long clearedBytes = 0;
        // The loop stops once the running total reaches needFreeBytes, so the last entry can
        // overshoot. Example: needing 5 MB from entries of 4 MB and 3 MB sorted largest first
        // deletes both and frees 7 MB.
        while (clearedBytes < needFreeBytes && !fileList.isEmpty()) {
            final File pickedFile = fileList.remove(0);
            clearedBytes += Files.getFileLength(pickedFile);
            Files.clean(pickedFile);
            delete(pickedFile);
        }
    }

    public abstract void sortFiles(List<File> files);
}
