/*
 * Installs the bundled shader archive and returns the folder it was extracted to. The asset
 * shader.zip is copied into the app's files directory and extracted with ZipUtil into
 * filesDir/shaderzip. The copy's MD5 is stored in preferences under "shader_md5", and the copy is
 * then deleted. On later runs the folder is kept when the asset's MD5 matches the stored one;
 * otherwise it is wiped and installed again. getShaderPath runs initShader whenever the folder is
 * missing or empty or the last install failed.
 */
package com.quavatro.sup.common.sdkshader;

import android.content.Context;
import android.text.TextUtils;

import com.quavatro.cyvozo.base.utils.GlobalContext;
import com.quavatro.cyvozo.base.utils.io.IOUtils;
import com.quavatro.cyvozo.base.utils.text.StringUtils;
import com.quavatro.cyvozo.base.utils.common.util.MD5UtilsCompat;
import com.quavatro.sup.mechanism.preference.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.log2.IKLog;

public class SDKShaderLoader {
    private static final String SPINE_SHADER_DATA = "shader.zip";
    public static final String SPINE_ZIP_FILE = "shaderzip";
    private static volatile SDKShaderLoader instance;
    /**
     * Result of the last initShader call on this instance; it starts false, so the first
     * getShaderPath call always installs.
     */
    private boolean isLoadShaderSuccess = false;

    /**
     * Returns true when the extracted folder is installed and current; whether filesDir/shaderzip
     * exists decides between a fresh copy-and-extract and an MD5 check.
     */
    private boolean copyShaderToFile(String fileName, Context context) {
        String modelPath = getModelPath(fileName, context);
        boolean b = false;
        if (!TextUtils.isEmpty(modelPath)) {
            File outFile = new File(modelPath);
            String zipToFliePath = getZipToFliePath();
            File oldShaderFolder = new File(zipToFliePath);
            InputStream is = null;
            FileOutputStream fos = null;
            if (!oldShaderFolder.exists()) {
                try {
                    File out = new File(zipToFliePath);
                    if (!out.exists()) {
                        out.mkdirs();
                    }
                    // The asset is written to filesDir/<fileName> first because ZipUtil extracts
                    // from a file path, not from an asset stream.
                    outFile.createNewFile();
                    is = context.getApplicationContext().getAssets().open(
                        fileName); // 根据数据的名称去assets文件夹寻找，输入流
                    fos = new FileOutputStream(outFile); // 设置生成文件的名字，输出流
                    int len = -1;
                    byte[] buffer = new byte[1024 * 4];
                    while ((len = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    b = zipToFile(SPINE_SHADER_DATA, getZipToFliePath(), GlobalContext.getAppContext());
                    if (b) {
                        // The hash of the copied file equals the hash of the asset stream computed
                        // in the else branch on the next run; it is stored, and the copy deleted,
                        // only after a successful extract.
                        String fileMD5 = MD5UtilsCompat.getFileMD5(outFile);
                        PreferenceHelper.ins().storeShareStringData("shader_md5", fileMD5);
                        PreferenceHelper.ins().commit();
                        outFile.delete();
                        b = true;
                        IKLog.info("Shader", "shader zip success!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(fos);
                }
            } else {
                InputStream open = null;
                try {
                    open = context.getApplicationContext().getAssets().open(fileName);
                    String md5 = MD5UtilsCompat.geFileInputStreamMD5(open);
                    String stringShareData = PreferenceHelper.ins().getStringShareData("shader_md5", "");
                    File file = new File(getZipToFliePath());
                    // Reinstalling is skipped only when a hash was stored, it matches ignoring
                    // case, and the folder is not empty; a folder with zero entries gives length 0
                    // and forces a reinstall.
                    if (!StringUtils.isEmpty(stringShareData) && md5.equalsIgnoreCase(stringShareData)&&(file.listFiles() ==null || file.listFiles().length>0)){
                        IKLog.info("Shader", "no need to update shader!");
                        b = true;
                    }else {
                        // Once the folder is gone, the recursive call finds it absent and takes
                        // the copy-and-extract branch.
                        if (file.exists())
                            deleteFile(file);
                        b = copyShaderToFile(fileName, context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(open);
                    IOUtils.closeQuietly(null);
                }
            }
        }

        return b;
    }

    @Deprecated
    private static boolean deleteFile(File dir) {
        if (dir == null) return false;
        if (!dir.exists()) return false;
        if (dir.isFile()) {
            return dir.delete();
        }
        if (!dir.isDirectory()) {
            return false;
        }
        File[] files = dir.listFiles();

        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                deleteFile(file.getAbsolutePath());
            }
        }

        return dir.delete();
    }

    /**
     * Double-checked locking; because instance is volatile, a thread reading it outside the lock
     * sees a fully built object.
     */
    public static SDKShaderLoader getInstance() {
        if (instance == null) {
            synchronized (SDKShaderLoader.class) {
                if (instance == null) {
                    instance = new SDKShaderLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Gives filesDir + separator + fileName, e.g. <filesDir>/shader.zip, or null when getFilesDir
     * returns null, which copyShaderToFile treats as failure.
     */
    private static String getModelPath(String fileName, Context context) {
        String path = null;
        File filesDir = context.getApplicationContext().getFilesDir();
        if (filesDir != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(filesDir.getAbsolutePath()).append(File.separator).append(fileName);
            path = sb.toString();
        }
        return path;
    }

    /**
     * An IOException thrown by ZipUtil, such as one from closing its streams, is reported as
     * false.
     */
    private boolean zipToFile(String zipModelPath, String skeletonPath, Context context) {
            String modelPath = getModelPath(zipModelPath, context);
            boolean b;
        try {
            b = ZipUtil.zipToFileNoDelete(modelPath, skeletonPath);
        } catch (IOException e) {
            e.printStackTrace();
            b = false;
        }
        return b;
    }

        public String getShaderPath() {
        String zipToFliePath = getZipToFliePath();
        File file = new File(zipToFliePath);
       // listFiles is null when the folder does not exist and has length 0 when it is empty;
       // either case, or a failed last install, reruns initShader.
       if (file.listFiles() == null || file.listFiles().length <= 0|| !isLoadShaderSuccess){
           initShader();
       }
        return zipToFliePath + File.separator;
    }
    @Deprecated
    private static boolean deleteFile(String path) {
        if (StringUtils.isBlank(path)) return false;

        try {
            File file = new File(path);
            return deleteFile(file);
        } catch (Exception e) {
            return false;
        }
    }
    private String getZipToFliePath() {
        // Built again on every call, e.g. <filesDir>/shaderzip.
        return GlobalContext.getApplication().getApplicationContext().getFilesDir() +
            File.separator + SPINE_ZIP_FILE;
    }

    public void initShader() {
            // The whole install runs synchronously on the calling thread.
            boolean b = copyShaderToFile(SPINE_SHADER_DATA, GlobalContext.getApplication());
           isLoadShaderSuccess = b;
    }
}
