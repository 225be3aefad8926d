/*
 * Rewrites a request before it is sent. The path is replaced by random-looking segments that end
 * in the uid. The query is replaced by one parameter with a random name, whose value carries an
 * RC4-encrypted, encoded record of the real path, uid, expiry and query. The body may be wrapped
 * in EncryptingRequestBody. If building the parameter fails it comes back empty, and the request
 * is returned unchanged.
 */
package app.sign;

import static app.sign.CryptoUtils.md5Utf8;
import static app.sign.CryptoUtils.randomLetterRange;
import static app.sign.CryptoUtils.randomLetters;
import static app.sign.CryptoUtils.rc4Utf8;
import static app.sign.SignatureInterceptor.logTag;
import static app.sign.SignatureInterceptor.signKey;

import android.text.TextUtils;

import java.util.List;
import java.util.Random;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.log2.IKLog;

/**
 * 负责给请求进行签名
 */
public class RequestEncoder {

    public final String getUid(final HttpUrl url) {
        String uid = url.queryParameter("uid");
        // A missing or empty uid, or the text "null" in any case, becomes "0".
        if (TextUtils.isEmpty(uid) || "null".equalsIgnoreCase(uid)) {
            return "0";
        }
        return uid;
    }

    /**
     * Builds "/a/b/uid". With three or more segments, two real segments are picked at random; if
     * both picks match, j moves to the next index, or two back when it runs off the end (size 3, i
     * = j = 2 gives j = 1). One or two segments give one real segment plus 1–6 random letters. No
     * segments give 3–7 random letters and then 1–8 random letters.
     */
    public String buildEncodedPath(final HttpUrl url, final String uid) {
        StringBuilder builder = new StringBuilder();
        builder.append('/');
        List<String> pathSegments = url.encodedPathSegments();
        int size = pathSegments.size();
        if (size > 2) {
            Random random = new Random();
            int i = random.nextInt(size);
            int j = random.nextInt(size);
            if (i == j) {
                j += 1;
                if (j >= size) {
                    j -= 2;
                }
            }
            builder.append(pathSegments.get(i));
            builder.append('/');
            builder.append(pathSegments.get(j));
        } else if (size > 0) {
            Random random = new Random();
            int i = random.nextInt(size);
            builder.append(pathSegments.get(i));
            builder.append('/');
            String randomSubPath = randomLetterRange(1, 6);
            builder.append(randomSubPath);
        } else {
            String randomPath1 = randomLetterRange(3, 7);
            builder.append(randomPath1);
            builder.append('/');
            String randomPath2 = randomLetterRange(1, 8);
            builder.append(randomPath2);
        }
        builder.append("/").append(uid);
        return builder.toString();
    }

    /**
     * Draws 16 letters: letters 0–8 form the head that salts the key, and letters 8–12 and 12–16
     * fill two random fields. The record joins the path, uid, random field, expiry, random field,
     * encoded query (String.format writes "null" when there is none) and a 1/0 body flag with '#'.
     * Returns "" if any step fails.
     */
    public String buildQueryParam(final HttpUrl url, final String uid, final boolean bodyEncode) {
        String dom = randomLetters(16);
        String head = dom.substring(0, 8);

        IKLog.debug(logTag, "request url head = " + head);

        String keyStr = head + signKey;
        byte[] hashKey = md5Utf8(keyStr);
        if (hashKey == null) {
            IKLog.warn(logTag, "request url key md5 failed");
            return "";
        }

        // Time in seconds; adding 300 puts the expiry five minutes ahead.
        long timestamp = System.currentTimeMillis() / 1000;
        String tailRand = dom.substring(8, 12);
        String data = String.format("%s#%s#%s#%s#%s#%s#%s",
                url.encodedPath(),
                uid,
                tailRand,
                timestamp + 300,
                dom.substring(12, 16),
                url.encodedQuery(),
                bodyEncode ? "1" : "0");
        byte[] en = rc4Utf8(data, hashKey);
        if (en == null) {
            IKLog.warn(logTag, "request url data rc4 failed");
            return "";
        }

        String base64 = CryptoProvider.getEncoder().encodeBase64(en);
        if (TextUtils.isEmpty(base64)) {
            IKLog.warn(logTag, "request url data base64 failed");
            return "";
        }

        // The parameter name is 1–5 random letters.
        String key = randomLetterRange(1, 5);
        // The value is the first 4 encoded characters, then the 8-letter head, then "10", then the
        // rest of the encoded text.
        String value = base64.substring(0, 4) + head + "10" + base64.substring(4);
        return key + "=" + value;
    }

    public Request encode(Request request, boolean encodeBody) {
        HttpUrl url = request.url();

        RequestBody body = request.body();

        final String uid = getUid(url);

        final String randomPath = buildEncodedPath(url, uid);
        final String query = buildQueryParam(url, uid, encodeBody);
        // randomPath always has at least "/" and the uid, so in practice only an empty query stops
        // the rewrite.
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(randomPath)) {
            if (encodeBody) {
                body = wrapBody(body);
            }
            HttpUrl encodeUrl = url.newBuilder()
                    .encodedPath(randomPath)
                    .query(query)
                    .build();
            // The method is kept, and the body is either the original or its encrypting wrapper.
            request = request.newBuilder()
                    .url(encodeUrl)
                    .method(request.method(), body)
                    .build();
        }
        return request;
    }

    public RequestBody wrapBody(RequestBody body) {
        // A request without a body, such as a GET, keeps a null body.
        if (body == null) {
            return null;
        }
        return new EncryptingRequestBody(body);
    }
}
