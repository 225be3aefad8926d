/*
 * A Netty inbound handler that drops any packet whose JSON header carries a "msg-id" the
 * MsgIdCache has already recorded, and passes every other packet on. The id is read from the
 * header, and markSeen both checks and records it, so the first copy passes and later copies are
 * only logged. A packet with no header, no "msg-id" key or an unparsable header is never treated
 * as a duplicate and is passed on.
 */
package app.tcpping3;

import android.text.TextUtils;

import app.util.Log2;

import com.quavatro.cyvozo.base.utils.common.func.Optional;

import app.pipeline.MsgIdAware;

import inke.protocol.ProtocolPacket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.json.JSONObject;

/**
 * 收到重复的消息处理。
 *
 * <ul>
 *   <li>根据 header 中的 msg-id 判断消息是否重复，重复的消息不再向后传递
 * </ul>
 */
public class DuplicateMsgHandler extends SimpleChannelInboundHandler<ProtocolPacket> implements
    MsgIdAware {

    /**
     * The cache holds the ids seen so far. When the same instance is given to
     * IdInjectingOutboundHandler, its largest id is what goes out as "max-id".
     */
    public final MsgIdCache cache;

    public DuplicateMsgHandler(MsgIdCache cache) {
        this.cache = cache;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, ProtocolPacket msg) {
        // A duplicate is not forwarded with fireChannelRead, so no later inbound handler sees it.
        if (isDuplicate(msg)) {
            Log2.info("TcpPingUniqueInboundHandler", "收到重复的消息，msg: " + msg);
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    public Optional<Long> extractMsgId(ProtocolPacket msg) {
        try {
            String header = msg.headerInJson;
            if (TextUtils.isEmpty(header)) {
                return Optional.empty();
            }
            JSONObject obj = new JSONObject(header);
            if (!obj.has("msg-id")) {
                return Optional.empty();
            }
            // For example, the header {"msg-id":42} yields 42. A value that getLong cannot convert
            // throws a JSONException, which the catch below turns into an empty result.
            return Optional.of(obj.getLong("msg-id"));
        } catch (Exception e) {
            Log2.error("TcpPingUniqueInboundHandler", "获取 msgId failed", e);
            return Optional.empty();
        }
    }

    public boolean isDuplicate(ProtocolPacket msg) {
        Optional<Long> opt = extractMsgId(msg);
        // Short-circuit: a packet without an id never reaches markSeen, so nothing is recorded for
        // it. With id 42, the first call stores it and returns false, and a repeat returns true.
        return opt.isPresent() && cache.markSeen(opt.get().longValue());
    }
}
