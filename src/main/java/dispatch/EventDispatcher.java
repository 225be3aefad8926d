package dispatch;

import account.AccountApi;
import account.LoginListenerHub;
import account.error.ErrorMessages;

import app.labels.IndexedLabel;
import app.scheduler.MainSchedulerHolder;
import app.user.login.PhoneAccountManager;

import logincallback.LoginCallback2;

/**
 * Logins without a phone (Dart's visitorLogin): the visitor login with the given type as its flag,
 * then, as after every login, the profile is loaded before the callback hears of it.
 */
public final class EventDispatcher {
    private static final EventDispatcher INSTANCE = new EventDispatcher();

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public void dispatch(int platform, final LoginCallback2 callback) {
        // Login listeners hear of the start before the request is made, whatever its outcome.
        LoginListenerHub.getInstance().onLoginStart();
        AccountApi.loginAsVisitor(platform)
                .observeOn(MainSchedulerHolder.getScheduler())
                .subscribe(responseWrapper -> {
                    if (!responseWrapper.isSuccess()) {
                        callback.onError(new IndexedLabel(responseWrapper.getCode(), responseWrapper.getErrorMessage()));
                    } else if (responseWrapper.getData() == null) {
                        // -10001: the call succeeded but carried no data; -10000 below covers any
                        // error of the request or its stream.
                        callback.onError(new IndexedLabel(-10001, ErrorMessages.dataEmpty()));
                    } else {
                        PhoneAccountManager.getInstance().loadProfileAfterLogin(responseWrapper.getData(), callback);
                    }
                }, throwable -> callback.onError(new IndexedLabel(-10000, ErrorMessages.networkError())));
    }
}
