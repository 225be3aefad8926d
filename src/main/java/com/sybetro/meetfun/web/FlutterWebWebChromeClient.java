/*
 * Bridges a WebView's chrome events to its host activity: page titles go to a title callback, and
 * file-chooser requests from the page open the system image picker. Each chooser entry point
 * stores the WebView's callback and then calls openFilePicker, which starts the picker for a
 * result. The host must pass its onActivityResult to handleFileResult. That method either delivers
 * one file URI to the multi-file callback or answers every pending callback with null. After
 * release drops the activity, later results are ignored.
 */
package com.sybetro.meetfun.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Keep;

import rx.functions.Action1;

import java.io.File;

import utils.FilePathUtils;

public class FlutterWebWebChromeClient extends WebChromeClient {
    /**
     * Used to start the picker, resolve paths and send the media-scan broadcast; once release sets
     * it to null, handleFileResult returns at once.
     */
    public Activity activity = null;
    public Action1<String> titleCallback = null;

    /**
     * Set by the openFileChooser overloads; handleFileResult never passes it a file, so it is only
     * ever answered with null through clearPendingCallbacks.
     */
    public ValueCallback<Uri> fileCallback = null;

    /**
     * Set by onShowFileChooser; the only callback that can receive a picked file.
     */
    public ValueCallback<Uri[]> filePathCallback = null;

    /**
     * Fallback path, checked only when the result intent carries no URI.
     */
    public String cameraFilePath = null;

    public FlutterWebWebChromeClient(Activity activity, Action1<String> action1) {
        this.activity = activity;
        this.titleCallback = action1;
    }

    /**
     * Answering with null tells the WebView the chooser was cancelled; each field is cleared
     * afterward so it cannot be answered twice.
     */
    public final void clearPendingCallbacks() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }

        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    public void release() {
        this.activity = null;
        this.titleCallback = null;
    }

    public void handleFileResult(int requestCode, int resultCode, Intent intent) {
        if (activity == null) return;
        if (requestCode != 12312424) {
            return;
        }
        Uri[] results = null;
        Uri imageUri = null;
        // Data is read only for RESULT_OK, so a cancelled pick leaves imageUri null.
        if (null != intent && Activity.RESULT_OK == resultCode) {
            imageUri = intent.getData();
        }
        // The media-scanner broadcast asks the system to index the file at cameraFilePath before
        // it is used.
        if (imageUri == null && !TextUtils.isEmpty(cameraFilePath)) {
            File file = new File(cameraFilePath);
            if (file.exists()) {
                imageUri = Uri.fromFile(file);
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
            }
        }
        if (imageUri != null) {
            String path = FilePathUtils.getPath(activity, imageUri);
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    imageUri = Uri.fromFile(file);
                    if (filePathCallback != null && imageUri != null) {
                        results = new Uri[]{imageUri};
                        filePathCallback.onReceiveValue(results);
                        // Cleared before returning so a later result cannot answer the same
                        // callback again.
                        filePathCallback = null;
                        return;
                    }

                }
            }
        }
        clearPendingCallbacks();
    }

    /**
     * Uses the same request code that handleFileResult checks, so both must change together.
     * Requires a non-null activity, and always asks for images whatever the page requested.
     */
    public final void openFilePicker() {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
        photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        activity.startActivityForResult(photoPickerIntent, 12312424);

    }


    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (titleCallback != null) titleCallback.call(title);
    }


    // 上传文件
    @Keep
    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // Returning true tells the WebView the app has taken the request and will answer
        // filePathCallback later.
        this.filePathCallback = filePathCallback;
        openFilePicker();
        return true;
    }

    @Keep
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        this.fileCallback = uploadMsg;
        openFilePicker();

    }

    @Keep
    public void openFileChooser(ValueCallback valueCallback, String acceptType) {
        this.fileCallback = valueCallback;
        openFilePicker();

    }

    @Keep
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        this.fileCallback = uploadMsg;
        openFilePicker();
    }


    //当WebView进入全屏模式时触发该方法
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
    }


}
