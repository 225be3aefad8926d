/*
 * Keeps at most one CocosView in a lazily created process-wide singleton. generateCocosView
 * returns the existing view and ignores its arguments until dispose tears the view down and clears
 * it, after which the next call builds a new one. destroyInstance only drops the holder and does
 * not dispose its view.
 */
package org.elroro.cocos3.lib;

import android.app.Activity;

public class CocosViewHolder {
    private static final String TAG = "CocosViewHolder";
    private CocosView cocosView;

    private static CocosViewHolder instance = null;

    public static void destroyInstance(){
        if (instance != null) {
            instance = null;
        }
    }

    public static CocosViewHolder getInstance(){
        if (instance == null) {
            synchronized (CocosViewHolder.class) {
                if (instance == null) {
                    instance = new CocosViewHolder();
                }
            }
        }
        return instance;
    }

    public void dispose(){
        if (cocosView != null) {
            cocosView.disposeByHandIfOk();
            cocosView = null;
        }
    }

   public CocosView generateCocosView(Activity activity, CocosView.CocosViewConfig config){
        if (cocosView == null) {
            cocosView = new CocosView(activity, config);
        }

        return cocosView;
   }

    public void onGameInit(){
        if (cocosView != null) {
            cocosView.onGameInit();
        }
    }
}
