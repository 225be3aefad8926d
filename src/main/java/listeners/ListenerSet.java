/*
 * Holds message listeners in a CopyOnWriteArraySet and delivers each message to them in turn, on
 * the thread that calls dispatch.
 */
package listeners;

import java.util.concurrent.CopyOnWriteArraySet;

import channel.ChannelMessageListener;

/**
 * 监听器集合，内部使用CopyOnWriteArraySet保存。
 * 上层设置业务监听，调用设置监听管理。
 */
public class ListenerSet<T> {

    public final CopyOnWriteArraySet<ChannelMessageListener<T>> listeners = new CopyOnWriteArraySet<>();

    public void dispatch(T message) {

        // Iteration runs over a snapshot, so listeners added or removed during dispatch take
        // effect from the next message.
        for (ChannelMessageListener<T> listener : this.listeners) {

            // The set can hold one null entry, which is skipped here.
            if (listener == null) {
                continue;
            }

            listener.onMessage(message);
        }
    }

    /**
     * 添加消息监听接口。
     *
     * @param listener 消息监听器。
     */
    public void addListener(ChannelMessageListener<T> listener) {
        this.listeners.add(listener);
    }

    /**
     * 清空消息监听接口。
     */
    public void clearListeners() {
        this.listeners.clear();
    }

    /**
     * 移除消息监听接口。
     *
     * @param listener 消息监听器。
     */
    public void removeListener(ChannelMessageListener<T> listener) {
        this.listeners.remove(listener);
    }
}
