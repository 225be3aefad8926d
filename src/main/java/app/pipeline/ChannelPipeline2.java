/*
 * Runs a value through an ordered chain of handlers, one list for inbound data and one for
 * outbound, each handler getting the channel and the previous handler's result. Handlers are
 * stored with unchecked casts, and a null result or any exception ends the chain with null.
 */
package app.pipeline;

import app.channel2.BaseChannel;
import app.log2.IKLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于责任链模式的消息处理管道
 *
 * @param <I> 输入类型
 * @param <O> 输出类型
 */
@SuppressWarnings({"unchecked", "rawtypes", "UnusedReturnValue"})
public class ChannelPipeline2<I, O> {
    // Handlers run in the order they were added, and null entries are skipped when the chain runs.
    public final List<PipelineHandler<Object, Object>> inboundHandlers = new ArrayList<>();
    public final List<PipelineHandler<Object, Object>> outboundHandlers = new ArrayList<>();

    /**
     * 处理入站数据
     *
     * @param channel 消息管道
     * @param input   待处理的数据
     * @return 处理后的数据
     */
    public O handleInbound(BaseChannel<?> channel, I input) {
        Object value = input;
        try {
            for (PipelineHandler<Object, Object> handler : inboundHandlers) {
                if (handler == null) {
                    continue;
                }
                value = handler.process(channel, value);
                // A null result means the value was dropped: later handlers are not called and the
                // caller gets null.
                if (value == null) {
                    return null;
                }
            }
            // The cast is unchecked, so a mismatch with O surfaces at the caller, not here.
            return (O) value;
        } catch (Exception e) {
            // Errors are logged and turned into null, so callers see a failure the same way as a
            // dropped value.
            IKLog.error("InKeChannelPipeline", "handle inbound data error: " + e);
            return null;
        }
    }

    /**
     * 处理出站数据
     *
     * @param channel 消息管道
     * @param output  待处理的数据
     * @return 处理后的数据
     */
    public I handleOutbound(BaseChannel<?> channel, O output) {
        Object value = output;
        try {
            // Same rules as handleInbound, applied to the outbound list.
            for (PipelineHandler<Object, Object> handler : outboundHandlers) {
                if (handler == null) {
                    continue;
                }
                value = handler.process(channel, value);
                if (value == null) {
                    return null;
                }
            }
            return (I) value;
        } catch (Exception e) {
            IKLog.error("InKeChannelPipeline", "handle outbound data error: " + e);
            return null;
        }
    }

    /**
     * 添加入站处理器
     *
     * @param handler 处理器
     */
    public ChannelPipeline2<I, O> addInboundHandler(PipelineHandler<?, ?> handler) {
        // The handler's type parameters are not checked against its neighbours; a wrong pairing
        // only shows when process runs.
        inboundHandlers.add((PipelineHandler<Object, Object>) handler);
        return this;
    }

    /**
     * 添加出站处理器
     *
     * @param handler 处理器
     */
    public ChannelPipeline2<I, O> addOutboundHandler(PipelineHandler<?, ?> handler) {
        outboundHandlers.add((PipelineHandler<Object, Object>) handler);
        return this;
    }
}
