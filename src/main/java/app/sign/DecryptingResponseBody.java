/*
 * Wraps a response body so that reading it yields plaintext. DecryptingSource reads
 * length-prefixed chunks from the upstream source, decrypts each one with the CryptoProvider
 * Decryptor, then applies RC4 with the key built by ResponseDecoder. Bytes that do not fit a read
 * are kept in pending for the next read. The plaintext length is not known in advance.
 */
package app.sign;

import static app.sign.CryptoUtils.rc4From;
import static app.sign.CryptoUtils.readLength;
import static app.sign.SignatureInterceptor.logTag;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

import app.log2.IKLog;

/**
 * 自动解密的 ResponseBody
 */
public class DecryptingResponseBody extends ResponseBody {

    public final ResponseBody upstream;
    public final byte[] rc4Key;
    /**
     * Created lazily on the first call to source(); repeated calls return this same stream, so
     * they share its read position.
     */
    public volatile BufferedSource cachedSource = null;

    public DecryptingResponseBody(ResponseBody upstream, byte[] rc4Key) {
        this.upstream = upstream;
        this.rc4Key = rc4Key;
    }

    @Override
    public synchronized BufferedSource source() {
        if (cachedSource != null) {
            return cachedSource;
        }
        BufferedSource source = Okio.buffer(new DecryptingSource(upstream.source(), rc4Key));
        cachedSource = source;

        return source;
    }

    @Override
    public synchronized long contentLength() {
        // -1 tells OkHttp the length is unknown, because the upstream length also counts the chunk
        // framing and ciphertext.
        return -1;
    }

    @Override
    public MediaType contentType() {
        return upstream.contentType();
    }

    /**
     * pending holds decrypted bytes that did not fit into the previous read. totalRead counts
     * every plaintext byte handed out so far.
     */
    public static class DecryptingSource implements Source {
        public final BufferedSource source;
        public final CryptoProvider.Decryptor cipher;
        public byte[] pending;
        public int totalRead;
        public final byte[] rc4Key;

        public DecryptingSource(BufferedSource source, byte[] rc4Key) {
            this.source = source;
            this.rc4Key = rc4Key;
            this.cipher = CryptoProvider.getDecryptor();
            pending = null;
            totalRead = 0;
        }

        /**
         * Each chunk is a 4-byte big-endian length followed by that many bytes. An empty array
         * means the end of the stream: either the length is zero or negative, or the stream ended
         * before the length header. Any other failure, including a truncated chunk body, is logged
         * and rethrown as an IOException.
         */
        public final synchronized byte[] readChunk() throws IOException {
            byte[] lenBytes = null;
            try {
                lenBytes = source.readByteArray(4);
                long chunkLen = readLength(lenBytes, true);
                if (chunkLen <= 0) {
                    return new byte[0];
                }
                byte[] chunk = source.readByteArray(chunkLen);
                byte[] decrypted = cipher.decrypt(chunk);
                int offset = 0; // 解密后的 chunk 中的起始位置
                return rc4From(decrypted, offset, rc4Key);
            } catch (Exception e) {
                if (e instanceof EOFException && lenBytes == null) {
                    return new byte[0];
                }
                IKLog.error(logTag, "read chunk failed: " + e);
                throw new IOException(e);
            }
        }

        @Override
        public synchronized void close() throws IOException {
            source.close();
        }

        /**
         * Hands out at most byteCount bytes: first whatever is in pending, then whole chunks until
         * the request is filled or the data runs out. For example, with byteCount 10 and 4 pending
         * bytes, the 4 are written; if the next chunk has 9 bytes, available becomes 13, so offset
         * = 6 bytes are written, 3 are kept in pending, and 10 is returned.
         */
        @Override
        public synchronized long read(Buffer sink, long byteCount) throws IOException {
            if (byteCount <= 0) {
                return -1;
            }

            long total = 0;

            int available = pending == null ? 0 : pending.length;
            if (available > 0) {
                if (available <= byteCount) {
                    sink.write(pending);
                    total += available;
                    pending = null;
                } else {
                    sink.write(pending, 0, (int) byteCount);
                    pending = Arrays.copyOfRange(pending, (int) byteCount, pending.length);
                    total += byteCount;
                }
            }

            while (total < byteCount) {
                byte[] chunk = readChunk();
                if (chunk.length <= 0) {
                    break;
                }
                // At this point available equals total plus the new chunk, so this tests whether
                // the whole chunk still fits within byteCount.
                available += chunk.length;
                if (available <= byteCount) {
                    sink.write(chunk);
                    total += chunk.length;
                } else {
                    // offset is the space left in this read; the rest of the chunk becomes
                    // pending.
                    int offset = (int) (byteCount - total);
                    sink.write(chunk, 0, offset);
                    total += offset;
                    pending = Arrays.copyOfRange(chunk, offset, chunk.length);
                    break;
                }
            }

            sink.flush();

            totalRead += Math.max((int) total, 0);
            // -1 when nothing was written tells okio the stream has ended.
            return total > 0 ? total : -1;
        }

        @Override
        public Timeout timeout() {
            return source.timeout();
        }
    }
}
