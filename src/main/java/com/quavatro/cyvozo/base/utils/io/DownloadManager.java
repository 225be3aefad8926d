/*
 * download builds the request, takes the shared client from IKNetworkManager after
 * ensureInitialized, and enqueues the call. A malformed URL is reported at once on the caller's
 * thread. Every other outcome, from a network error to a failed rename, ends in one call to the
 * callback.
 */
package com.quavatro.cyvozo.base.utils.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import tech.fenmeria.network.IKNetworkManager;

/**
 * Downloads a URL into a file over the app's OkHttp client. The body goes to a ".part" file beside
 * the target, renamed to it once complete, so a broken download never stands as the file. The
 * callback is called on OkHttp's thread.
 */
public final class DownloadManager {
    public interface DownloadFileCallBack {
        void onFailure(String error);

        void onSuccess(String path);
    }

    private DownloadManager() {
    }

    public static void download(String url, File file, DownloadFileCallBack callBack) {
        Request request;
        try {
            // OkHttp's builder rejects a malformed or non-HTTP URL with IllegalArgumentException,
            // which becomes a failure before any call is made.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            callBack.onFailure("bad url: " + url);
            return;
        }
        IKNetworkManager manager = IKNetworkManager.getInstance();
        manager.ensureInitialized();
        OkHttpClient client = manager.getOkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String.valueOf turns an exception without a message into the text "null" rather
                // than passing null on.
                callBack.onFailure(String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is closed on every way out of this block, whether it succeeds or fails.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        callBack.onFailure("HTTP " + response.code());
                        return;
                    }
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        // The mkdirs result is not checked; if the folder is still missing,
                        // opening the stream below throws and the catch reports it.
                        parent.mkdirs();
                    }
                    // For a target /x/gift.mp4 the bytes go to /x/gift.mp4.part.
                    File part = new File(file.getPath() + ".part");
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    if (!part.renameTo(file)) {
                        // Removes the partial file so it does not stay behind after a failed
                        // rename.
                        part.delete();
                        callBack.onFailure("cannot write " + file);
                        return;
                    }
                    callBack.onSuccess(file.getAbsolutePath());
                } catch (IOException e) {
                    callBack.onFailure(String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
