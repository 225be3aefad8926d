/*
 * Tears down a Netty channel. It first strips each handler that is a ChannelCallback out of the
 * pipeline, then asks for a disconnect and a close, and logs each result through Log2 when its
 * future completes. describeFailure turns a finished future into a short reason text.
 */
package app.channel;

import channel.ChannelCallback;

import app.util.Log2;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.util.concurrent.Future;

public class ChannelCleanup {

    public static void removeInterceptHandlers(ChannelPipeline pipeline) {
        // A null pipeline is ignored, so callers may pass a pipeline they have not checked.
        if (pipeline == null) return;
        for (String handlerName : pipeline.names()) {
            // Only handlers that are ChannelCallback instances are removed; every other handler
            // stays in place.
            if (pipeline.get(handlerName) instanceof ChannelCallback) {
                pipeline.remove(handlerName);
            }
        }
    }

    public static void closeChannel(Channel channel, String tag) {
        // Removing the callback handlers first means they are no longer in the pipeline when the
        // disconnect and close events pass through it.
        removeInterceptHandlers(channel.pipeline());
        // Disconnect and close each have their own try block, so a throw from disconnect still
        // lets close run.
        try {
            channel.disconnect().addListener(f -> logDisconnectFinished(tag, f));
        } catch (Exception e) {
            e.printStackTrace();
            Log2.error(tag, "disconnect channel", e);
        }
        try {
            channel.close().addListener(f -> logCloseFinished(tag, f));
        } catch (Exception e) {
            e.printStackTrace();
            Log2.error(tag, "close channel", e);
        }
    }

    /**
     * Meant for a finished future. Success gives a fixed marker text, cancellation is checked
     * before the cause, and a missing cause gives "unknown fail".
     */
    public static String describeFailure(Future<?> future) {
        if (future.isSuccess()) return "success, impossible";
        if (future.isCancelled()) return "cancelled";
        Throwable cause = future.cause();
        return cause != null ? cause.getMessage() : "unknown fail";
    }

    public static void logDisconnectFinished(String tag, Future f) throws Exception {
        Log2.debug(tag, "disconnect future finish: " + f.isSuccess());
    }

    public static void logCloseFinished(String tag, Future f) throws Exception {
        Log2.debug(tag, "close future finish: " + f.isSuccess());
    }
}
