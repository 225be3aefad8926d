/*
 * Reads the license, channel and ad codes for the installed package from its own APK file.
 * readFromApk first asks getStringFromApk for a semicolon-separated string stored under a fixed id
 * in the APK Signing Block. That call chain runs getStringById → getBytesById → getValueBufferById
 * → readIdValueMap → readSigningBlock and parseSigningBlock. If no string is found, it falls back
 * to the name of the first zip entry starting with "META-INF/channel_". Either text is split by
 * parseChannelString and checked by validate, and any failure along the way ends in the
 * no-argument constructor's fixed defaults.
 */
package app.meta;

import app.log2.IKLog;
import app.util6.NetworkUtil;
import app.util6.Pair2;
import app.util6.ZipArchiveUtils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tech.fenmeria.atom.utils.SignatureUtils;

/**
 * 获取渠道信息
 */
@SuppressWarnings("all")
public class ChannelInfo {

    /**
     * 许可证
     */
    public String licenseCode;

    /**
     * 渠道号
     */
    public String channelCode;

    /**
     * 广告号
     */
    public String adCode;

    public ChannelInfo(String licenseCode,
                String channelCode,
                String adCode) {
        this.licenseCode = licenseCode;
        this.channelCode = channelCode;
        this.adCode = adCode;
    }

    /**
     * Fixed fallback returned by readFromApk whenever the APK yields nothing usable; DeviceIdCache
     * substitutes the same literals for null codes.
     */
    public ChannelInfo() {
        this.licenseCode = "3000000000000000";
        this.channelCode = "GF10000";
        this.adCode = "GF10000";
    }

    @Override
    public String toString() {
        return "ChannelInfo{" +
                "lc='" + licenseCode + '\'' +
                ", cc='" + channelCode + '\'' +
                ", adCode='" + adCode + '\'' +
                '}';
    }

    /**
     * True only when the object is non-null and all three codes are non-empty; "A1;;L1" parses to
     * an object with an empty channelCode and fails here.
     */
    public static boolean isValid(ChannelInfo channelInfo) {
        return channelInfo != null &&
                !TextUtils.isEmpty(channelInfo.licenseCode) &&
                !TextUtils.isEmpty(channelInfo.channelCode) &&
                !TextUtils.isEmpty(channelInfo.adCode);
    }

    /**
     * In non-debuggable builds this returns at once, so an invalid object passes through
     * readFromApk unchanged; in debuggable builds it logs the object and throws
     * IllegalArgumentException out of readFromApk.
     */
    public static void validate(ChannelInfo channelInfo) {

        if (!NetworkUtil.isDebuggable()) {
            return;
        }

        IKLog.info("ChannelInfo", String.format("正在检查的渠道信息 info: %s", channelInfo == null ? "null" : channelInfo.toString()));

        if (!isValid(channelInfo)) {
            throw new IllegalArgumentException("Invalid ChannelInfo, check your META-INFO from apk");
        }
    }


    public static ChannelInfo readFromApk(Context context) {

        ApplicationInfo appInfo = context.getApplicationInfo();
        // Without application info there is no APK path to read, so the defaults are returned.
        if (null == appInfo) {
            return new ChannelInfo();
        }

        String apkPath = appInfo.sourceDir;

        IKLog.info("ChannelInfo", String.format("从apk获取版本信息  dir:%s", apkPath));
        // 保存渠道码（字符串）的id
        String channelInfoString = getStringFromApk(apkPath, -2012129793);
        // The META-INF fallback runs only when this lookup is null or empty; a non-empty string
        // that fails to parse skips the fallback and goes straight to the defaults.
        if (!TextUtils.isEmpty(channelInfoString)) {
            ChannelInfo channelInfo = parseChannelString(channelInfoString);
            if (channelInfo != null) {
                validate(channelInfo);
                return channelInfo;
            }
        } else {
            // 兼容 "META-INF/channel_" 方式
            String[] entries = findEntries(apkPath, new String[]{"META-INF/channel_"});
            // findEntries returns null if the archive cannot be read and a null slot if nothing
            // matched; a null slot passes through parseChannelEntry and parseChannelString as
            // null.
            if (entries != null && entries.length > 0) {
                String channelEntry = entries[0];
                ChannelInfo channelInfo = null;
                channelInfo = parseChannelEntry(channelEntry);
                if (channelInfo != null) {
                    validate(channelInfo);
                    return channelInfo;
                }
            }

        }

        return new ChannelInfo();
    }

    /**
     * The text order is adCode;channelCode;licenseCode, so the constructor gets the parts
     * reversed: "A1;C1;L1" yields licenseCode L1, channelCode C1 and adCode A1. Parts past the
     * third are ignored; fewer than three, including null input, gives null.
     */
    public static ChannelInfo parseChannelString(String channelInfoString) {
        String[] array;
        if (channelInfoString == null) {
            array = new String[0];
        } else {
            array = channelInfoString.split(";");
        }
        // adCode;channelCode;licenseCode
        if (array.length >= 3) {
            ChannelInfo channelInfo = new ChannelInfo(array[2], array[1], array[0]);
            return channelInfo;
        }
        return null;
    }

    public static ChannelInfo parseChannelEntry(String channelEntry) {
        if (!TextUtils.isEmpty(channelEntry)) {
            // Drops the first 17 characters, the length of "META-INF/channel_", so the entry
            // "META-INF/channel_A1;C1;L1" parses as "A1;C1;L1"; null or empty input skips the cut
            // and yields null.
            channelEntry = channelEntry.substring(17);
        }

        return parseChannelString(channelEntry);
    }

    /**
     * 在apk中查找文件
     *
     * @param apk
     * @param names
     * @return
     */
    public static String[] findEntries(String apk, String[] names) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apk);
            // Slot j receives the first entry name that starts with names[j]; slots with no match
            // stay null in the returned array.
            String[] values = new String[names.length];
            int count = 0;
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry == null) {
                    continue;
                }
                String entryName = entry.getName();
                for (int j = 0; j < names.length; j++) {
                    // An entry fills at most one slot, the first still-empty one whose prefix it
                    // matches, and a filled slot is never replaced by a later entry.
                    if ((TextUtils.isEmpty(values[j]))
                            && (entryName.startsWith(names[j]))) {
                        values[j] = entryName;
                        count++;
                        break;
                    }
                }
                // Scanning stops early once every prefix has a match.
                if (count == names.length) {
                    break;
                }
            }
            return values;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * 根据 id 获取 ByteBuffer（即 id 对应的一段数据 Value）
     *
     * @param sourceApk
     * @return
     */
    public static ByteBuffer getValueBufferById(File sourceApk, int id) {
        if (sourceApk == null || !sourceApk.exists() || !sourceApk.isFile()) {
            return null;
        }

        // The whole signing block is read and parsed again on every call; an absent id, or a parse
        // failure that readIdValueMap turns into null, gives null.
        final Map<Integer, ByteBuffer> IdValueMap = readIdValueMap(sourceApk);
        IKLog.debugAutoTag("getByteBufferValueById , destApk " + sourceApk.getAbsolutePath() + " IdValueMap = " + IdValueMap);
        if (IdValueMap != null) {
            return IdValueMap.get(id);
        }

        return null;
    }

    public static byte[] getBytesById(File sourceApk, int id) {
        if (sourceApk == null || !sourceApk.exists() || !sourceApk.isFile()) {
            return null;
        }
        ByteBuffer byteBufferValue = getValueBufferById(sourceApk, id);
        IKLog.debugAutoTag("getByteValueById , id = " + id + " , value = " + byteBufferValue);
        if (byteBufferValue != null) {
            // Copies only the bytes between position and limit, offset into the backing array;
            // ByteBuffer.array() throws for a buffer without an accessible array, and
            // getStringById catches that as null.
            return Arrays.copyOfRange(byteBufferValue.array(), byteBufferValue.arrayOffset() + byteBufferValue.position(), byteBufferValue.arrayOffset() + byteBufferValue.limit());
        }
        return null;
    }

    public static String getStringById(File sourceApk, int id) {
        if (sourceApk != null && sourceApk.exists() && sourceApk.isFile()){
            try {
                byte[] bytes = getBytesById(sourceApk, id);
                // Decoded as UTF-8; an absent id and a zero-length value both give null, so
                // readFromApk treats them alike.
                if (bytes != null && bytes.length > 0) {
                    return new String(bytes, "UTF-8");
                }
            } catch (Throwable t) {
                /* Catch any Throwable, to make it fallback to null on error. */
                t.printStackTrace();
            }
        }

        return null;
    }

    public static String getStringFromApk(String apkPath,int id){
        // A null or empty path gives null without touching the file system.
        if (TextUtils.isEmpty(apkPath)){
            return null;
        }

        File apkFile = new File(apkPath);
        return getStringById(apkFile,id);
    }


    /**
     * 从 apk 文件中读取 Id-Value 列表
     *
     * @param sourceApk
     * @return
     */
    public static Map<Integer, ByteBuffer> readIdValueMap(File sourceApk) {
        if (sourceApk == null || !sourceApk.exists() || !sourceApk.isFile()) {
            return null;
        }

        ByteBuffer signingBlock;
        try {
            // Read and parse failures, including the SignatureNotFoundException for a malformed or
            // empty block, are printed and collapse into null.
            signingBlock = readSigningBlock(sourceApk);
            return parseSigningBlock(signingBlock);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据 apk 文件读取 APK 签名块，交给 parseSigningBlock 解析
     * <p>
     * 实际会调用 {@link SignatureUtils#findApkSigningBlock(RandomAccessFile, long)} 方法
     *
     * @param sourceApk
     * @return
     */
    public static ByteBuffer readSigningBlock(File sourceApk) throws Exception {
        if (sourceApk == null || !sourceApk.exists() || !sourceApk.isFile()) {
            return null;
        }

        RandomAccessFile apk = null;
        ByteBuffer signingBlock = null;

        try {
            apk = new RandomAccessFile(sourceApk, "r");

            // Finds the end-of-central-directory record and its file offset. The central directory
            // offset read from that record is where the signing block is looked for, because in
            // the APK signing format the block sits immediately before the central directory.
            Pair2<ByteBuffer, Long> eocdAndOffsetInFile = SignatureUtils.getEocd(apk);
            ByteBuffer eocd = eocdAndOffsetInFile.getFirst();
            long eocdOffset = eocdAndOffsetInFile.getSecond().longValue();

            // check zip64
            if (ZipArchiveUtils.hasZip64Locator(apk, eocdOffset)) {
                // ZIP64 archives are rejected before any offset from the record is used.
                throw new SignatureUtils.SignatureNotFoundException("ZIP64 APK not supported");
            }

            long centralDirOffset = SignatureUtils.getCentralDirOffset(eocd, eocdOffset);

            // 接下里才是 重点 开始读取 签名块数据
            Pair2<ByteBuffer, Long> apkSigningBlockAndOffsetInFile = SignatureUtils.findApkSigningBlock(apk, centralDirOffset);
            signingBlock = apkSigningBlockAndOffsetInFile.getFirst();
        } catch (Throwable throwable) {
            throw throwable;
        } finally {
            // The file is closed on every path, and any failure from the steps above still
            // propagates to readIdValueMap.
            if (apk != null) {
                apk.close();
            }
        }

        return signingBlock;
    }

    public static Map<Integer, ByteBuffer> parseSigningBlock(ByteBuffer apkSigningBlock) throws SignatureUtils.SignatureNotFoundException {
        // FORMAT:
        // OFFSET       DATA TYPE  DESCRIPTION
        // * @+0  bytes uint64:    size in bytes (excluding this field)
        // * @+8  bytes payload
        // * @-24 bytes uint64:    size in bytes (same as the one above)
        // * @-16 bytes uint128:  magic


        // 检验是否是 合法的 签名块
        SignatureUtils.checkSigningBlock(apkSigningBlock);
        // 后面的 payload 是  id-value list
        // *            * uint64:  size (excluding this field)
        // *            * uint32:  ID
        // *            * (size - 4) bytes:  value

        ByteBuffer idvalue = SignatureUtils.sliceFromTo(apkSigningBlock, 8, apkSigningBlock.capacity() - 24);

        // while循环 id-value list解析：

        Map<Integer, ByteBuffer> resultMap = new LinkedHashMap<>();

        // The slice has dropped the leading 8-byte size and the trailing 24 bytes of size plus
        // magic, leaving only the id-value list; entryCount numbers entries from 1 for the error
        // messages.
        int entryCount = 0;
        while (idvalue.hasRemaining()) {
            entryCount++;
            // Each entry needs 8 bytes for its uint64 size, so leftover bytes shorter than that
            // fail the whole parse.
            if (idvalue.remaining() < 8) {
                throw new SignatureUtils.SignatureNotFoundException("Insufficient data to read size of APK Signing Block entry #" + entryCount);
            }
            // A size below 4 cannot hold the id, and one above Integer.MAX_VALUE cannot be used as
            // a buffer position, so both are rejected next.
            long lenLong = idvalue.getLong();

            // 长度检查
            if (lenLong < 4 || (lenLong > Integer.MAX_VALUE)) {
                throw new SignatureUtils.SignatureNotFoundException("APK Signing Block entry #" + entryCount+ " size out of range: " + lenLong);
            }

            // 当前 id-value pair 除了自身的大小剩下的尺寸（id 加 value）
            int len = (int)lenLong;

            // 由于后续有跳过的操作，所以需要记录 当前的流偏移量
            int nextEntryPos = idvalue.position() + len;

            // A size larger than what remains aborts the parse rather than reading past the list.
            if (len > idvalue.remaining()) {
                throw new SignatureUtils.SignatureNotFoundException("APK Signing Block entry #" + entryCount + " size out of range: " + len +
                        ", available: " + idvalue.remaining());
            }

            // For example, a size of 12 gives a 4-byte id and an 8-byte value (len - 4). The
            // cursor then jumps to the position after the size field plus 12. A repeated id
            // overwrites the earlier value but keeps its first place in the LinkedHashMap.
            int id = idvalue.getInt();

            // 然后将 value 部分的数据给提取出来
            resultMap.put(id, SignatureUtils.getByteBuffer(idvalue, len - 4));

            // This id is only logged; it is stored in the map like every other id.
            if (id==0x7109871a){
                IKLog.debugAutoTag("find V2 signature block Id : 1896449818");
            }

            // 跳到下一个 entry
            idvalue.position(nextEntryPos);

        }

        // A list with no entries counts as a failure, so callers never get an empty map back.
        if (resultMap.isEmpty()) {
            throw new SignatureUtils.SignatureNotFoundException("not have Id-Value Pair in APK Signing Block entry #" + entryCount);
        }

        return resultMap;
    }

}
