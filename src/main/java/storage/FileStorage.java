package storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import json.adapter.JsonUtils;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Keeps each object as JSON in the file at its path (parent folders made as needed); a missing or
 * unreadable file reads as null, and writing null deletes the file.
 */
public class FileStorage implements KeyValueStorage {
    @Override
    public <T> T read(String path, Class<T> type) {
        File file = new File(path);
        // A missing path or a folder reads as null instead of throwing.
        if (!file.isFile()) {
            return null;
        }
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return JsonUtils.fromJson(source.readString(StandardCharsets.UTF_8), type);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void write(String path, Object value) {
        if (value == null) {
            clear(path);
            return;
        }
        File file = new File(path);
        // The result of mkdirs is ignored; if the folders cannot be made, opening the sink fails
        // and the error is printed.
        file.getParentFile().mkdirs();
        // Replaces the whole file. Write errors are only printed, so the caller gets no sign of
        // failure.
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeString(JsonUtils.toJson(value), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clear(String path) {
        // The result of delete is ignored, so clearing a missing file is not an error.
        new File(path).delete();
    }
}
