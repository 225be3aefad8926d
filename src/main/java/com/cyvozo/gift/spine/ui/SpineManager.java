/*
 * Turns a Flutter asset or a remote zip URL into a local directory, builds head entities from it
 * and queues them on a SpinePlayer. For a URL, downloadFile either reuses the cached directory,
 * unzips an existing zip, or downloads and then unzips. startPlay then scans for bundle
 * directories, and loadAndPlay zips three async loads and passes the result to the player.
 * Failures go through notifyEnd, which later reports "err" plus the code through the player's
 * completion path. Every Rx subscription is collected in subscriptions, and release() cancels
 * them, so release() must be the last call.
 */
package com.cyvozo.gift.spine.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quavatro.cyvozo.base.utils.io.DownloadManager;

import io.flutter.view.FlutterMain;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rx.Observable;
import rx.Subscription;

import org.cocos2dx.iklib.SpineHeadEntity;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import app.scheduling.AppSchedulers;

import app.image2.HashUtils;
import app.image2.SpineHeadLoader;
import app.image2.ZipUtils;

public class SpineManager {

  public SpinePlayer player;
  public Context context;
  public final CompositeSubscription subscriptions = new CompositeSubscription();

  public SpineManager(
      Context context,
      TextureRegistry.SurfaceTextureEntry textureEntry,
      Action1<String> playCallback) {
    this.context = context;
    player = new SpinePlayer(context, textureEntry);
    player.setPlayCallback(playCallback);
  }

  /**
   * Failures reuse the normal completion path, so the play callback receives "err1" and the player
   * moves on to its next queued request.
   */
  private void onLoadError(int code) {
    if (player != null) {
      player.onPlayComplete("err" + code);
    }
  }

  /**
   * Only the direct children of path are scanned. Each matching bundle directory queues its own
   * play, so two matches produce two plays. notifyEnd(1) is sent only when nothing matched.
   */
  private void startPlay(String spineIds, String spineOccasions, String path) {
    new StringBuilder().append("JAVA start play. url=").append(path);
    boolean played = false;
    if (TextUtils.isEmpty(path)) {
      notifyEnd(1);
      return;
    }
    File dir = new File(path);
    if (dir.exists() && dir.isDirectory()) {
      File[] files = dir.listFiles();
      for (File f : files) {
        // More than two entries means at least three: a "gift.bundle" directory holding 3 files
        // qualifies, one holding 2 does not.
        if (f.isDirectory() && f.getName().endsWith("bundle") && f.list().length > 2) {
          loadAndPlay(f.getPath(), spineIds, spineOccasions);
          played = true;
        }
      }
    }
    new StringBuilder().append("JAVA start play res. ").append(played);
    if (!played) {
      notifyEnd(1);
    }
  }

  private void playHeads(String path, List<SpineHeadEntity> heads) {
    player.playAnimation(path, heads);
  }

  public static void invokeCallback(Action1<String> callBack, String path) {
    if (callBack != null) {
      callBack.call(path);
    }
  }

  /**
   * Posting to the main looper means the error reaches the player on the main thread even when
   * notifyEnd is called from the io scheduler. The 1000 ms delay pushes the report one second
   * later.
   */
  public final void notifyEnd(int code) {
    new StringBuilder().append("notifyEnd code:").append(code);
    new Handler(Looper.getMainLooper())
        .postDelayed(
            () -> onLoadError(code),
            1000);
  }

  public void stop() {
    player.stopAll();
  }

  /**
   * 设置播放，播放本地的动画资源.
   */
  public void playAsset(String assetPath, String spineIds, String spineOccasions) {
    if (context == null) {
      return;
    }

    // The copy is made only when the target directory is missing. An existing directory is reused
    // as it is, with no check of its contents.
    String lookupKey = FlutterMain.getLookupKeyForAsset(assetPath);
    String path = context.getFilesDir().getAbsolutePath() + File.separator + lookupKey;
    File dir = new File(path);
    if (!dir.exists()) {
      copyAssetDir(context, lookupKey);
    }
    loadAndPlay(path, spineIds, spineOccasions);
  }

  public void loadAndPlay(String path, String spineIds, String spineOccasions) {
    // Loads resources and parses the ids and occasions, then combines the three into head
    // entities. Delivery happens on the main thread, and the subscription is kept so it is tracked
    // with the others.
    Subscription s = Observable.zip(
        SpineHeadLoader.loadModelAsync(path),
        SpineHeadLoader.loadHeadBitmapAsync(spineIds),
        SpineHeadLoader.loadHeadBitmapAsync(spineOccasions),
        SpineHeadLoader::buildHeadEntities)
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext(heads -> {
          playHeads(path, heads);
        })
        .doOnError(e -> notifyEnd(1))
        .subscribe(new DefaultSubscriber<>("Spine load res"));
    subscriptions.add(s);
  }

  /**
   * startPlay receives the directory path that downloadFile produces, whether it came from the
   * cache or from a fresh unzip.
   */
  public void playUrl(String url, String spineIds, String spineOccasions) {
    downloadFile(url, path -> startPlay(spineIds, spineOccasions, path));
  }

  public final void unzipAsync(
      File zip, File dir, Action1<String> callBack) {
    // Unzipping runs on the io scheduler, and the callback goes to the main thread. After 5000 ms
    // the chain times out: the callback is never invoked, and the play ends with "err1".
    Subscription s = Observable.just("")
        .observeOn(AppSchedulers.getIoScheduler())
        .map(title -> {
          return unzipResource(
              zip, dir, title);
        })
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext(path -> {
          invokeCallback(callBack, path);
        })
        .timeout(5000, TimeUnit.MILLISECONDS)
        .doOnError(e -> notifyEnd(1))
        .subscribe(new DefaultSubscriber<>("Spine unzip"));
    subscriptions.add(s);
  }

  /**
   * Pending subscriptions are unsubscribed and the player is released. Subscriptions added later
   * are unsubscribed at once, and getSpineDir returns "" once context is null.
   */
  public void release() {
    subscriptions.unsubscribe();
    player.release();
    context = null;
  }

  /**
   * Once release() has nulled context this returns "", and the download paths built from it become
   * relative.
   */
  public final String getSpineDir() {
    if (context == null) {
      return "";
    }
    return new File(context.getFilesDir(), "spine").getAbsolutePath();
  }

  /**
   * The last "/" segment is taken, so "a/b/gift.zip" gives "gift.zip". "/" splits to an empty
   * array, which makes the index -1, so the url itself is returned.
   */
  public final String getFileName(String url) {
    if (TextUtils.isEmpty(url)) {
      return "";
    }
    String[] items = url.split("/");
    int index = items.length - 1;
    if (index >= 0) {
      return items[index];
    }

    return url;
  }

  /**
   * The cache directory for a URL is named by HashUtils.md5String of that URL.
   */
  public final String getHashName(String url) {
    if (TextUtils.isEmpty(url)) {
      return "";
    }
    return HashUtils.md5String(url);
  }

  /**
   * Three cases are handled. A non-empty directory whose first listed name does not end in ".zip"
   * counts as already extracted. Otherwise a non-empty zip already on disk is unzipped. Otherwise
   * the file is downloaded on the io scheduler.
   */
  public final void downloadFile(String url, Action1<String> callBack) {
    File dir = new File(getSpineDir(), getHashName(url));
    File zip = new File(dir, getFileName(url));
    new StringBuilder().append("JAVA downLoadFile. zip:").append(zip.getAbsolutePath()).append(" dir:")
        .append(dir.getAbsolutePath());
    if (dir.exists() && dir.list() != null && dir.list().length > 0
        && dir.list()[0].endsWith(".zip") == false) {
      // In this branch the callback runs at once on the caller's thread, while the unzip path
      // delivers it on the main thread.
      callBack.call(dir.getAbsolutePath());
    } else {
      if (zip.exists() && zip.length() > 0) {
        unzipAsync(zip, dir, callBack);
        return;
      }
      Subscription s = Observable.just(dir)
          .observeOn(AppSchedulers.getIoScheduler())
          .doOnNext(file -> {
            downloadZip(dir, url, zip, callBack, file);
          })
          .doOnError(e -> notifyEnd(1))
          .subscribe(new DefaultSubscriber<>("Spine download"));
      subscriptions.add(s);
    }
  }

  /**
   * Unzips {@code zip} into {@code targetDir} and returns the directory path.
   */
  public static String unzipResource(File zip, File targetDir, String title) {
    new StringBuilder().append("Java unzipResource file ").append(zip.exists()).append(" ")
        .append(zip.getAbsolutePath());
    if (zip.exists()) {
      try {
        // Every entry is checked before anything is written, so one entry that resolves outside
        // the target, such as "../x", means nothing is extracted at all.
        if (entriesStayInside(zip, targetDir)) {
          ZipUtils.unzip(zip.getAbsolutePath(), targetDir.getAbsolutePath());
        } else {
          new StringBuilder().append("Java unzipResource entry outside target dir: ")
              .append(zip.getAbsolutePath());
        }
      } catch (IOException e) {
        new StringBuilder().append("Java unzipResource error: ").append(e.getMessage());
      }
    }
    return targetDir.getAbsolutePath();
  }

  /**
   * The check compares canonical paths. The trailing separator in basePrefix stops "/files/spine2"
   * from passing as inside "/files/spine". An entry that resolves to the base directory itself is
   * allowed.
   */
  private static boolean entriesStayInside(File zip, File targetDir) throws IOException {
    String base = targetDir.getCanonicalPath();
    String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
    try (ZipFile zipFile = new ZipFile(zip)) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        String target = new File(targetDir, entries.nextElement().getName()).getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(basePrefix)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Both outcomes go on to unzipAsync. After a failed download, unzipResource returns dir with
   * nothing extracted, and the play ends through err1.
   */
  private void downloadZip(
      File dir, String url, File zip, Action1<String> callBack, File file) {
    if (!dir.exists()) {
      dir.mkdirs();
    }
    DownloadManager.download(
        url,
        zip,
        new DownloadManager.DownloadFileCallBack() {
          @Override
          public void onFailure(String error) {
            new StringBuilder().append("Java download zip onFailure.. error: ").append(error);
            unzipAsync(zip, dir, callBack);
          }

          @Override
          public void onSuccess(String filePath) {
            unzipAsync(zip, dir, callBack);
          }
        });
  }

  /**
   * 打包的资源放在私有路径.
   */
  public final void copyAssetDir(Context context, String assetDir) {
    try {
      String[] files;
      files = context.getAssets().list(assetDir);
      if (files != null) {
        for (String file : files) {
          // Each name listed directly under assetDir is opened as a single file and copied into
          // filesDir/assetDir.
          File saveDir = new File(context.getFilesDir(), assetDir);
          copyAsset(context, saveDir, assetDir, file);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public final void copyAsset(Context context, File saveDir, String assetDir, String file) {
    OutputStream out = null;
    InputStream in = null;
    try {
      saveDir.mkdirs();
      in = context.getAssets().open(assetDir + File.separator + file);
      File outFile = new File(saveDir, file);
      out = new FileOutputStream(outFile);
      // Data is copied in 1024-byte chunks until read returns 0 or -1.
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
      out.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (out != null) {
          out.close();
        }
        if (in != null) {
          in.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
