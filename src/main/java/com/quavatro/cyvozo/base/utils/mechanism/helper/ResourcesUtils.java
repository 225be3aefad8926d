/*
 * Copies one file from the app's assets to a given path on external storage, opening the asset
 * through the application context from GlobalContext.
 */
package com.quavatro.cyvozo.base.utils.mechanism.helper;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.quavatro.cyvozo.base.utils.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * assets 上的文件拷贝到Sdcard上
 */
public class ResourcesUtils {


    public static void copyAssetsToSd(String filename, String outputFileName) {

        InputStream inputStream = null;
        OutputStream fileOutputStream = null;

        try {
            File file = new File(outputFileName);
            // An existing output file is left as it is, whatever it holds, so the copy happens
            // only once per path.
            if (!file.exists()) {//拷贝文件
                inputStream = GlobalContext.getAppContext().getResources().getAssets().open(filename);
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                byte[] buffer = new byte[1024];
                int len;
                // Streams in 1024-byte chunks until read returns -1, so an asset of any size is
                // copied without loading it whole.
                while ((len = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                }
            }

        } catch (IOException e) {
            // A failure while opening or copying is only printed; the method returns normally, and
            // both streams still go to closeQuietly.
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }

    }


}
