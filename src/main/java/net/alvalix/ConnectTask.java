/*
 * Runnable that carries one address's connect arguments onto a pool thread and hands them to
 * ParallelConnectStrategy.runConnect. All tasks from one connect call share the same cancelled
 * flag and remaining counter. The strategy uses them to let the first successful address win and
 * to detect when every address has reported.
 */
package net.alvalix;

import app.channel3.ChannelFactory;
import app.conn.Connection2;
import app.config.ClientConfig;
import app.net.address.HostAddress;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import unsigned.UInt64;

/**
 * 在线程池中连接单个地址的任务
 */
public final class ConnectTask implements Runnable {

    public final ParallelConnectStrategy strategy;
    public final ChannelFactory factory;
    public final ClientConfig params;
    public final HostAddress address;
    public final UInt64 options;
    public final Connection2 session;
    /**
     * These two are per-type attempt state created by connect, not the strategy-wide cancel flag.
     */
    public final AtomicBoolean cancelled;
    public final AtomicInteger remaining;
    public final String channelType;


    public ConnectTask(ParallelConnectStrategy strategy, ChannelFactory factory, ClientConfig params, HostAddress address, UInt64 options,
                Connection2 session, AtomicBoolean cancelled, AtomicInteger remaining, String channelType) {
        this.strategy = strategy;
        this.factory = factory;
        this.params = params;
        this.address = address;
        this.options = options;
        this.session = session;
        this.cancelled = cancelled;
        this.remaining = remaining;
        this.channelType = channelType;
    }
    @Override
    public final void run() {
        ParallelConnectStrategy.runConnect(strategy, factory, params, address, options, session, cancelled, remaining, channelType);
    }
}
