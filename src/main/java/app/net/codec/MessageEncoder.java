/*
 * Pipeline stage that runs each packet through one PacketProcessor shared by all calls on this
 * encoder, and reports an UnzipFailedEvent with the channel type, IP and port before rethrowing
 * any failure.
 */
package app.net.codec;

import app.channel2.BaseChannel;
import app.event.failure.UnzipFailedEvent;
import app.net.address.HostAddress;
import app.pipeline.PipelineHandler;
import conn.codec.ConnPacket;
import packet.PacketProcessor;

/**
 * 传输协议的编码器
 */
public class MessageEncoder implements PipelineHandler<ConnPacket, ConnPacket> {

    public final PacketProcessor encoder = new PacketProcessor();

    @Override
    public ConnPacket process(BaseChannel<?> channel, ConnPacket packet) throws Exception {
        try {
            return encoder.process(packet);
        } catch (Exception e) {
            // record unzip failure
            HostAddress address = channel.getAddress();
            // The event is raised first and then the same exception is rethrown, so callers still
            // see the failure.
            channel.notifyEvent(new UnzipFailedEvent(e, packet, channel.getType(), address.ip, String.valueOf(address.port)));
            throw e;
        }
    }
}
