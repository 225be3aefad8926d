/*
 * Session returned by open, holding the Netty connect future, or null when no connect was started.
 */
package connection;

import app.channel2.Channel2;
import io.netty.channel.ChannelFuture;

public class ConnectionHandle implements Channel2.Session {

    public final ChannelFuture future;

    public ConnectionHandle(ChannelFuture future) {
        this.future = future;
    }

}
