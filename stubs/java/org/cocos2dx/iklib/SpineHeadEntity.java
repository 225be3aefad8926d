// Stand-in for org.cocos2dx.iklib.SpineHeadEntity of the app maker's custom cocos2d-x Java library
// (not to be had here): a head image to put on a bone of a Spine skeleton.
package org.cocos2dx.iklib;

import android.graphics.Bitmap;

public class SpineHeadEntity {
    public String boneName;
    public String spineName;
    public Bitmap bitmap;
}
