/*
 * Shows one web page described by a SupH5ActivityParams, passed in the launch intent under
 * "WEBKIT_PARAMS". onCreate binds views and then calls initWebView. If the params or their url are
 * missing, initWebView finishes at once. Otherwise it installs a link-routing WebViewClient, a
 * FlutterWebWebChromeClient for titles and file picking, and a "YMFlutter" JavaScript bridge, then
 * loads the URL. Back presses walk the page history first, and picker results are routed to the
 * chrome client. A CloseWebViewEvent on the EventBus closes the page, and finish destroys the
 * WebView and sets it to null.
 */
package com.sybetro.meetfun.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.atom.AtomManager;

import com.blankj.utilcode.util.StringUtils;
import com.quavatro.cyvozo.base.utils.android.AndroidUnit;
import com.quavatro.sup.mechanism.http.UrlUtils;
import com.sybetro.meetfun.R;
import com.sybetro.meetfun.web.model.SupH5ActivityParams;

import de.greenrobot.event.EventBus;

import events.CloseWebViewEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * sup webview页面
 */
public class SupH5Activity extends Activity implements View.OnClickListener {
    /**
     * Set only by a CloseWebViewEvent; it makes finish use the empty exit animation instead of
     * sliding out.
     */
    public boolean closing;
    public static final String TAG = SupH5Activity.class.getSimpleName();
    /**
     * Schemes kept inside this WebView, matched exactly and case-sensitively by List.contains; any
     * other scheme is handed to the system as ACTION_VIEW.
     */
    public static final List<String> ALLOWED_SCHEMES = Arrays.asList("http", "https", "silian", "qianxi", "yimi","eryiyi");
    public TextView titleView;
    public View loadingView;
    public TextView rightTextView;
    public ImageButton rightButton;
    public ImageButton backButton;
    public SupWebView webView;
    /**
     * Set in onPause so onResume notifies the page only when coming back, not on the first show.
     */
    public boolean paused;
    public SupH5ActivityParams params;
    public FlutterWebWebChromeClient chromeClient;
    public WebViewClient webViewClient;

    /**
     * Params travel as a Serializable extra. A non-Activity context needs FLAG_ACTIVITY_NEW_TASK
     * to start an activity.
     */
    public static void start(Context context, SupH5ActivityParams params) {
        Intent intent = new Intent(context, SupH5Activity.class);
        Bundle args = new Bundle();
        args.putSerializable("WEBKIT_PARAMS", params);
        intent.putExtras(args);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Clears state, then pauses and destroys the WebView. Any Throwable is swallowed so finish
     * always completes, and the null check makes a second call do nothing.
     */
    public final void releaseWebView() {
        try {
            if (webView != null) {
                webView.clearAnimation();
                webView.clearChildFocus(webView);
                webView.clearDisappearingChildren();
                webView.clearFocus();
                webView.clearFormData();
                webView.clearHistory();
                webView.clearMatches();
                webView.clearSslPreferences();
                webView.clearView();
                webView.clearCache(true);
                webView.onPause();
                webView.destroy();
                webView = null;
            }

        } catch (Throwable e) {
        }
    }

    public final boolean isAllowedScheme(String scheme) {
        return ALLOWED_SCHEMES.contains(scheme);
    }


    /**
     * When needAtom is set, AtomManager's device info map and an empty map go to
     * UrlUtils.buildGetUrl to build the load URL; otherwise params.url is used unchanged.
     */
    public final String buildLoadUrl() {
        String url = params.url;
        if (params.needAtom) {
            return UrlUtils.buildGetUrl(url, new HashMap<>(), AtomManager.getInstance().getDeviceInfo().toMap());
        }
        return url;
    }

    /**
     * Must run after setContentView; initWebView relies on webView and loadingView being bound
     * here.
     */
    public final void bindViews() {
        loadingView = findViewById(R.id.loading_nocontent);
        loadingView.setOnClickListener(this);
        titleView = findViewById(R.id.title);
        titleView.setText("");
        // An elevation of 1.5 dp is converted to pixels for the title bar shadow.
        findViewById(R.id.title_bar).setElevation(AndroidUnit.DP.toPx(1.5f));
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        rightTextView = findViewById(R.id.right_txt);
        rightTextView.setOnClickListener(this);
        rightButton = rightButton = findViewById(R.id.rbtn);
        rightButton.setOnClickListener(this);
        webView = findViewById(R.id.webview);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set right after super.finish so it applies to this close.
        overridePendingTransition(R.anim.empyt_anim, closing ? R.anim.empyt_anim : R.anim.slide_right_out);
        releaseWebView();
    }

    /**
     * Finishes at once when the intent has no extras, when params is missing, or when params.url
     * is empty.
     */
    public final void initWebView() {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            params = (SupH5ActivityParams) intent.getSerializableExtra("WEBKIT_PARAMS");
            if (params != null && !StringUtils.isEmpty(params.url)) {
                // When the WebView reports no title yet, updateTitle falls back to params.title.
                updateTitle(webView.getTitle());
                webView.clearView();
                webView.clearHistory();
                // The client is created on the first call and reused afterward.
                WebViewClient webViewClient1 = webViewClient;
                if (webViewClient1 == null) {
                    webViewClient = new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return super.shouldOverrideUrlLoading(view, url);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            // Returning true in every case means the WebView never loads a request
                            // on its own. Allowed schemes are reloaded here through loadUrl, and
                            // any other scheme (for example a mailto: link) goes to another app.
                            // If no app can handle it, the error is only logged and the page stays
                            // as it is.
                            String scheme = request.getUrl().getScheme();
                            if (isAllowedScheme(scheme)) {
                                view.loadUrl(request.getUrl().toString());
                            } else {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                        }
                    };
                    webView.setWebViewClient(webViewClient);
                }
                webView.setWebViewClient(webViewClient);

                {

                    // Titles from the page go through onTitleReceived to updateTitle.
                    chromeClient = new FlutterWebWebChromeClient(this, this::onTitleReceived);
                    webView.setWebChromeClient(chromeClient);
                    WebSettings settings = webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    loadingView.setVisibility(View.GONE);
                    // Page script reaches SupJSInterface as window.YMFlutter; JavaScript is
                    // enabled on the line above so the bridge and page work before the load.
                    webView.addJavascriptInterface(new SupJSInterface(), "YMFlutter");
                    webView.loadUrl(buildLoadUrl());
                    // A value of 0 is a fully transparent background.
                    webView.setBackgroundColor(0);
                }
            } else {
                finish();
            }

        } else {
            finish();
        }

    }

    private void onTitleReceived(String title) {
        updateTitle(title);
    }

    /**
     * The parameter holds a title despite its name. An empty value falls back to params.title, and
     * if both are empty the previous text stays. The right button is hidden on every call.
     */
    public final void updateTitle(String url) {
        if (titleView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            url = params.title;
        }
        if (!TextUtils.isEmpty(url)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(url);
        }
        rightButton.setVisibility(View.GONE);
    }


    /**
     * Every result is forwarded; the chrome client ignores request codes other than its picker's.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (chromeClient != null) {
            chromeClient.handleFileResult(requestCode, resultCode, data);
        }
    }

    /**
     * Steps back through page history before closing; any exception is logged instead of crashing.
     */
    @Override
    public void onBackPressed() {
        try {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The two checks are independent: the back button acts like a back press, and tapping the
     * loading view reloads the page's original URL.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            onBackPressed();
        }

        if (id == R.id.loading_nocontent && webView != null) {
            webView.loadUrl(webView.getOriginalUrl());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy; while registered, CloseWebViewEvent reaches
        // onEventMainThread.
        EventBus.getDefault().register(this);
        setProgressBarVisibility(false);
        setContentView(R.layout.activity_main_web);
        overridePendingTransition(R.anim.slide_right_in, R.anim.empyt_anim);
        bindViews();
        initWebView();
        // Lets the activity draw the system bar backgrounds so the navigation bar shows as
        // transparent.
        final Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (chromeClient != null)
            chromeClient.release();

    }

    @Keep
    public void onEventMainThread(CloseWebViewEvent event) {
        this.closing = true;
        this.finish();
    }


    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        // BACK is always consumed here; onBackPressed decides between going back in history and
        // closing.
        if (keyCoder == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCoder, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            // Calls the page's sendInkeJsInfo function with a pageWillAppearNeedRefresh action
            // only after a pause.
            webView.loadUrl("javascript:sendInkeJsInfo('{\"action\":\"pageWillAppearNeedRefresh\"}')");
        }
        paused = false;
    }

}
