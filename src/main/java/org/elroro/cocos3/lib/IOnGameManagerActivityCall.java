/*
 * Callback that CocosViewConfig hands to GameManager, asking the host to finish.
 */
package org.elroro.cocos3.lib;

public interface IOnGameManagerActivityCall{
    void finish();
}
