/*
 * Extracts a zip archive into a directory and rejects any entry whose resolved path falls outside
 * it. Nested .zip entries are extracted recursively into sibling folders. Each archive that
 * extracts completely is deleted afterwards. readFileToString reads a whole file as text, as
 * SpineHeadLoader does for config.json.
 */
package app.image2;

import com.quavatro.cyvozo.base.utils.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Returns true only when every entry, including those in nested archives, was written.
     * IOExceptions thrown inside the loop are caught below, logged and turned into false. Only a
     * failure while closing streams in the finally block reaches the caller.
     */
    public static boolean unzip(String strZipPath, String strPath) throws IOException {
        boolean bDid = false;
        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;

        try {
            fileInputStream = new FileInputStream(strZipPath);
            zipInputStream = new ZipInputStream(fileInputStream);
            byte[] abytBuffer = new byte[2048];
            File baseDir = new File(strPath + "//");

            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File fileDir = new File(strPath + "//" + zipEntry.getName());
                // Stops entries such as "../x" that would resolve outside strPath.
                if (!isInsideDir(baseDir, fileDir)) {
                    throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                }
                File parentDir = new File(fileDir.getParentFile().getPath());
                if (zipEntry.isDirectory()) {
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }

                    zipInputStream.closeEntry();
                    continue;
                }

                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }

                // Closes the previous entry's file before opening the next, so at most one output
                // file is open at a time.
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                    fileOutputStream = null;
                }

                fileOutputStream = new FileOutputStream(fileDir);
                String upZipFilePath = fileDir.getAbsolutePath();

                int nCount;
                while ((nCount = zipInputStream.read(abytBuffer)) != -1) {
                    fileOutputStream.write(abytBuffer, 0, nCount);
                }

                zipInputStream.closeEntry();
                // Nested archives are extracted next to themselves.
                if (upZipFilePath.endsWith(".zip")) {
                    // For an extracted "/data/a/skin.zip" the contents go to "/data/a/skin", and
                    // the recursive call deletes skin.zip when it finishes.
                    String unZipDirPath = upZipFilePath.substring(0, upZipFilePath.lastIndexOf(".zip"));
                    if (!unzip(upZipFilePath, unZipDirPath)) {
                        throw new IOException("Nested archive extraction failed: " + upZipFilePath);
                    }
                }
            }

            // Reached only after all entries succeed, so a failed extraction leaves the source
            // archive in place.
            new File(strZipPath).delete();
            bDid = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }

            if (zipInputStream != null) {
                zipInputStream.close();
            }

            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }

        return bDid;
    }

    /**
     * Compares canonical paths, which resolve "." and "..". Adding the separator stops a sibling
     * such as "/data/xy" from counting as inside "/data/x", while the base directory itself does
     * count.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    @Deprecated
    public static String readFileToString(String path) {
        try {
            return Files.toString(new File(path));
        } catch (Throwable e) {
            return "";
        }
    }
}
