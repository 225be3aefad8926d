/*
 * Contract for opening connection channels for one type or all types, and for querying or
 * cancelling an attempt in progress.
 */
package net.alvalix;

import app.conn.Connection2;

import java.util.Set;

import unsigned.UInt64;

/**
 * 连接/组合策略
 */
public interface ConnectStrategy {

    void cancel();

    boolean isConnecting();

    Set<String> getConnectingTypes();

    void connect(Connection2 conn, UInt64 globalMask, String type);

    void connectAll(Connection2 conn, UInt64 globalMask);
}
