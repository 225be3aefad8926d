/*
 * Holds an install's three channel values and extracts them from an APK archive.
 * readChannelInfoFromApk finds zip entry names that start with given prefixes. parse turns such a
 * name into a ChannelInfo by dropping the META_KEY prefix and splitting the rest on semicolons,
 * and isValid requires all three values to be non-empty.
 */
package com.quavatro.sup.mechanism.config;

import com.quavatro.cyvozo.base.utils.text.StringUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.log2.IKLog;

/**
 * 渠道数据
 */

public final class ChannelInfo {

    /**
     * The channel data is carried in the entry name itself after this prefix, and parse strips
     * exactly this many characters.
     */
    public static final String META_KEY = "META-INF/channel_";
    public String licenceId;
    public String adCode;
    public String channelCode;
    /**
     * Shared fallback instance, volatile so that a value set on one thread is visible to threads
     * reading it.
     */
    public static volatile ChannelInfo sDefaultChannelInfo;

    public ChannelInfo(String licenceId, String adCode, String channelCode) {
        this.licenceId = licenceId;
        this.adCode = adCode;
        this.channelCode = channelCode;
    }

    private static void closeZipFile(ZipFile zipFile) {
        if (zipFile == null) {
            return;
        }
        try {
            zipFile.close();
        } catch (IOException e) {
            IKLog.logException(e, "关闭ZipFile发生异常");
        }
    }


    public static boolean isValid(ChannelInfo channelInfo) {
        return channelInfo != null
                && !StringUtils.isEmpty(channelInfo.licenceId)
                && !StringUtils.isEmpty(channelInfo.adCode)
                && !StringUtils.isEmpty(channelInfo.channelCode);
    }

    /**
     * Parts are ordered adCode;channelCode;licenceId, so "META-INF/channel_a;b;c" gives adCode a,
     * channelCode b and licenceId c. A null or empty input, or fewer than three parts, yields
     * null, and extra parts are ignored.
     */
    public static ChannelInfo parse(String channel) {
        StringBuilder sb = new StringBuilder();
        sb.append("channelInfo parse :").append(channel);
        if (!StringUtils.isEmpty(channel)) {
            channel = channel.substring(META_KEY.length(), channel.length());
        }
        if (channel == null) {
            return null;
        }
        String str[] = channel.split(";");
        if (str.length >= 3) {
            String adCode = str[0];
            String channelCode = str[1];
            String appShactherId = str[2];
            return new ChannelInfo(appShactherId, adCode, channelCode);
        }
        return null;
    }

    /**
     * 从apk中读类似这种文件:META-INF/xxxxxx
     *
     * @param apkPath  apk文件路径
     * @param prefixes 开头
     * @return 长度和prefixes.length相等的字符串数组
     */
    public static String[] readChannelInfoFromApk(String apkPath, String[] prefixes) {
        // Each slot i ends up with the first entry name matching prefixes[i], or null if no entry
        // matched.
        String[] result = new String[prefixes.length];
        int count = 0;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkPath);
            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                if (entry == null) {
                    continue;
                }
                String entryName = entry.getName();
                for (int i = 0; i < prefixes.length; ++i) {
                    // Filled slots are skipped, so the first match in archive order wins, and the
                    // break lets one entry fill at most one slot. Once count reaches
                    // prefixes.length, the scan ends early.
                    if (!StringUtils.isBlank(result[i]) || !entryName.startsWith(prefixes[i])) {
                        continue;
                    }
                    result[i] = entryName;
                    count++;
                    break;
                }
                if (count == prefixes.length) {
                    break;
                }
            }
        } catch (IOException e) {
            // On an I/O failure, the slots filled so far are returned.
            e.printStackTrace();
        } finally {
            closeZipFile(zipFile);
        }
        return result;
    }

    @Override
    public String toString() {
        return "ChannelInfo{" +
                "licenceId='" + licenceId + '\'' +
                ", adCode='" + adCode + '\'' +
                ", channelCode='" + channelCode + '\'' +
                '}';
    }

}
