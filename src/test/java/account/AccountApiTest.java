/*
 * Drives the account request layer against a local backend started for each test. Setup resets
 * ServiceInfo, starts the backend, starts the app, inits the network channel and points
 * ServiceInfo at the backend's base URL. Teardown clears uid and sid, resets ServiceInfo again and
 * stops the backend. Each request is awaited by pumping the app until its single reply arrives.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;

import account.logout.LogoutCallback;

import app.data.response.ResponseWrapper;
import app.host.FreshStart;

import backend.Accounts;
import backend.Backend;

import callback.ResponseCallback;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dart.Dart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import request.NvwaRequests;

import response.ResponseMeta;

import rx.Observable;

import sendcode.SendCodeData;

/**
 * The request layer that the user part calls (AccountApi over RxNetRequests and NvwaRequests),
 * against the backend stand-in, with ServiceInfo and the HTTP layer set up through their channels.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    /**
     * A phone number in the area-code-dash form that PrefixBuilder produces.
     */
    private static final String PHONE = "86-13800000000";

    private Backend backend;
    private Dart dart;

    @Before
    public void startApp() throws Exception {
        FreshStart.serviceInfo();
        backend = Backend.start(0);
        dart = Dart.startApp();
        // The network channel's init must answer true, so a failed init stops the test here.
        assertEquals(true, dart.call("inke_network", "init", null).value());
        dart.call("nvwa_serviceinfo", "init", args("baseUrl", backend.baseUrl())).value();
    }

    @After
    public void stopBackend() {
        // Clears the session so no uid or sid carries into the next test.
        dart.call("inke_atom", "setUidSid", args("uid", null, "sid", null));
        FreshStart.serviceInfo();
        backend.stop();
    }

    /** The one wrapper the request emits, on the main thread. */
    private <T> ResponseWrapper<T> await(Observable<ResponseWrapper<T>> request) {
        AtomicReference<ResponseWrapper<T>> reply = new AtomicReference<>();
        // An error from the request becomes an AssertionError thrown on whichever thread delivers
        // it.
        request.subscribe(reply::set, e -> {
            throw new AssertionError(e);
        });
        // pumpUntil runs the app until the condition holds; if it never does it returns false and
        // the test fails with "no reply".
        assertTrue("no reply", dart.pumpUntil(() -> reply.get() != null));
        return reply.get();
    }

    @Test
    public void aServerErrorComesWithItsCodeAndMessageAndARequestWithoutUrlIsNotSent() {
        ResponseWrapper<SendCodeData> sent = await(AccountApi.sendPhoneCode(PHONE, "86", null, null, null));
        // The request_id from the send-code reply ties this login to that code; "000000x" is meant
        // to be rejected.
        ResponseWrapper<JsonElement> wrong = await(AccountApi.loginWithPhone(PHONE, "000000x", sent.getData().request_id, null));
        assertFalse(wrong.isSuccess());
        assertEquals(Accounts.WRONG_CODE, wrong.getCode());
        assertEquals("验证码错误", wrong.getErrorMessage());
        assertNull(wrong.getData());
        // The raw body still carries the server's dm_error field, 601 here, beside the parsed
        // code.
        assertTrue(wrong.getBody().contains("\"dm_error\":601"));

        // Counts the requests the backend has seen, to show below that the refused request adds
        // none.
        int before = backend.requests().size();
        AtomicReference<String> refused = new AtomicReference<>();
        // A bare Object has no URL, so requestDirect fails it with code -470 instead of sending
        // it.
        NvwaRequests.requestDirect(new Object(), Object.class, new ResponseCallback<Object>() {
            @Override
            public void onFailure(int code, String msg, ResponseMeta meta) {
                refused.set(code + " " + msg);
            }

            @Override
            public void onSuccess(Object data, ResponseMeta meta) {
                refused.set("sent");
            }
        });
        // Checked without any pumping, so the refusal must reach the callback inside the
        // requestDirect call itself.
        assertNotNull(refused.get());
        assertTrue(refused.get(), refused.get().startsWith("-470 "));
        assertEquals(before, backend.requests().size());
    }
}
