package app.obronix.body

import okhttp3.Response
import java.io.IOException
import java.nio.charset.Charset

/**
 * Reads an OkHttp response body into a string without closing the response.
 */
object ResponseBodies {

	/**
	 * 将 [Response] 中的 string 数据进行返回
	 */
	@JvmStatic
	fun readBodyString(response: Response?): String? {
		if (response == null) {
			return null
		}
		val realSource = response.body()?.source()
		try {
			// Buffers the whole body first; a body that cannot be read to its end gives null.
			realSource?.request(Long.MAX_VALUE)
		} catch (e: IOException) {
			e.printStackTrace()
			return null
		}
		var charset: Charset = Charsets.UTF_8
		val contentType = response.body()?.contentType()
		if (contentType != null) {
			// Falls back to UTF-8 when the content type names no charset.
			charset = contentType.charset(charset) ?: charset
		}
		return realSource?.buffer()?.clone()?.readString(charset)
	}
}
