/*
 * Maps cache kinds to lifetimes and decides whether a file on disk has outlived one of them,
 * judged by the file's last-modified time compared against the lifetime in milliseconds.
 */
package com.quavatro.cyvozo.base.utils.mechanism.helper;

import com.quavatro.cyvozo.base.utils.GlobalContext;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * <p/>
 * 缓存的有效时间
 * <p/>
 * 使用方法
 * isExpired(file,CacheTime.DEFAULT_WIFI) 然后进行缓存失效策略
 */
public enum CacheTime {

    NONE_CACHE(0),

    DEFAULT_WIFI(TimeUnit.HOURS.toMillis(1)),

    DEFAULT_MOBILE(TimeUnit.HOURS.toMillis(6)),// 4G/3G/2G

    NO_EXPIRED_ALL(TimeUnit.DAYS.toMicros(365));


    public final long value;

    CacheTime(long value) {
        this.value = value;
    }

    public static boolean isExpired(File file, CacheTime time) {
        boolean flag = true;
        // A missing path or a directory counts as expired, so callers refetch. Otherwise the age
        // is compared strictly: with DEFAULT_WIFI (3,600,000 ms) a file written two hours ago has
        // age 7,200,000 and is expired, while NONE_CACHE (0) expires any file whose age is above
        // zero.
        if (file.exists() && file.isFile()) {
            long lastModifyTime = file.lastModified();
            long currTime = System.currentTimeMillis();
            long timeDiff = currTime - lastModifyTime;
            if (DebugUtil.isDebuggable(GlobalContext.getAppContext())) {
                String.valueOf(timeDiff);
                String.valueOf(time.value);
            }
            flag = timeDiff > time.value;
        }
        return flag;
    }

}
