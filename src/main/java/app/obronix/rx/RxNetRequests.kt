/*
 * Wraps the callback-based NvwaRequests calls in RxJava 1 Observables that subscribe on the io
 * scheduler and deliver on the Android main thread. Each callback emits one ResponseWrapper and
 * then completes: a failure fills code, errorMsg and meta, and a success fills meta and data. None
 * of the callbacks calls onError, so a failed request arrives through onNext and subscribers must
 * check the wrapper's fields. The progress variant also forwards start and progress events to an
 * optional listener outside the stream.
 */
package app.obronix.rx

import request.NvwaRequests
import response.ResponseMeta
import rx.Observable
import rx.Subscriber
import callback.RequestListener
import callback.ResponseCallback
import request.RequestParams
import rx.android.schedulers.AndroidSchedulers
import app.obronix.progress.ProgressListener
import app.data.response.ResponseWrapper
import rx.schedulers.Schedulers

object RxNetRequests {

    @JvmStatic
    fun <T> request(reqParams: Any, rspClazz: Class<T>): Observable<ResponseWrapper<T>> {

        // Observable.create makes the source cold: each subscribe calls NvwaRequests.request
        // again, so two subscribers cause two requests. subscribeOn(io) runs this call on an io
        // thread.
        return Observable.create(object : Observable.OnSubscribe<ResponseWrapper<T>> {
            override fun call(subscriber: Subscriber<in ResponseWrapper<T>>) {
                NvwaRequests.request(reqParams, rspClazz, object : ResponseCallback<T> {
                    // A failure is emitted as an ordinary value rather than onError, carrying the
                    // code, the message and the meta, which may be null.
                    override fun onFailure(code: Int, msg: String, meta: ResponseMeta?) {
                        subscriber.onNext(ResponseWrapper<T>().apply {
                            this.code = code
                            this.errorMsg = msg
                            this.meta = meta
                        })
                        // Completing right after the one onNext ends the stream after a single
                        // item.
                        subscriber.onCompleted()
                    }

                    override fun onSuccess(data: T, meta: ResponseMeta) {
                        subscriber.onNext(ResponseWrapper<T>().apply {
                            this.meta = meta
                            this.data = data
                        })
                        subscriber.onCompleted()
                    }
                })
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same contract as request, with the call going to NvwaRequests.requestDirect instead.
     */
    @JvmStatic
    fun <T> requestDirect(reqParams: Any, rspClazz: Class<T>): Observable<ResponseWrapper<T>> {
        return Observable.create(object : Observable.OnSubscribe<ResponseWrapper<T>> {
            override fun call(subscriber: Subscriber<in ResponseWrapper<T>>) {
                NvwaRequests.requestDirect(reqParams, rspClazz, object : ResponseCallback<T> {
                    override fun onFailure(code: Int, msg: String, meta: ResponseMeta?) {
                        subscriber.onNext(ResponseWrapper<T>().apply {
                            this.code = code
                            this.errorMsg = msg
                            this.meta = meta
                        })
                        subscriber.onCompleted()
                    }

                    override fun onSuccess(data: T, meta: ResponseMeta) {
                        subscriber.onNext(ResponseWrapper<T>().apply {
                            this.meta = meta
                            this.data = data
                        })
                        subscriber.onCompleted()
                    }
                })
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Takes params bounded by RequestParams and a nullable listener. Results still arrive as one
     * wrapper followed by completion.
     */
    @JvmStatic
    fun <T, E : RequestParams> requestWithProgress(
        reqParams: E,
        rspClazz: Class<T>,
        listener: ProgressListener?
    ): Observable<ResponseWrapper<T>> {
        return Observable.create(object : Observable.OnSubscribe<ResponseWrapper<T>> {
            override fun call(subscriber: Subscriber<in ResponseWrapper<T>>) {
                NvwaRequests.requestWithProgress(
                    reqParams,
                    rspClazz,
                    object : RequestListener<T> {
                        override fun onFailure(code: Int, msg: String, meta: ResponseMeta?) {
                            subscriber.onNext(ResponseWrapper<T>().apply {
                                this.code = code
                                this.errorMsg = msg
                                this.meta = meta
                            })
                            subscriber.onCompleted()
                        }

                        override fun onSuccess(data: T, meta: ResponseMeta) {
                            subscriber.onNext(ResponseWrapper<T>().apply {
                                this.meta = meta
                                this.data = data
                            })
                            subscriber.onCompleted()
                        }

                        override fun onProgress(
                            totalBytes: Long,
                            writtenBytes: Long,
                            done: Boolean,
                            percent: Int
                        ) {
                            // The listener is called straight from the request callback, outside
                            // the Observable, so observeOn does not move it to the main thread. It
                            // runs on whatever thread NvwaRequests reports progress on, and a null
                            // listener drops the events.
                            listener?.onProgress(totalBytes, writtenBytes, done, percent)
                        }

                        override fun onStart() {
                            listener?.onStart()
                        }
                    })
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
