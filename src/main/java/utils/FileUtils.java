/*
 * File helpers for recursive deletion and size measurement. deleteRecursive and deleteTree call
 * each other: deleteRecursive empties a directory, and deleteTree empties it and then removes the
 * directory itself. dirSize walks a tree and sums fileLength, which also creates a file when it
 * does not exist. deleteTree and fileLength print errors rather than throwing them.
 */
package utils;

import java.io.File;
import java.io.FileInputStream;

/**
 * 文件相关的工具类。
 */
public class FileUtils {

    /**
     * 递归删除路径下的文件
     *
     * @param strPath 文件路径
     */
    public static void deleteRecursive(String strPath) {

        File dirFile = new File(strPath);
        // A plain file is deleted and nothing more happens; a path that is neither a file nor a
        // directory is left untouched.
        if (dirFile.isFile()) {
            dirFile.delete();
            return;
        }
        if (dirFile.isDirectory()) {
            String[] fileList = dirFile.list();

            for (int i = 0; i < fileList.length; i++) {
                File delFile;
                // Avoids a doubled separator when the given path already ends with one.
                if (strPath.endsWith(File.separator)) {
                    delFile = new File(strPath + fileList[i]);
                } else {
                    delFile = new File(strPath + File.separator + fileList[i]);
                }
                if (delFile.isFile()) {
                    delFile.delete();
                }
                if (delFile.isDirectory()) {
                    // The first call empties the subdirectory; deleteTree then repeats that
                    // emptying and deletes the now empty directory.
                    deleteRecursive(strPath + "/" + fileList[i]);
                    deleteTree(strPath + "/" + fileList[i]);
                }
            }

        }
    }

    public static void deleteTree(String path) {
        try {

            deleteRecursive(path);
            String fullPath = path.toString();
            File deleteFile = new File(fullPath);

            deleteFile.delete();

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    public static long fileLength(File filePath) {
        long length = 0;
        if (filePath.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(filePath);
                length = in.available();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                // A missing file is created empty as a side effect and reported as length 0.
                filePath.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return length;
    }

    public static void deleteIfExists(String fullPath) {
        File f = new File(fullPath);
        if (!f.exists()) {
            return;
        }
        // For a directory, only its contents are removed and the directory itself remains.
        deleteRecursive(fullPath);
    }

    public static long dirSize(File dir) {

        long dirSize = 0;
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, which gives a size
        // of 0.
        if (files == null) {
            return 0;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                dirSize += dirSize(files[i]);
            } else {
                dirSize += fileLength(files[i]);
            }
        }

        return dirSize;

    }
}
