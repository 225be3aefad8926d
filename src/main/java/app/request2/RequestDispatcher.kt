/*
 * Sends typed network requests and turns their JSON replies into objects for a caller's callback.
 * Each call first parses the request object into RequestParams, builds a request with the matching
 * builder, and hands it to IKNetworkManager with an adapter callback. On success, the body, trace
 * id and headers go into ResponseMeta, and a ResponseParser using the shared Gson parses them to
 * the requested type. The Class-based methods delegate to their Type-based twins, and
 * getInferredType derives the type from the callback itself.
 */
package app.request2

import app.obronix.body.ResponseBodies
import app.obronix.parser.ResponseParser
import app.request.ServiceRequest
import com.google.gson.internal.GsonTypes
import json.adapter.JsonUtils
import callback.RequestListener
import callback.ResponseCallback
import net.melsatia.StreamCallback
import okhttp3.Headers
import okhttp3.Response
import requestbuilder.GetRequestBuilder
import requestbuilder.PostRequestBuilder
import requestbuilder.UploadRequestBuilder
import request.RequestParams
import response.ResponseMeta
import tech.fenmeria.network.IKNetworkManager
import tech.fenmeria.nvwahttp.base.error.BadRequestException
import java.lang.reflect.Type

object RequestDispatcher {

    /**
     * One Gson instance from JsonUtils is shared by every parser this object creates.
     */
    private val gson = JsonUtils.getGson()

    @JvmStatic
    fun <E> post(
        rqParams: Any,
        clazz: Class<E>,
        callback: ResponseCallback<E>
    ) {
        postWithType(rqParams, clazz, callback)
    }

    @JvmStatic
    fun <E> postWithType(rqParams: Any, type: Type, callback: ResponseCallback<E>) {
        // A BadRequestException from parsing is reported as code -470 with its message, or an
        // empty string if it has none, and the method returns before any request is built or sent.
        val params = try {
            RequestParams.parse(rqParams)
        } catch (badRequestException: BadRequestException) {
            badRequestException.printStackTrace()
            callback.onFailure(-470, badRequestException.message ?: "", null)
            return
        }
        val request = PostRequestBuilder().build(rqParams, params)

        IKNetworkManager.getInstance().getParsed(request, object : net.melsatia.ResponseCallback<String> {
            override fun onSuccess(traceId: String, headers: Headers, response: String) {
                val responseInfo = ResponseMeta(response, traceId, headers)

                ResponseParser(gson).parseResponse(responseInfo, type, request, callback)
            }

            // Transport failures are passed on with their own code and message; the throwable is
            // only printed and never handed to the callback.
            override fun onFailure(code: Int, msg: String, t: Throwable?) {
                t?.printStackTrace()
                callback.onFailure(code, msg, null)
            }
        })
    }


    @JvmStatic
    fun <E> get(
        rqParams: Any,
        clazz: Class<E>,
        callback: ResponseCallback<E>
    ) {
        getWithType(rqParams, clazz, callback)
    }

    @JvmStatic
    fun <E> getWithType(rqParams: Any, type: Type, callback: ResponseCallback<E>) {
        val params = try {
            RequestParams.parse(rqParams)
        } catch (badRequestException: BadRequestException) {
            badRequestException.printStackTrace()
            callback.onFailure(-470, badRequestException.message ?: "", null)
            return
        }
        val request = GetRequestBuilder().build(rqParams, params)

        IKNetworkManager.getInstance().postParsed(request, object : net.melsatia.ResponseCallback<String> {
            override fun onSuccess(traceId: String, headers: Headers, response: String) {
                val responseInfo = ResponseMeta(response, traceId, headers)

                ResponseParser(gson).parseResponse(responseInfo, type, request, callback)
            }

            override fun onFailure(code: Int, msg: String, t: Throwable?) {
                t?.printStackTrace()
                callback.onFailure(code, msg, null)
            }

        })
    }

    @JvmStatic
    fun <E> getInferredType(rqParams: Any, callback: ResponseCallback<E>) {

        // Resolve E from the generic type argument of the callback's class
        val actualTypeArguments = GsonTypes.getActualTypeArguments(
            callback::class.java,
            callback::class.java,
            ResponseCallback::class.java
        )

        // With no type argument, the callback receives code -1 and the exception is then also
        // thrown to the caller, so both paths see the failure.
        val type = if (actualTypeArguments.isEmpty()) {
            val msg = "无法从${callback::class.java}中解析泛型参数"
            callback.onFailure(-1, msg, null)
            throw RuntimeException(msg)
        } else {
            actualTypeArguments[0]
        }
        getWithType(rqParams, type, callback)
    }


    @JvmStatic
    fun <E> upload(
        rqParams: Any,
        clazz: Class<E>,
        callback: RequestListener<E>
    ) {
        uploadWithType(rqParams, clazz, callback)
    }

    @JvmStatic
    fun <E> uploadWithType(rqParams: Any, type: Type, callback: RequestListener<E>) {

        val params = try {
            RequestParams.parse(rqParams)
        } catch (badRequestException: BadRequestException) {
            badRequestException.printStackTrace()
            callback.onFailure(-470, badRequestException.message ?: "", null)
            return
        }
        // The cast throws ClassCastException here, before anything is sent, if the builder returns
        // something other than a ServiceRequest.
        val request = UploadRequestBuilder().build(rqParams, params) as ServiceRequest

        // onStart, onProgress and onError are forwarded to the listener unchanged, and the reply
        // body is parsed only in onResponse.
        IKNetworkManager.getInstance().downloadFile(request, object : StreamCallback {
            override fun onResponse(
                traceId: String, response: Response
            ) {
                if (response.isSuccessful) {
                    val responseString = ResponseBodies.readBodyString(response)
                    // A null or blank body on a successful response is reported as -510 and not
                    // parsed, since there is nothing to hand to the parser.
                    if (responseString.isNullOrBlank()) {
                        callback.onFailure(
                            -510,
                            "网络框架解析异常，无法获取回包数据",
                            null
                        )
                        return
                    }
                    // Unlike post and get, the headers here come from the OkHttp Response itself
                    // before they are wrapped with the body and trace id.
                    val headers = response.headers()

                    val responseInfo = ResponseMeta(responseString, traceId, headers)

                    ResponseParser(gson).parseResponse(responseInfo, type, request, callback)

                }

            }

            override fun onStart() {
                callback.onStart()
            }

            override fun onError(code: Int, errorMsg: String) {
                callback.onFailure(code, errorMsg, null)
            }

            override fun onProgress(current: Long, total: Long, done: Boolean, step: Int) {
                callback.onProgress(current, total, done, step)
            }

        })

    }
}
