/*
 * Computes MD5 digests as hex strings from text, byte arrays, streams and files, using
 * commons-codec DigestUtils. Text goes through the byte-array overload, and the file and path
 * helpers open a stream, pass it to the stream helper and close it in a finally block. Failures
 * are reported differently: the byte and stream helpers catch exceptions and return null or an
 * empty string, the file and path helpers let an error opening the file propagate, and
 * getMD5OfFile returns uppercase hex or null.
 */
package com.quavatro.sup.common.util;

import android.text.TextUtils;

import org.apache.commons.codec.digest.DigestUtils;
import com.quavatro.cyvozo.base.utils.io.IOUtils;
import com.quavatro.cyvozo.base.utils.text.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MD5UtilsCompat {

	public static String encode(String original) {
		if(StringUtils.isEmpty(original)) {
			return "";
		}
		// getBytes uses the platform default charset, so the same text can hash differently where
		// that charset differs.
		return encode((original.getBytes()));
	}
	
	/**
	 * Hex encoded MD5 of a stream
	 * 
	 * @return MD5 hex, or an empty string on failure
	 */
	public static String geFileInputStreamMD5(InputStream inputStream){
		String outString = "";
		try {
			// md5Hex reads the stream to its end but does not close it, so the caller owns the
			// stream.
			outString = DigestUtils.md5Hex(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(!TextUtils.isEmpty(outString)){
			outString=outString.trim();
		}
		return outString;
	}

	public static String getFileMD5(File file) throws IOException {
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
            return geFileInputStreamMD5(fis);
		} 
		finally {
			IOUtils.close(fis);
		}
	}

	public static String getFilePathMD5(String filePath) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			return geFileInputStreamMD5(fis);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}
	
	private MD5UtilsCompat() {
	}
	
	public static String getMD5OfFile(File file) {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			// Uppercasing with a fixed locale keeps the result independent of the device's default
			// locale, unlike the lowercase output of the other helpers.
			return DigestUtils.md5Hex(inputStream).toUpperCase(Locale.ENGLISH);
		} catch (Exception e) {
			return null;
		}
		finally {
		   IOUtils.closeQuietly(inputStream);			
		}
	}
	
	/**
	 * Hex encoded MD5 String
	 * 
	 * @return MD5 hex, or null on failure
	 */
	public static String encode(byte[] input) {
		try {
			return DigestUtils.md5Hex(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
