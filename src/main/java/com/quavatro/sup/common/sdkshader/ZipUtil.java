/*
 * Extracts zip archives to disk and, for any .zip file found inside an archive, also unpacks it
 * into a sibling folder. It can also locate a .bundle directory inside a folder. Extraction
 * reports failure through its boolean result, except for errors raised while closing streams.
 */
package com.quavatro.sup.common.sdkshader;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 压缩管理类
 */
public class ZipUtil {


    /**
     * Returns the absolute path of a subdirectory whose name ends in .bundle. If several match,
     * the last one in listFiles order wins; null is returned for an empty path, a missing path or
     * no match.
     */
    public static String getFileName(String pathName) {
        if (TextUtils.isEmpty(pathName)) {
            return null;
        } else {
            File file = new File(pathName);
            if (!file.exists()) {
                return null;
            } else {
                File[] files = file.listFiles();
                String bundlePath = null;
                for (File file1 : files) {
                    if (file1.isDirectory() && file1.getName().endsWith(".bundle")) {
                        bundlePath = file1.getAbsolutePath();
                    }
                }
                return bundlePath;
            }
        }

    }

    public static boolean zipToFileNoDelete(String srcFile, String destPath) throws IOException {
        boolean flag = false;
        FileInputStream fis = null;
        ZipInputStream zins = null;
        FileOutputStream fout = null;
        try {
            fis = new FileInputStream(srcFile);
            zins = new ZipInputStream(fis);
            ZipEntry ze = null;
            byte[] ch = new byte[2048];
            while ((ze = zins.getNextEntry()) != null) {
                // Entries are placed under destPath by their stored names; java.io.File collapses
                // the doubled separator.
                File zfile = new File(destPath + "//" + ze.getName());
                File fpath = new File(zfile.getParentFile().getPath());
                if (ze.isDirectory()) {
                    if (!zfile.exists()) {
                        zfile.mkdirs();
                    }
                    zins.closeEntry();
                } else {

                    if (!fpath.exists()) {
                        fpath.mkdirs();
                    }
                    fout = new FileOutputStream(zfile);
                    String pathName = zfile.getAbsolutePath();
                    int i;
                    while ((i = zins.read(ch)) != -1) {
                        fout.write(ch, 0, i);
                    }
                    zins.closeEntry();
                    fout.flush();
                    fout.close();
                    // A nested archive is extracted beside itself into a folder named without the
                    // extension, e.g. dest/a/b.zip goes to dest/a/b, and the .zip file is kept. A
                    // nested failure is thrown, caught below, and makes the whole call return
                    // false.
                    if (pathName.endsWith(".zip")) {
                        int i1 = pathName.lastIndexOf(".zip");
                        String substring = pathName.substring(0, i1);
                        if (!zipToFileNoDelete(pathName, substring)) {
                            throw new IOException("Nested archive extraction failed: " + pathName);
                        }

                    }
                }

            }
            // Reached only when every entry, nested archives included, was written without an
            // exception.
            flag = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fout != null) {
                fout.close();
            }
            if (zins != null) {
                zins.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
        return flag;
    }

}
