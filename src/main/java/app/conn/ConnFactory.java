package app.conn;

import app.connstate.ConnStateListener;
import app.event.EventSubscriber;
import app.net.event.ConnectEventListener;

import java.util.List;

/**
 * 连接工厂接口
 */
public interface ConnFactory {

    /**
     * 创建连接
     *
     * @param stateListeners   连接状态侦听器
     * @param messageListeners 消息事件侦听器
     * @param eventListeners   连接事件侦听器
     */
    Connection2 create(List<ConnStateListener> stateListeners, List<EventSubscriber> messageListeners, List<ConnectEventListener> eventListeners);

}
