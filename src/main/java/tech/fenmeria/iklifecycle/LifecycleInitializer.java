/*
 * ContentProvider used only for its onCreate hook, which Android runs before Application.onCreate;
 * it starts AppForegroundTracker with the application context. Every query and change method
 * returns null or 0 and stores nothing.
 */
package tech.fenmeria.iklifecycle;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.lifecycle.AppForegroundTracker;

/**
 * extend ContentProvider, implements initialization of AppForegroundTracker
 *
 * @see AppForegroundTracker
 */
public class LifecycleInitializer extends ContentProvider {
  @Override
  public boolean onCreate() {
    Context context = getContext();
    // A null context stays null and is passed to init as null; otherwise the cast requires
    // getApplicationContext to return an Application.
    final Context appContext = context == null ?
        context : context.getApplicationContext();
    // initialize AppForegroundTracker
    AppForegroundTracker.getInstance().init((Application) appContext);
    // Returning true reports the provider as loaded.
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
