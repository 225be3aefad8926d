// Stand-in for the Shuzilm device-id SDK's cn.shuzilm.core.Listener: the callback that receives an
// id the SDK was asked for.
package cn.shuzilm.core;

public interface Listener {
    void handler(String id);
}
