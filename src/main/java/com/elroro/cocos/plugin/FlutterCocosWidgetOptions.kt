/*
 * Defaults the factory keeps for any creation param that is left out.
 */
package com.elroro.cocos.plugin

class FlutterCocosWidgetOptions {
    var isLandscape = false
    var translucentBg = false
    var androidLoadingBg = "8A000000"
    var autoImmersive = true
    var gameId = 0
    var tsKey = ""
}
