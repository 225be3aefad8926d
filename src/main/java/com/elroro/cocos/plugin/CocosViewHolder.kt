/*
 * Keeps at most one CocosView per holder, with the companion built on SingletonHolder handing out
 * the holder through getInstance(context), which is how every controller reaches the same view.
 * generateCocosView builds the view, onGameInit forwards to it, and dispose clears the field so
 * hasCocos turns false and a later generateCocosView builds a fresh one.
 */
package com.elroro.cocos.plugin

import android.app.Activity
import android.content.Context
import com.elroro.cocos.plugin.utils.SingletonHolder
import org.elroro.cocos3.lib.CocosView
import org.elroro.cocos3.lib.IOnGameManagerActivityCall
import org.elroro.cocos3.lib.LifecycleProvider

class CocosViewHolder(context: Context) {
    var cocosView: CocosView? = null

    /** 释放 */
    fun dispose() {
        // A second dispose finds the field already null and does nothing.
        if (cocosView != null) {
            cocosView?.disposeByHandIfOk()
            cocosView = null
        }
    }

    fun generateCocosView(activity: Activity,lifecycleProvider: LifecycleProvider, translucentBg: Boolean,
                          loadingBgColor: String) {
        // Overwrites any existing view, so getCocosView calls this only after finding cocosView
        // null.
        cocosView = CocosView(activity,CocosView.CocosViewConfig(lifecycleProvider, object : IOnGameManagerActivityCall {
            override fun finish() {

            }
        },translucentBg,loadingBgColor))
    }

    fun onGameInit() {
        cocosView?.onGameInit()
    }

    val hasCocos: Boolean
        get() {
            return cocosView != null
        }

    companion object : SingletonHolder<CocosViewHolder, Context>(::CocosViewHolder) {
        const val LOG_TAG = "CocosView"
    }
}
