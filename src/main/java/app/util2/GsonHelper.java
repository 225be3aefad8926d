/*
 * Shares one lazily created Gson wrapper through getInstance. fromJson3 parses JSON into a
 * TypeToken's generic type synchronously. convertToMap turns any object into a HashMap by
 * serializing it and reading the JSON back; the work runs on the computation scheduler and the map
 * is delivered on the main scheduler.
 */
package app.util2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import rx.functions.Func1;
import rx.functions.Action1;
import rx.Observable;
import app.scheduling.AppSchedulers;
import app.scheduler.MainSchedulerHolder;
import app.log2.IKLog;
import json.adapter.JsonUtils;
import app.util4.LazySingleton;

public class GsonHelper {

    public static LazySingleton<GsonHelper> factory = new LazySingleton<GsonHelper>() {
        @Override
        public GsonHelper create() {
            return new GsonHelper();
        }
    };
    public Gson gson = JsonUtils.getGson();

    public GsonHelper() {}

    public static GsonHelper getInstance() {
        return factory.get();
    }

    public <T> T fromJson3(String json, TypeToken<T> token) {
        return gson.fromJson(json, token.getType());
    }


    /**
     * The callback runs later on the main scheduler, not before this method returns. On failure
     * the throwable's cause, which can be null, is logged and the callback is not called.
     */
    public void convertToMap(Object source, Action1<Map> callback) {
        Observable.just(source)
            .map(new Func1<Object, Map>() {
                @Override
                public HashMap call(Object userModel) {
                    String json = gson.toJson(userModel);
                    // Reading into HashMap.class lets Gson choose value types, so JSON numbers
                    // come back as Double.
                    return gson.fromJson(json, HashMap.class);
                }
            })
            .subscribeOn(AppSchedulers.getComputationScheduler())
            .observeOn(MainSchedulerHolder.getScheduler())
            .subscribe(callback, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    IKLog.errorAutoTag("NvwaImPlugin", throwable.getCause());
                }
            });
    }

}
