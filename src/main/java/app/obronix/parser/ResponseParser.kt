/*
 * Reads a raw JSON response into an ApiResponse envelope, then into the caller's type, and reports
 * the outcome through a ResponseCallback. On a success flag, the data field is parsed as dataType,
 * or the whole string is when data is null. Otherwise the envelope's code and message are logged
 * and passed to onFailure. Any throwable inside the try, including one thrown by
 * callback.onSuccess, ends in onFailure with code -510 and a logged BadResponseException.
 */
package app.obronix.parser

import app.log2.IKLog
import app.model.RequestConfig
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import response.ApiResponse
import response.ResponseMeta
import callback.ResponseCallback
import tech.fenmeria.nvwahttp.base.error.BadResponseException
import java.lang.reflect.Type

class ResponseParser(private val gson: Gson) {

    fun <T> parseResponse(
        rspMeta: ResponseMeta,
        dataType: Type,
        request: RequestConfig,
        callback: ResponseCallback<T>
    ) {

        // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
        // ApiResponse<JsonElement> and leaves data unparsed until dataType is applied.
        val type = object : TypeToken<ApiResponse<JsonElement>>() {}.type
        try {
            val response = gson.fromJson<ApiResponse<JsonElement>>(rspMeta.originStr, type)

            if (response.isSuccess) {
                val result: T = if (response.data != null) {
                    gson.fromJson(response.data, dataType)
                } else {
                    // With no data field, the full original string is parsed as the target type.
                    gson.fromJson(rspMeta.originStr, dataType)
                }
                callback.onSuccess(result, rspMeta)
            } else {
                IKLog.error(
                    "NvwaHttp",
                    "网络请求失败，msg = ${response.errorMessage}, code = ${response.code}, trace_id = ${rspMeta.traceId}, url = ${request.reqUrl}"
                )
                callback.onFailure(response.code, response.errorMessage, rspMeta)
            }

        } catch (e: Throwable) {
            //服务器返回的不是json字符串
            callback.onFailure(
                -510, "服务返回非json数据，解析失败",
                rspMeta
            )
            IKLog.logException(
                BadResponseException(
                    "服务返回非json数据，解析失败, " + "数据为: " + rspMeta.originStr,
                    e
                ), "服务返回非json数据，解析失败"
            )
        }
    }
}
