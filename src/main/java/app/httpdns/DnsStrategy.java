/*
 * Switches between system DNS (strategy 1) and HTTP DNS (strategy 2). For strategy 2 it registers
 * a per-call OkHttp event listener factory with MetricsEventListener. Each listener remembers
 * which IP its call connected to or failed on. When the call then fails with a timeout or connect
 * error, and that IP is the one cached for the host in HttpDnsManager, the cache entry is dropped
 * and pooled connections to that IP are marked so they take no new work. The strategy field is
 * shared state: setStrategy unregisters the old factory before storing the new value, and every
 * handled callback rereads it together with HttpDnsController's enabled flag.
 */
package app.httpdns;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.Deque;
import java.util.List;

import app.http.events.CallEventHooks;
import app.http.events.CallEventListener;

import net.ixredor.MetricsEventListener;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

/**
 * Reached through instance or getInstance; listeners read the strategy of the enclosing instance,
 * so only the instance whose setStrategy was called controls them.
 */
public class DnsStrategy {

    /**
     * Factory currently registered with MetricsEventListener; non-null only while strategy 2 is
     * active, and unregisterListener hands this same reference to removeListener.
     */
    public CallEventListener.Factory connectionListener;

    /**
     * Starts at 0, which is neither valid strategy, so the first setStrategy call unregisters
     * nothing; volatile because listener callbacks on call threads read it while setStrategy
     * writes it.
     */
    public volatile int strategy;

    public static final DnsStrategy instance = new DnsStrategy();

    public static DnsStrategy getInstance() {
        return instance;
    }

    /**
     * Values other than 1 and 2 are rejected and a repeat of the current value returns early, so
     * calling setStrategy(2) twice never registers a second factory; going from 2 to 1 removes the
     * strategy-2 factory and registers nothing.
     */
    public void setStrategy(int strategy) {
        if (!isValidStrategy(strategy)) {
            new StringBuilder().append("no such strategy, your strategy: ").append(strategy);
            return;
        }

        if (this.strategy == strategy) {
            return;
        }

        // 1. 注销之前注册的监听器（如果有的话）
        unregisterListener(this.strategy);

        // 2. 更新策略
        this.strategy = strategy;

        // 3. 注册最新策略的监听器(Dns top host 在 TimeConfig 里)
        registerListener(this.strategy);
    }

    // 1: 系统DNS, 2: HttpDns
    public final boolean isValidStrategy(int strategy) {
        return strategy == 1 || strategy == 2;
    }

    /**
     * 为策略对应的class注册监听器
     *
     * @param strategy 策略
     */
    public final void registerListener(int strategy) {
        // Only strategy 2 has a listener, and any other value does nothing here;
        // connectionListener holds just the latest factory, so each registration for 2 must be
        // preceded by unregisterListener, as setStrategy does.
        switch (strategy) {
            case 2:
                // The factory builds a fresh listener for each Call, so the connectedIp field
                // below belongs to one call and is never shared between calls.
                connectionListener = new CallEventListener.Factory() {
                    @Override
                    public CallEventListener create(Call call) {
                        // connectedIp holds the last IP this call acquired or failed to connect
                        // to; if neither callback fired it stays null, hasCachedIp answers false
                        // for it and nothing is evicted.
                        return new CallEventListener() {

                            // 当前连接的ip
                            public String connectedIp;

                            // --------------------- 处理的回调 --------------------------------
                            @Override
                            public void onConnectionAcquired(Call call, Connection connection) {
                                // The same two guards open every handled callback, so a listener
                                // that outlives a switch to strategy 1 or a setEnabled(false)
                                // records and removes nothing.
                                if (!HttpDnsController.getInstance().isEnabled()) {
                                    return;
                                }
                                if (DnsStrategy.this.strategy != 2) {
                                    return;
                                }

                                // 当前要连接的ip
                                connectedIp = getConnectionIp(connection);
                            }

                            // Overwrites any IP recorded earlier; when OkHttp tries several
                            // routes, the most recent acquire or failure is the IP blamed in
                            // onCallFailed.
                            @Override
                            public void onConnectFailed(Call call,
                                                        InetSocketAddress inetSocketAddress,
                                                        Proxy proxy,
                                                        Protocol protocol,
                                                        IOException throwable) {
                                if (!HttpDnsController.getInstance().isEnabled()) {
                                    return;
                                }

                                if (DnsStrategy.this.strategy != 2) {
                                    return;
                                }

                                // 当前要连接的ip
                                connectedIp = toHostAddress(inetSocketAddress);
                            }

                            // Only SocketTimeoutException and ConnectException lead to cache
                            // removal; any other IOException leaves the cache and the pool alone.
                            @Override
                            public void onCallFailed(Call call, IOException throwable) {
                                if (!HttpDnsController.getInstance().isEnabled()) {
                                    return;
                                }
                                if (DnsStrategy.this.strategy != 2) {
                                    return;
                                }

                                // 除了超时和连接失败，其他不处理
                                if (throwable instanceof SocketTimeoutException
                                        || throwable instanceof ConnectException) {
                                    // 当前请求的域名
                                    String hostname = getRequestHost(call);

                                    // Removal and eviction happen only if connectedIp is exactly
                                    // the IP cached for this host in either table; an address that
                                    // came from system DNS is not cached, so a failure on it
                                    // changes nothing. Example: host cached to IP A, connect times
                                    // out on A, the entry is removed and the next lookup falls
                                    // back to the other family or to system DNS.
                                    if (HttpDnsManager.getInstance().hasCachedIp(hostname, connectedIp)) {
                                        // 清理缓存
                                        HttpDnsManager.getInstance().removeCachedIp(hostname, connectedIp);

                                        // 驱除连接
                                        evictConnections(connectedIp);
                                    }
                                }
                            }

                            /**
                             * 马上关闭所有使用指定IP的连接
                             *
                             * @param blockedIp 屏蔽的ip
                             */
                            public final void evictConnections(String blockedIp) {
                                // 1. 获取okhttp连接池对象
                                OkHttpClient client = HttpDnsController.getInstance().getClient();
                                // The client is set by HttpDnsController.init; before that it is
                                // null and nothing is evicted, although the cache entry was
                                // already removed.
                                if (client == null) {
                                    return;
                                }
                                ConnectionPool connectionPool = client.connectionPool();
                                if (connectionPool == null) {
                                    return;
                                }

                                // 2. 暴力手段关闭所有使用此ip的连接
                                try {
                                    // Reads the pool's private connections field by reflection;
                                    // any failure here, such as a missing field, a failed cast or
                                    // refused access, goes to the catch below.
                                    Field f = ConnectionPool.class.getDeclaredField("connections");
                                    f.setAccessible(true);
                                    Deque<RealConnection> connections =
                                            (Deque<RealConnection>) f.get(connectionPool);
                                    // Connections without a route or with a different route IP are
                                    // skipped, so only connections to the blocked IP are touched.
                                    for (RealConnection connection : connections) {
                                        if (connection == null) {
                                            continue;
                                        }
                                        String connectionIp = getConnectionIp(connection);
                                        if (connectionIp == null || !connectionIp.equals(blockedIp)) {
                                            continue;
                                        }
                                        // Setting noNewStreams makes OkHttp stop placing new
                                        // exchanges on that connection, so later calls open a
                                        // fresh connection instead of reusing one to the blocked
                                        // IP.
                                        Field noNewStreams = RealConnection.class.getDeclaredField("noNewStreams");
                                        noNewStreams.setAccessible(true);
                                        noNewStreams.set(connection, true);
                                    }
                                } catch (Throwable ex) {
                                    // If reflection fails at any point, every idle connection in
                                    // the pool is evicted instead, which drops connections to all
                                    // hosts; connections marked before the failure stay marked.
                                    connectionPool.evictAll();
                                    ex.printStackTrace();
                                }
                            }

                            /**
                             * 获取连接的ip
                             *
                             * @param connection Connection对象
                             * @return Connection对象对应的ip，如果获取失败，会返回null
                             */
                            public final String getConnectionIp(Connection connection) {
                                // Uses the route's resolved socket address, so the result is the
                                // numeric IP the connection uses rather than the hostname; null
                                // when the route or its address is missing.
                                String ip = null;
                                if (connection.route() != null) {
                                    InetSocketAddress address = connection.route().socketAddress();
                                    ip = toHostAddress(address);
                                }
                                return ip;
                            }

                            /**
                             * 获取请求的域名
                             *
                             * @param call Call对象
                             * @return 从call获取请求的域名，获取失败返回null
                             */
                            public final String getRequestHost(Call call) {
                                // Any null link among call, request and URL yields null, which
                                // hasCachedIp treats as empty and answers false.
                                if (call == null
                                        || call.request() == null
                                        || call.request().url() == null) {
                                    return null;
                                }
                                return call.request().url().host();
                            }

                            /**
                             * 把一个地址和端口形式转为地址的形式
                             *
                             * @param inetSocketAddress InetSocketAddress对象
                             * @return ip地址字符串 | 获取失败返回null
                             */
                            public final String toHostAddress(InetSocketAddress inetSocketAddress) {
                                // An unresolved InetSocketAddress has a null getAddress(), so it
                                // yields null rather than a hostname string.
                                if (inetSocketAddress != null && inetSocketAddress.getAddress() != null) {
                                    return inetSocketAddress.getAddress().getHostAddress();
                                }
                                return null;
                            }

                            // -----------------------忽略回调-------------------------
                            @Override
                            public void onCallStart(Call call) {
                                // The callbacks from here down do no HTTP DNS work; each passes
                                // its event to CallEventHooks with this listener as the first
                                // argument.
                                CallEventHooks.onCallStart(this, call);
                            }

                            @Override
                            public void onDnsStart(Call call, String domainName) {
                                CallEventHooks.onDnsStart(this, call, domainName);
                            }

                            @Override
                            public void onDnsEnd(Call call, String domainName, List inetAddressList) {
                                CallEventHooks.onDnsEnd(this, call, domainName, inetAddressList);
                            }

                            @Override
                            public void onConnectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                                CallEventHooks.onConnectStart(this, call, inetSocketAddress, proxy);
                            }

                            @Override
                            public void onConnectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                                CallEventHooks.onConnectEnd(this, call, inetSocketAddress, proxy, protocol);
                            }

                            @Override
                            public void onSecureConnectStart(Call call) {
                                CallEventHooks.onSecureConnectStart(this, call);
                            }

                            @Override
                            public void onSecureConnectEnd(Call call, Handshake handshake) {
                                CallEventHooks.onSecureConnectEnd(this, call, handshake);
                            }

                            @Override
                            public void onConnectionReleased(Call call, Connection connection) {
                                CallEventHooks.onConnectionReleased(this, call, connection);
                            }

                            @Override
                            public void onRequestHeadersStart(Call call) {
                                CallEventHooks.onRequestHeadersStart(this, call);
                            }

                            @Override
                            public void onRequestHeadersEnd(Call call, Request request) {
                                CallEventHooks.onRequestHeadersEnd(this, call, request);
                            }

                            @Override
                            public void onRequestBodyStart(Call call) {
                                CallEventHooks.onRequestBodyStart(this, call);
                            }

                            @Override
                            public void onRequestBodyEnd(Call call, long byteCount) {
                                CallEventHooks.onRequestBodyEnd(this, call, byteCount);
                            }

                            @Override
                            public void onResponseHeadersStart(Call call) {
                                CallEventHooks.onResponseHeadersStart(this, call);
                            }

                            @Override
                            public void onResponseHeadersEnd(Call call, Response response) {
                                CallEventHooks.onResponseHeadersEnd(this, call, response);
                            }

                            @Override
                            public void onResponseBodyStart(Call call) {
                                CallEventHooks.onResponseBodyStart(this, call);
                            }

                            @Override
                            public void onResponseBodyEnd(Call call, long byteCount) {
                                CallEventHooks.onResponseBodyEnd(this, call, byteCount);
                            }

                            @Override
                            public void onCallEnd(Call call) {
                                CallEventHooks.onCallEnd(this, call);
                            }

                            // onCacheHit neither records anything nor forwards to CallEventHooks.
                            @Override
                            public void onCacheHit(Call call, String cachedResponse) {
                            }

                        };
                    }
                };

                // Registration is what makes calls receive this factory's listeners; until then
                // none are created.
                MetricsEventListener.addListener(connectionListener);
                break;

            default:
                // Nothing
                break;
        }
    }

    /**
     * 为策略对应的class注销监听器
     *
     * @param strategy 策略
     */
    public final void unregisterListener(int strategy) {
        // Only strategy 2 has anything to remove; the field is cleared so a later registerListener
        // starts from null.
        switch (strategy) {
            case 2:
                MetricsEventListener.removeListener(connectionListener);
                connectionListener = null;
                break;
            default:
                // Nothing
                break;
        }
    }
}
