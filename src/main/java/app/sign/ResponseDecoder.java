/*
 * Reads a 4-byte ASCII head from the start of a response body and builds the RC4 key as the MD5 of
 * head plus signKey. It then returns the response with its body wrapped in DecryptingResponseBody,
 * which decrypts the chunks that follow. This mirrors the head that EncryptingRequestBody writes.
 */
package app.sign;

import static app.sign.CryptoUtils.md5Utf8;
import static app.sign.SignatureInterceptor.logTag;
import static app.sign.SignatureInterceptor.signKey;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import app.log2.IKLog;

/**
 * 全局签名拦截器
 * 负责对响应进行解签
 */
public class ResponseDecoder {

    public Response decode(Response response) throws IOException {
        ResponseBody body = response.body();
        // Responses with no body are returned untouched.
        if (body == null) {
            return response;
        }
        body = wrapBody(body);
        return response.newBuilder()
                .body(body)
                .build();
    }

    public ResponseBody wrapBody(ResponseBody body) throws IOException {
        final BufferedSource source = body.source();
        // Fewer than 4 available bytes means there is no head, so the body is returned unwrapped.
        if (!source.request(4)) {
            return body;
        }
        // The head is consumed here, before the wrapper starts reading chunks.
        final byte[] headBytes = source.readByteArray(4);
        final String head = new String(headBytes, Charset.forName("US-ASCII"));
        IKLog.debug(logTag, "response body head = " + head);
        String keyStr = head + signKey;
        byte[] hashKey = md5Utf8(keyStr);
        return new DecryptingResponseBody(body, hashKey);
    }
}
