/*
 * Streams a file as an OkHttp request body and reports upload progress. OkHttp reads the length
 * and media type, then calls writeTo, which copies the file to the sink in chunks and, after every
 * chunk, hands the listener the total, the running byte count, a finish flag and the task id.
 */
package app.request;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 带进度监听的RequestBody。
 */
public class FileRequestBody extends RequestBody {

    public int taskId;
    public File file;
    public MediaType contentType;
    // 进度回调接口
    public ProgressListener listener;

    public FileRequestBody(int taskId, MediaType contentType, File file, ProgressListener listener) {
        this.taskId = taskId;
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public long contentLength() throws SecurityException {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The total is taken once before copying, and isFinish is true only when the running count
        // equals it; a file whose size changes during the upload may report finish at the wrong
        // point or not at all, and an empty file produces no callback.
        long totalLenght = contentLength();
        Source source = null;
        try {
            source = Okio.source(file);
            long totalBytesRead = 0;

            Buffer buffer = new Buffer();
            long read;
            // Reads at most 2048 bytes per pass until -1 marks end of file; flushing after every
            // chunk pushes each chunk on to the sink before its progress is reported.
            while ((read = source.read(buffer, 2048)) != -1) {
                sink.write(buffer, read);
                sink.flush();
                totalBytesRead += read;
                if (listener != null) {
                    listener.onProgress(totalLenght, totalBytesRead, totalLenght == totalBytesRead, taskId);
                }
            }
        } catch (IOException e) {
            // Read and write failures are printed and rethrown here, so a partial upload is
            // reported as a failure.
            e.printStackTrace();
            throw e;
        } finally {
            if (source != null) {
                // The file source is closed on every path, including after an exception.
                source.close();
            }
        }
    }
}
