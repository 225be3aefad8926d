/*
 * Declares one accessor for an androidx Lifecycle that observers can watch.
 */
package org.elroro.cocos3.lib;

import androidx.lifecycle.Lifecycle;

/**
 * 生命周期监听器
 */
public interface LifecycleProvider {
    public Lifecycle getLifecycle() ;
}
