package app.pipeline;

import app.channel2.BaseChannel;

/**
 * One stage in a ChannelPipeline2 chain; each stage's output is the next stage's input, and
 * returning null stops the chain.
 */
public interface PipelineHandler<I, O> {
    /**
     * 对上一个处理器的输出结果进行处理
     *
     * @param channel 当前消息管道
     * @param input   上一个处理器的处理结果
     * @return 将输入的结果处理后输出
     * @throws Exception handle exception
     */
    O process(BaseChannel<?> channel, I input) throws Exception;
}
