/*
 * Sends a request body in encrypted form. writeTo buffers the whole original body, writes a random
 * 4-letter head in the clear, and builds the RC4 key as the MD5 of head plus signKey. It then
 * RC4-encrypts the bytes and passes them through the CryptoProvider Encoder. This is the same
 * head-plus-key scheme that ResponseDecoder reads on responses.
 */
package app.sign;

import static app.sign.CryptoUtils.md5Utf8;
import static app.sign.CryptoUtils.randomLetters;
import static app.sign.CryptoUtils.rc4From;
import static app.sign.SignatureInterceptor.logTag;
import static app.sign.SignatureInterceptor.signKey;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;

import app.log2.IKLog;

/**
 * 自动加密的 RequestBody
 * 在 writeTo 时完成加密
 */
public class EncryptingRequestBody extends RequestBody {

    public final RequestBody delegate;
    public final CryptoProvider.Encoder cipher;

    public EncryptingRequestBody(RequestBody delegate) {
        this.delegate = delegate;
        this.cipher = CryptoProvider.getEncoder();
    }

    @Override
    public long contentLength() throws IOException {
        // An unknown delegate length of -1 stays unknown.
        long contentLen = delegate.contentLength();
        if (contentLen < 0) {
            return -1;
        }

        // Counts 4 bytes for every started group of 3 input bytes, plus the 4 head bytes. For
        // example, 10 bytes gives ceil(10/3) = 4 groups, so 16 + 4 = 20.
        return (contentLen + 3 - 1) / 3 * 4 + 4;
    }

    public final byte[] encrypt(byte[] data, byte[] rc4Key) {
        // Empty data skips RC4, because Rc4Cipher throws when its input is empty.
        if (data.length <= 0) {
            return new byte[0];
        }
        final byte[] en = rc4From(data, 0, rc4Key);
        return cipher.encrypt(en);
    }

    /**
     * The whole original body is held in memory.
     */
    public final Buffer bufferBody() throws IOException {
        Buffer buffer = new Buffer();
        delegate.writeTo(buffer);
        buffer.flush();
        return buffer;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Buffer buffer = bufferBody();
        byte[] data = buffer.readByteArray();
        String head = randomLetters(4);
        // The head goes out first and unencrypted, so the receiver can rebuild the key before it
        // reads the ciphertext.
        sink.write(head.getBytes(Charset.forName("utf-8")));
        IKLog.debug(logTag, "request body head: " + head);
        String keyStr = head + signKey;
        byte[] hashKey = md5Utf8(keyStr);
        byte[] encrypted = encrypt(data, hashKey);
        sink.write(encrypted);
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }
}
