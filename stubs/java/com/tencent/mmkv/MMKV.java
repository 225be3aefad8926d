// Stand-in for Tencent MMKV's com.tencent.mmkv.MMKV (its AAR's native library does not load on this
// JVM): a persistent key-value store per mmapID, with only the members the app calls. Each store is
// one append-only log file under its root dir (the one given to initialize, or the rootPath passed
// to mmkvWithID); writes reach the file before they return, and trim() or a store grown to more
// than twice its live data compacts the file. One instance per file per process; stores opened in
// MULTI_PROCESS_MODE do not see other processes' later writes. Only String values; no encryption.
package com.tencent.mmkv;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class MMKV {
    private static final String TAG = "MMKV";
    private static final int MAGIC = 0x4D4B5631; // "MKV1"
    private static final int HEADER = 4;
    private static final byte PUT = 1;
    private static final byte REMOVE = 2;
    private static final long COMPACT_SLACK = 64 * 1024;

    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final String mmapID;
    private final File file;
    private final Map<String, String> values = new LinkedHashMap<>();
    /** Bytes in the file, header included. */
    private long length;
    /** Bytes the live entries would take as records. */
    private long liveBytes;

    private MMKV(String mmapID, File file) {
        this.mmapID = mmapID;
        this.file = file;
        load();
    }

    /** Sets the default root dir, filesDir/mmkv, and returns it; must run before mmkvWithID. */
    public static synchronized String initialize(Context context) {
        if (rootDir == null) {
            File dir = new File(context.getFilesDir(), "mmkv");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.w(TAG, "cannot create " + dir);
            }
            rootDir = dir.getAbsolutePath();
        }
        return rootDir;
    }

    /** The store mmapID under the default root dir; mode (1 single, 2 multi-process) is not used. */
    public static MMKV mmkvWithID(String mmapID, int mode) {
        return mmkvWithID(mmapID, mode, null, null);
    }

    /** The store mmapID under rootPath (the default root dir when null); cryptKey must be null. */
    public static synchronized MMKV mmkvWithID(String mmapID, int mode, String cryptKey, String rootPath) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        if (mmapID == null || mmapID.isEmpty()) {
            throw new IllegalArgumentException("mmapID is empty");
        }
        // This stub throws when given a key, where MMKV encrypts the store with it.
        if (cryptKey != null) {
            throw new IllegalArgumentException("this MMKV stand-in does not encrypt");
        }
        File dir = new File(rootPath != null ? rootPath : rootDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        File file = new File(dir, fileName(mmapID) + ".kvlog").getAbsoluteFile();
        MMKV mmkv = instances.get(file.getPath());
        if (mmkv == null) {
            mmkv = new MMKV(mmapID, file);
            instances.put(file.getPath(), mmkv);
        }
        return mmkv;
    }

    public String mmapID() {
        return mmapID;
    }

    public synchronized boolean encode(String key, String value) {
        if (key == null) {
            return false;
        }
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        byte[] record = record(PUT, key, value);
        if (!append(record)) {
            return false;
        }
        String old = values.put(key, value);
        if (old != null) {
            liveBytes -= record(PUT, key, old).length;
        }
        liveBytes += record.length;
        compactIfSparse();
        return true;
    }

    public synchronized String decodeString(String key) {
        return decodeString(key, null);
    }

    public synchronized String decodeString(String key, String defaultValue) {
        String value = key == null ? null : values.get(key);
        return value != null ? value : defaultValue;
    }

    /** SharedPreferences.getString: the same as decodeString. */
    public String getString(String key, String defValue) {
        return decodeString(key, defValue);
    }

    /** SharedPreferences.Editor.putString: encodes at once (no commit needed); null removes. */
    public MMKV putString(String key, String value) {
        encode(key, value);
        return this;
    }

    /** SharedPreferences.contains. */
    public synchronized boolean contains(String key) {
        return key != null && values.containsKey(key);
    }

    public synchronized String[] allKeys() {
        return values.keySet().toArray(new String[0]);
    }

    public synchronized void removeValueForKey(String key) {
        removeValuesForKeys(new String[]{key});
    }

    public synchronized void removeValuesForKeys(String[] keys) {
        if (keys == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String key : keys) {
            if (key == null || !values.containsKey(key)) {
                continue;
            }
            byte[] record = record(REMOVE, key, null);
            out.write(record, 0, record.length);
            liveBytes -= record(PUT, key, values.remove(key)).length;
        }
        if (out.size() > 0) {
            if (!append(out.toByteArray())) {
                Log.w(TAG, mmapID + ": removal not written; the keys come back on the next start");
            }
            compactIfSparse();
        }
    }

    public synchronized void clearAll() {
        values.clear();
        liveBytes = 0;
        rewrite();
    }

    /** Compacts the file down to the live entries. */
    public synchronized void trim() {
        rewrite();
    }

    /** The bytes of data in the file, removed and overwritten entries included until a compaction. */
    public synchronized long actualSize() {
        return length - HEADER;
    }

    /** The size of the file. */
    public synchronized long totalSize() {
        return file.length();
    }

    // ---- file ----

    private static String fileName(String mmapID) {
        // This stub's file names (.kvlog, MD5 hex for other ids) and record format differ from
        // MMKV's, so neither reads the other's stores.
        if (mmapID.matches("[A-Za-z0-9._-]{1,200}") && !mmapID.matches("\\.+")) {
            return mmapID;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(mmapID.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** [op][key length][key][value length, -1 for none][value][CRC32 of what precedes]. */
    private static byte[] record(byte op, String key, String value) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] v = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(13 + k.length + (v == null ? 0 : v.length));
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(op);
            out.writeInt(k.length);
            out.write(k);
            out.writeInt(v == null ? -1 : v.length);
            if (v != null) {
                out.write(v);
            }
            CRC32 crc = new CRC32();
            crc.update(bytes.toByteArray());
            out.writeInt((int) crc.getValue());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private void load() {
        byte[] data;
        try {
            data = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            Log.w(TAG, mmapID + ": cannot read " + file + ", starting empty", e);
            data = new byte[0];
        }
        ByteBuffer in = ByteBuffer.wrap(data);
        length = HEADER;
        if (data.length < HEADER || in.getInt() != MAGIC) {
            if (data.length > 0) {
                Log.w(TAG, mmapID + ": " + file + " is not a store file, discarding it");
            }
            rewrite();
            return;
        }
        int good = HEADER;
        while (in.remaining() > 0) {
            int start = in.position();
            if (in.remaining() < 9) {
                break;
            }
            byte op = in.get();
            int klen = in.getInt();
            if (klen < 0 || klen > in.remaining() - 8) {
                break;
            }
            byte[] k = new byte[klen];
            in.get(k);
            int vlen = in.getInt();
            if (vlen > in.remaining() - 4 || (op == PUT) != (vlen >= 0) || (op != PUT && op != REMOVE)) {
                break;
            }
            byte[] v = vlen < 0 ? null : new byte[vlen];
            if (v != null) {
                in.get(v);
            }
            CRC32 crc = new CRC32();
            crc.update(data, start, in.position() - start);
            if (in.getInt() != (int) crc.getValue()) {
                break;
            }
            String key = new String(k, StandardCharsets.UTF_8);
            if (v != null) {
                values.put(key, new String(v, StandardCharsets.UTF_8));
            } else {
                values.remove(key);
            }
            good = in.position();
        }
        length = good;
        for (Map.Entry<String, String> e : values.entrySet()) {
            liveBytes += record(PUT, e.getKey(), e.getValue()).length;
        }
        if (good < data.length) {
            Log.w(TAG, mmapID + ": dropping " + (data.length - good) + " damaged bytes at the end of " + file);
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.setLength(good);
            } catch (IOException e) {
                Log.w(TAG, mmapID + ": cannot truncate " + file, e);
                rewrite();
            }
        }
    }

    private boolean append(byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
            length += bytes.length;
            return true;
        } catch (IOException e) {
            Log.w(TAG, mmapID + ": cannot write " + file, e);
            return false;
        }
    }

    private void compactIfSparse() {
        if (length - HEADER > 2 * liveBytes + COMPACT_SLACK) {
            rewrite();
        }
    }

    /** Writes the live entries to a new file and moves it over the old one. */
    private void rewrite() {
        File tmp = new File(file.getPath().substring(0, file.getPath().length() - ".kvlog".length()) + ".kvtmp");
        long written = 0;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(MAGIC);
            written = HEADER;
            for (Map.Entry<String, String> e : values.entrySet()) {
                byte[] record = record(PUT, e.getKey(), e.getValue());
                out.write(record);
                written += record.length;
            }
        } catch (IOException e) {
            Log.w(TAG, mmapID + ": cannot write " + tmp, e);
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            Log.w(TAG, mmapID + ": cannot replace " + file);
            tmp.delete();
            return;
        }
        length = written;
        liveBytes = written - HEADER;
    }
}
