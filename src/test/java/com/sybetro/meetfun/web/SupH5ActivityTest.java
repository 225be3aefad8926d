/*
 * Tests SupH5Activity: start with params (title, url, needAtom) is expected to produce an intent
 * for the activity, which Robolectric then builds into the page the tests use. The checks cover
 * the URL loaded with cv added after setCv, the title text, script messages from the YMFlutter
 * interface reaching the default EventBus as InvokeJsEvent, a posted CloseWebViewEvent finishing
 * the page, and the webViewClient's handling of followed links: http and https load in the page,
 * other schemes go out as ACTION_VIEW intents, and a scheme no app can open leaves the page open.
 */
package com.sybetro.meetfun.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.sybetro.meetfun.R;
import com.sybetro.meetfun.web.model.SupH5ActivityParams;

import dart.Dart;

import de.greenrobot.event.EventBus;

import events.CloseWebViewEvent;
import events.InvokeJsEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SupH5ActivityTest {
    private Dart dart;
    private SupH5Activity page;

    @Before
    public void startAppAndPage() {
        dart = Dart.startApp();
        // setCv runs before the page is built, so the cv it sets can be added to the page's URL.
        assertEquals(true, dart.call("inke_atom", "setCv", "IK9.1.0_Android").value());
        SupH5ActivityParams params = new SupH5ActivityParams();
        params.title = "Help";
        params.url = "http://127.0.0.1:18080/help?page=1";
        params.needAtom = true;
        SupH5Activity.start(dart.activity, params);
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(SupH5Activity.class.getName(), started.getComponent().getClassName());
        // The start intent is only recorded by Robolectric, so the page is built from it here;
        // setup() runs create, start and resume.
        page = Robolectric.buildActivity(SupH5Activity.class, started).setup().get();
    }

    private ShadowWebView web() {
        return shadowOf((WebView) page.findViewById(R.id.webview));
    }

    @Test
    public void thePageLoadsTheUrlWithTheCommonParametersUnderItsTitle() {
        Uri loaded = Uri.parse(web().getLastLoadedUrl());
        // The URL's own path and page=1 must survive alongside the added cv.
        assertEquals("/help", loaded.getPath());
        assertEquals("1", loaded.getQueryParameter("page"));
        assertEquals("IK9.1.0_Android", loaded.getQueryParameter("cv"));
        assertEquals("Help", ((TextView) page.findViewById(R.id.title)).getText().toString());
    }

    /**
     * EventBus finds handlers by reflection on public methods named onEvent...; the MainThread
     * suffix delivers on the main thread, which is why the test pumps before reading events.
     */
    public static class Listener {
        final List<InvokeJsEvent> events = new ArrayList<>();

        public void onEventMainThread(InvokeJsEvent event) {
            events.add(event);
        }
    }

    @Test
    public void theScriptsMessagesGoOnTheEventBusAndACloseEventEndsThePage() {
        Listener listener = new Listener();
        // The default bus is process-wide, so the listener is unregistered in finally even when an
        // assertion fails.
        EventBus.getDefault().register(listener);
        try {
            SupJSInterface bridge = (SupJSInterface) web().getJavascriptInterface("YMFlutter");
            bridge.postMessage("{\"message\":\"share\",\"data\":\"{\\\"id\\\":3}\"}");
            dart.pump(50);
            assertEquals(1, listener.events.size());
            assertEquals("share", listener.events.get(0).message);
            assertEquals("{\"id\":3}", listener.events.get(0).data);
        } finally {
            EventBus.getDefault().unregister(listener);
        }

        // Posted after unregistering; the page itself is expected to take the close event and
        // finish.
        EventBus.getDefault().post(new CloseWebViewEvent());
        dart.pump(50);
        assertTrue(page.isFinishing());
    }

    /**
     * A fixed GET for the main frame, with a gesture and no redirect; request headers are left
     * null.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void aLinkLoadsOnceInThePageAndAnotherSchemeGoesToTheAppForIt() {
        WebView view = page.findViewById(R.id.webview);
        // Returning true keeps the WebView from loading the link on its own, so the page loading
        // it explicitly gives a single load.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(view, request("https://127.0.0.1/next")));
        assertEquals("https://127.0.0.1/next", web().getLastLoadedUrl());

        assertTrue(page.webViewClient.shouldOverrideUrlLoading(view, request("mailto:a@b.c")));
        // A mailto link is not loaded in the page; it goes out as an ACTION_VIEW intent for that
        // URI and the page stays.
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("mailto:a@b.c", sent.getDataString());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aSchemeNoAppOpensLeavesThePageOpen() {
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent
        // nothing resolves, so this shows the page absorbs that failure and stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView view = page.findViewById(R.id.webview);
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(view, request("weixin://dl/chat")));
        assertFalse(page.isFinishing());
    }
}
