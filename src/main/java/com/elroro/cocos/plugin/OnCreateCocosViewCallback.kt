/*
 * Declares a single no-argument onReady callback for callers to implement.
 */
package com.elroro.cocos.plugin

interface OnCreateCocosViewCallback {
    fun onReady()
}
