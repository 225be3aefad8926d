/*
 * Receives connection packets as an EventSubscriber and hands each one to an executor obtained
 * lazily from AppEnv's config. On that thread it passes the body JSON to CoreUtils.parseBusBuf,
 * with dispatch as the callback. dispatch calls every registered MessageListener in registration
 * order. Listeners sit in a copy-on-write list, so adding or removing one during a dispatch leaves
 * the running loop unaffected.
 */
package app.zendaro;

import app.config.AppEnv;
import app.event.EventSubscriber;
import app.util.CoreUtils;
import conn.codec.ConnPacket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * 总线push消息分发器:
 *
 * <p>在线程池中解析收到的消息封包, 并依次分发给MessageListener
 */
public class MessageDispatcher implements EventSubscriber {

    public final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    public ExecutorService executor;

    public final void dispatch(JSONObject msg) {
        for (MessageListener listener : listeners) {
            listener.onMessage(msg);
        }
    }

    public final ExecutorService getExecutor() {
        // The executor is read from AppEnv only on first use, so AppEnv must be configured before
        // the first packet arrives.
        if (executor == null) {
            executor = AppEnv.getConfig().getExecutor();
        }
        return executor;
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessageListener listener) {
        // The loop runs over a snapshot, so a listener registered more than once is removed once
        // per registration, and removing during iteration is allowed.
        for (MessageListener ml : listeners) {
            if (ml == listener) {
                listeners.remove(ml);
            }
        }
    }

    @Override
    public void onEvent(ConnPacket packet) {
        // Parsing and all listener calls run on the executor, off the thread that delivered the
        // packet.
        getExecutor().submit(() -> {
            handleMessage(packet);
        });
    }

    private void handleMessage(ConnPacket msg) {
        processMessage(msg);
    }

    public final void processMessage(ConnPacket msg) {
        //通知监听从总线收到的消息封包
        CoreUtils.parseBusBuf(msg.getBodyJson(), this::dispatch);
    }

}
