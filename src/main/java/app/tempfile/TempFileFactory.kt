/*
 * Builds paths in the app cache directory named by a fresh random UUID on each call.
 */
package app.tempfile

import android.content.Context
import java.io.File
import java.util.UUID

object TempFileFactory {

    /**
     * 返回应用 cacheDir 下以 UUID 命名的文件（只构造路径，不在磁盘上创建文件）。
     */
    fun createCacheFile(context: Context): File {
        val uuid = UUID.randomUUID().toString()
        return File(context.cacheDir, uuid)
    }
}
