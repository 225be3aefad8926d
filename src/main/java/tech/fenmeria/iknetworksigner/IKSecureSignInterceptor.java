/*
 * OkHttp interceptor that signs GET and POST requests, adding Authorization and Client-TimeStamp
 * headers built from the package name, access key and access secret. intercept runs each request
 * through signRequest, and an OutOfMemoryError while signing or proceeding makes it proceed with
 * the original request instead. signRequest returns the request unchanged when the method is not
 * GET or POST, any credential is empty, the sign_from check fails, the body cannot be read or the
 * signature comes back empty.
 */
package tech.fenmeria.iknetworksigner;

import android.content.Context;
import android.text.TextUtils;

import app.http.AppInfo;
import app.http.HttpUtils;
import app.http.SignatureUtils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.log2.IKLog;

/**
 * OkHttp 签名
 */
public class IKSecureSignInterceptor implements Interceptor {
  public final AppInfo appInfo;

  public IKSecureSignInterceptor(Context appContext) {
    this(new AppInfo(appContext));
  }

  public IKSecureSignInterceptor(AppInfo appInfo) {
    this.appInfo = appInfo;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request originRequest = chain.request();
    try {
      return chain.proceed(signRequest(originRequest));
    } catch (OutOfMemoryError e) {
      IKLog.error("IKSecureSignInterceptor", String.format("签名过程出现OutOfMemoryError, 取消本次签名, request=%s, error=%s", originRequest, e));
      return chain.proceed(originRequest);
    }
  }

  public final Request signRequest(final Request originRequest) {
    // The method is uppercased before comparing, so lowercase get and post are signed as well, and
    // the uppercase form is what goes into the signature.
    final String method = originRequest.method().toUpperCase();
    if (!"GET".equals(method) && !"POST".equals(method)) {
      return originRequest;
    }
    final String appKey = appInfo.getPackageName();
    final String accessKey = appInfo.getAccessKey();
    final String accessSecret = appInfo.getAccessSecret();
    if (TextUtils.isEmpty(appKey) ||
        TextUtils.isEmpty(accessKey) ||
        TextUtils.isEmpty(accessSecret)) {
      return originRequest;
    }
    HttpUrl originUrl = originRequest.url();
    // Adds sign_from=android when absent; signing continues only if HttpUtils then reports that
    // value on the URL, otherwise the original request is returned.
    HttpUrl rawUrl = HttpUtils.addQueryParamIfAbsent(originUrl, "sign_from", "android");
    if (HttpUtils.hasQueryParamValue(rawUrl, "sign_from", "android")) {
      // Milliseconds since the epoch; the same string is both signed and sent in Client-TimeStamp.
      final String timestamp = String.valueOf(System.currentTimeMillis());
      // The query comes from the URL with sign_from added, so the signed query includes that
      // parameter.
      final String uriQuery = HttpUtils.getQueryString(rawUrl.toString());
      byte[] bodyBytes;
      try {
        bodyBytes = HttpUtils.readBody(originRequest);
      } catch (IOException | OutOfMemoryError e) {
        IKLog.error("IKSecureSignInterceptor",
            String.format("获取bodyBytes时出现IOException, " +
                "取消本次签名, request=%s, e=%s", originRequest, e));
        // An unreadable body leaves the request unsigned and without the added sign_from
        // parameter.
        return originRequest;
      }
      String signature = SignatureUtils.buildSignature(appKey, bodyBytes, method, uriQuery, timestamp, accessSecret);
      if (!TextUtils.isEmpty(signature)) {
        // The signed request carries the URL with sign_from, and header replaces any existing
        // value, giving for example "InkeV1 k1:abc" for access key k1 and signature abc.
        return originRequest.newBuilder()
            .url(rawUrl)
            .header("Authorization", "InkeV1 " + accessKey + ":" + signature)
            .header("Client-TimeStamp", timestamp)
            .build();
      }
    }
    return originRequest;
  }
}
