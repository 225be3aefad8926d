/*
 * Produces MD5 hex digests through Commons Codec DigestUtils for strings, bytes, streams and
 * files, and signs URLs with a nested MD5 over a key, three query parameters and a random nonce.
 * The file helpers open a stream, hash it and close it in a finally block.
 */
package com.quavatro.cyvozo.base.utils.common.util;

import android.net.Uri;
import android.text.TextUtils;

import org.apache.commons.codec.digest.DigestUtils;
import com.quavatro.cyvozo.base.utils.io.IOUtils;
import com.quavatro.cyvozo.base.utils.text.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Locale;

public class MD5UtilsCompat {

    private static final String API_KEY = "YOUR_SIGN_KEY";
    private static final int MAX_LEN = 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Example: for a url ending "?sid=1&uid=2&devi=3", the signature is md5(md5(API_KEY) + "123" +
     * 20 random digits), and a missing parameter is concatenated as the text "null". The result is
     * appended with "&", so the url is expected to already carry a query.
     */
    public static String encryptUrl(String url) {
        String randomstring = "";
        for(int i = 0; i < MAX_LEN; i++){
            randomstring += RANDOM.nextInt(10);
        }

        String sid = Uri.parse(url).getQueryParameter("sid");
        String uid = Uri.parse(url).getQueryParameter("uid");
        String devi = Uri.parse(url).getQueryParameter("devi");

        String sg = MD5UtilsCompat.encode(MD5UtilsCompat.encode(API_KEY) + sid + uid + devi + randomstring);

        return url + "&s_sg=" + sg + "&s_rc=" + randomstring; 
    }

    /**
     * Null or empty input returns "" rather than a digest; otherwise the string's default-charset
     * bytes are hashed.
     */
    public static String encode(String paramString) {
        if (StringUtils.isEmpty(paramString))
            return "";
        return encode(paramString.getBytes());
    }

    /**
     * Leaves the stream open for the caller to close; read errors are printed and yield "".
     */
    public static String geFileInputStreamMD5(InputStream inputStream) {
        String value = "";
        try {
            value = DigestUtils.md5Hex(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(value)) {
            value = value.trim();
        }
        return value;
    }

    public static String getFileMD5(File file) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            return geFileInputStreamMD5(fileInputStream);
        } finally {
            IOUtils.close(fileInputStream);
        }
    }

    public static String getFilePathMD5(String filepath) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(filepath);
            return geFileInputStreamMD5(fileInputStream);
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }
    }
    
    /**
     * Unlike the stream helpers, yields uppercase hex and returns null when the file can't be
     * opened or read.
     */
    public static String getMD5OfFile(File in) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(in);
            return DigestUtils.md5Hex(fis).toUpperCase(Locale.ENGLISH);
        } catch (Exception e) {
            return null;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Returns the 32-character lowercase hex digest, or null if hashing throws.
     */
    public static String encode(byte[] data) {
        try {
            return DigestUtils.md5Hex(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private MD5UtilsCompat() {

    }
}
