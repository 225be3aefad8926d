/*
 * A Netty outbound handler that rewrites the JSON header of each outgoing ProtocolPacket before
 * passing the write on. It adds "max-id", the largest id in the MsgIdCache, when the cache has
 * any. It then adds "xid", taken from a counter shared by all instances. Each step parses the
 * current header, or starts from an empty object, puts its key and writes the header back, so the
 * xid step keeps the max-id just added. Other message types pass through untouched, and a failed
 * step is only logged.
 */
package app.tcpping3;

import android.text.TextUtils;

import app.util.Log2;

import com.quavatro.cyvozo.base.utils.common.func.Optional;

import app.pipeline.MsgIdAware;

import inke.protocol.ProtocolPacket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 重复消息处理。
 *
 * <ul>
 *   <li>header 中添加当前收到的最大消息id，即 max-id
 *   <li>header 中添加消息id，即 xid
 * </ul>
 */
public class IdInjectingOutboundHandler extends ChannelOutboundHandlerAdapter
    implements MsgIdAware {

    public final MsgIdCache cache;

    /**
     * The counter is static, so every handler in the process draws from one sequence. It starts at
     * 0, so the first packet gets xid 1.
     */
    public static AtomicInteger xidCounter = new AtomicInteger(0);

    public IdInjectingOutboundHandler(MsgIdCache cache) {
        this.cache = cache;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
        throws Exception {
        if (msg instanceof ProtocolPacket) {
            ProtocolPacket p = (ProtocolPacket) msg;
            // max-id goes in first and xid second. Each step re-parses headerInJson, so the order
            // does not lose either key.
            this.injectIds(p);
            putXid(p);
        }
        // The write is forwarded even when adding a header field failed.
        super.write(ctx, msg, promise);
    }

    public void injectIds(ProtocolPacket m) {
        Optional<Long> maxId = cache.peekMax();
        // With an empty cache, the header gets no "max-id" key at all.
        maxId.ifPresent(max -> IdInjectingOutboundHandler.putMaxId(m, max));
    }

    public static void putMaxId(ProtocolPacket msg, Long maxId) {
        try {
            String header = msg.headerInJson;
            JSONObject obj;
            if (TextUtils.isEmpty(header)) {
                obj = new JSONObject();
            } else {
                obj = new JSONObject(header);
            }
            // This replaces any "max-id" the header already carried.
            obj.put("max-id", maxId);
            msg.headerInJson = obj.toString();
        } catch (Exception e) {
            Log2.error("TcpPingUniqueOutboundHandler", "添加max-id发生异常", e);
        }
    }

    public void putXid(ProtocolPacket msg) {
        try {
            String header = msg.headerInJson;
            JSONObject obj;
            if (TextUtils.isEmpty(header)) {
                obj = new JSONObject();
            } else {
                obj = new JSONObject(header);
            }
            int xid = xidCounter.incrementAndGet();
            // After Integer.MAX_VALUE, incrementAndGet wraps to Integer.MIN_VALUE. The counter is
            // then reset to 0 and incremented, so the next xid is 1 and xids stay positive.
            if (xid < 0) {
                xidCounter.getAndSet(0);
                xid = xidCounter.incrementAndGet();
            }
            obj.put("xid", xid);
            // The header is parsed before the counter is touched, so a header that fails to parse
            // does not use up an xid and is left unchanged.
            msg.headerInJson = obj.toString();
        } catch (Exception e) {
            Log2.error("TcpPingUniqueOutboundHandler", "添加xid发生异常", e);
        }
    }

}
