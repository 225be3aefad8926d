/*
 * Handle returned by asynchronous sends; NONE is one shared instance returned when nothing was
 * sent, and the volatile cancelled flag is visible across threads.
 */
package dispatch;

/**
 * 异步发送时返回的句柄。
 */
public abstract class Cancelable {

    /**
     * 空实现的Cancelable。
     */
    public static final Cancelable NONE = new Cancelable() {
    };

    /**
     * 是否已被取消。
     */
    public volatile boolean cancelled = false;

    /**
     * 创建一个Cancelable。
     *
     * @param action 取消相关的代码块。
     * @return 新的Cancelable实例。
     */
    public static Cancelable create(final Runnable action) {
        Cancelable cancelable = new Cancelable() {
        };

        return cancelable;
    }
}
