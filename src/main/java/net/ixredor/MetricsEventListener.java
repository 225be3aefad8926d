/*
 * Times the phases of one OkHttp call and turns the time stamps into a RequestTrace of millisecond
 * strings. It also forwards each event to per-call CallEventListener objects built from a shared
 * factory list. The static factory makes one instance per call, so the nanoTime fields belong to
 * that call, while dnsOptimizer and factories are shared by all calls. Start events record
 * System.nanoTime and end events subtract the matching start, so a phase that never ran leaves its
 * fields at 0. On callEnd or callFailed the trace gets total and cost times, feeds an
 * HttpRttReport to SolmeVanMonitor, copies its quality scores and goes to NetworkQualityReporter.
 */
package net.ixredor;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import app.check.PairChecker;
import app.http.events.CallEventListener;
import app.tracker.IKTracker;
import app.tracker.TrackerConfig;
import network.NetworkQualityReporter;
import network.RequestTrace;
import network.rtt.HttpRttReport;
import network.rtt.SolmeVanReport;
import proxycheck.ExidBuilder;
import proxycheck.ProxyDetector;
import solmevan.SolmeVanMonitor;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Instances come from factory, which supplies the call id, creation time and listener list; the
 * constructor alone does not fill in the listeners.
 */
public class MetricsEventListener extends EventListener {
    /**
     * OkHttp calls create once for each new Call when this factory is set as the client's event
     * listener factory, so each call gets its own instance and fields.
     */
    public static final Factory factory = new Factory() {
        // Ids start at 1, and getAndIncrement gives distinct ids even when calls are created on
        // several threads at once.
        public final AtomicLong nextCallId = new AtomicLong(1L);

        @Override
        public EventListener create(Call call) {
            // The reporter is started from every call creation, not once at setup.
            NetworkQualityReporter.getInstance().start();
            long callId = this.nextCallId.getAndIncrement();
            ArrayList<CallEventListener> listeners = new ArrayList<CallEventListener>();
            // The iterator walks a snapshot of the CopyOnWriteArrayList. Factories added or
            // removed while this loop runs do not affect this call, and its listener set stays
            // fixed after creation.
            Iterator<CallEventListener.Factory> iterator = MetricsEventListener.getListeners().iterator();
            // The loop ends only through the return once the snapshot is exhausted. Null factories
            // and factories that return null are skipped, so the list holds no nulls.
            while (true) {
                CallEventListener callEventListener = null;
                if (!iterator.hasNext()) {
                    // createdNanos is taken here, before callStart, so it is the earliest stamp of
                    // the call.
                    return new MetricsEventListener(callId, call.request().url(), System.nanoTime(), listeners);
                }
                CallEventListener.Factory listenerFactory = iterator.next();
                if (listenerFactory != null) {
                    callEventListener = listenerFactory.create(call);
                }
                if (callEventListener != null) {
                    listeners.add(callEventListener);
                }
            }
        }
    };

    /**
     * Shared by all calls; while it is null, connectionAcquired writes dnsOptimize as "-1".
     */
    public static PairChecker dnsOptimizer;
    /**
     * Registry read by factory.create; copy-on-write lets add and remove run while other threads
     * iterate it.
     */
    public static CopyOnWriteArrayList<CallEventListener.Factory> factories = new CopyOnWriteArrayList<CallEventListener.Factory>();
    /**
     * Written by both requestBodyStart and responseBodyStart, so after a response body it holds
     * the response body start.
     */
    public long bodyStartNanos;
    public long callEndNanos;
    public long callFailedNanos;
    public long callStartNanos;
    public final long callId;
    /**
     * Set by connectStart and never cleared. True means this call opened a new connection, which
     * changes where cost is measured from and lets requestHeadersStart set block.
     */
    public boolean connectStarted;
    public long connectEndNanos;
    public long connectFailedNanos;
    public long connectStartNanos;
    public long createdNanos;
    /**
     * A nonzero value here, in dnsStartNanos or in connectStartNanos shows the call reached the
     * network, which callEnd and callFailed require before sending the trace to the reporter.
     */
    public long connectionAcquiredNanos;
    public long connectionReleasedNanos;
    public long dnsStartNanos;
    public long dnsEndNanos;
    /**
     * Per-call trace whose String fields are filled in by the event methods and handed whole to
     * NetworkQualityReporter at the end.
     */
    public RequestTrace log;
    public ArrayList<CallEventListener> listeners;
    public long requestBodyEndNanos;
    public long requestHeadersEndNanos;
    public long requestHeadersStartNanos;
    public long responseBodyEndNanos;
    public long responseHeadersEndNanos;
    public long responseHeadersStartNanos;
    public android.net.Uri url;
    public long secureConnectStartNanos;
    public long secureConnectEndNanos;

    /**
     * log must exist before initLog, which writes into it. The url is reparsed from the HttpUrl
     * string so Uri accessors can supply host, path and the xid query parameter.
     */
    public MetricsEventListener(long callId, HttpUrl url, long createdNanos, ArrayList<CallEventListener> listeners) {
        this.callId = callId;
        this.createdNanos = createdNanos;
        this.log = new RequestTrace();
        this.url = Uri.parse(url.toString());
        this.listeners = listeners;
        initLog();
    }

    /**
     * Maps the exception type to a numeric code and stores it as a string in log.respCode,
     * replacing any HTTP status already there. ConnectException, PortUnreachableException,
     * NoRouteToHostException and BindException are subclasses of SocketException, so they are
     * tested before it; moving the SocketException branch up would map them all to 1002.
     */
    public final void recordException(IOException exception) {
        if (exception instanceof java.net.ConnectException) {
            this.log.respCode = String.valueOf(1010);
        } else if (exception instanceof java.net.SocketTimeoutException) {
            this.log.respCode = String.valueOf(1003);
        } else if (exception instanceof java.net.UnknownHostException) {
            this.log.respCode = String.valueOf(1004);
        } else if (exception instanceof java.net.ProtocolException) {
            this.log.respCode = String.valueOf(1005);
        } else if (exception instanceof PortUnreachableException) {
            this.log.respCode = String.valueOf(1006);
        } else if (exception instanceof java.net.NoRouteToHostException) {
            this.log.respCode = String.valueOf(1007);
        } else if (exception instanceof java.net.MalformedURLException) {
            this.log.respCode = String.valueOf(1008);
        } else if (exception instanceof java.net.HttpRetryException) {
            this.log.respCode = String.valueOf(1009);
        } else if (exception instanceof java.net.BindException) {
            this.log.respCode = String.valueOf(1011);
        } else if (exception instanceof java.net.SocketException) {
            this.log.respCode = String.valueOf(1002);
        } else if (exception != null) {
            String message = exception.getMessage();
            // TextUtils.isEmpty keeps contains from being called on a null message.
            if (!TextUtils.isEmpty(message) && message.contains("Canceled")) {
                this.log.respCode = String.valueOf(1001);
            } else if (!TextUtils.isEmpty(message) && message.contains("Invalid Response")) {
                this.log.respCode = String.valueOf(1012);
            } else if (!TextUtils.isEmpty(message) && message.contains("Permission Denied Response")) {
                this.log.respCode = String.valueOf(1013);
            }
        }
    }

    /**
     * fetchStart is wall-clock milliseconds, unlike the nanoTime stamps used for durations, so it
     * marks an absolute time rather than an interval.
     */
    public final void initLog() {
        this.log.fetchStart = String.valueOf(System.currentTimeMillis());
        this.log.reqHost = this.url.getHost();
        this.log.reqPath = this.url.getPath();
        this.log.reqScheme = this.url.getScheme();
    }

    /**
     * Returns the live registry, not a copy; changes made through it affect calls created later.
     */
    public static CopyOnWriteArrayList<CallEventListener.Factory> getListeners() {
        return factories;
    }

    public static void addListener(CallEventListener.Factory factory) {
        factories.add(factory);
    }

    public static void removeListener(CallEventListener.Factory factory) {
        factories.remove(factory);
    }

    public static void setDnsOptimizer(PairChecker dnsOptimizer) {
        MetricsEventListener.dnsOptimizer = dnsOptimizer;
    }

    /**
     * Converts nanoseconds to milliseconds with three decimals, e.g. 1,234,567 ns gives "1.235".
     * Locale.CHINA fixes the decimal separator as a period whatever the device locale is.
     */
    public final String formatCost(long nanos) {
        try {
            return String.format(Locale.CHINA, "%.3f", new Object[]{Double.valueOf(((double) nanos) / 1000000.0d)});
        } catch (Exception unused) {
            return "0";
        }
    }

    /**
     * Finishes the trace for a call that got a response. cost starts at DNS start if the call
     * opened a connection after a lookup, at connect start if it opened one without DNS, and at
     * request headers start on a pooled connection. For example, dnsStart at 100 ms and callEnd at
     * 350 ms give cost "250.0"; unlike formatCost, String.valueOf prints the full double.
     */
    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        this.callEndNanos = System.nanoTime();
        if (this.connectStarted) {
            if (!TextUtils.isEmpty(this.log.dns)) {
                this.log.cost = String.valueOf(((double) (this.callEndNanos - this.dnsStartNanos)) / 1000000.0d);
            } else {
                this.log.cost = String.valueOf(((double) (this.callEndNanos - this.connectStartNanos)) / 1000000.0d);
            }
        } else {
            this.log.cost = String.valueOf(((double) (this.callEndNanos - this.requestHeadersStartNanos)) / 1000000.0d);
        }
        // ucost is written only here and in callFailed, each time as a copy of cost.
        this.log.ucost = this.log.cost;
        // total spans callStart to callEnd, so it covers DNS, connect, request and response time
        // together.
        this.log.total = String.valueOf(((double) (this.callEndNanos - this.callStartNanos)) / 1000000.0d);
        try {
            // respCode normally holds the HTTP status from responseHeadersEnd, which replaces any
            // code that an earlier failed connect attempt left.
            int parseInt = Integer.parseInt(this.log.respCode);
            if (parseInt < 400 || 500 <= parseInt) {
                // Only non-4xx codes feed the RTT monitor; client errors would skew round-trip
                // quality. The third argument is time before headers minus DNS and connect time,
                // e.g. 120 ms to headers, 30 ms DNS and 40 ms connect gives 50 ms. A missing respSize
                // counts as 0; a non-numeric respCode or respSize throws, and the report is skipped.
                long respSize = TextUtils.isEmpty(this.log.respSize) ? 0L : Long.parseLong(this.log.respSize);
                HttpRttReport rttReport = new HttpRttReport(((double) (this.responseHeadersEndNanos - this.requestHeadersStartNanos)) / 1000000.0d, ((double) respSize) / 1024.0d, ((double) ((this.requestHeadersStartNanos - this.callStartNanos) - (this.dnsEndNanos - this.dnsStartNanos) - (this.connectEndNanos - this.connectStartNanos))) / 1000000.0d);
                rttReport.statusCode = parseInt;
                SolmeVanMonitor.getInstance().addRttReport(rttReport);
            }
        } catch (Exception unused) {
        }
        // The quality report is read after this call's sample was added to the monitor.
        SolmeVanReport report = SolmeVanMonitor.getInstance().getQualityReport();
        this.log.netStatus = report.getSolmeVan();
        this.log.delayScore = String.valueOf(report.delayScore);
        this.log.stabilityScore = String.valueOf(report.stabilityScore);
        this.log.waitScore = String.valueOf(SolmeVanMonitor.getInstance().getWaitScore());
        logEvent("callEnd");
        // All three stamps at 0 means the call never reached DNS, connect or connection
        // acquisition, for example a call canceled early or answered without the network. Such
        // traces are not sent to the reporter, and neither are traces for /log/upload.
        boolean hasNetworkPhase = !(this.dnsStartNanos == 0 && this.connectStartNanos == 0 && this.connectionAcquiredNanos == 0);
        String path = this.log.reqPath;
        if (!TextUtils.equals(path, "/log/upload") && hasNetworkPhase) {
            NetworkQualityReporter.getInstance().addRecord(this.log);
        }
        // Listeners hear callEnd after the trace is recorded. A null entry ends the loop and skips
        // later listeners; the factory adds no nulls.
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onCallEnd(call);
            }
        }
    }

    /**
     * Mirrors callEnd for a failed call, with the cost and total ending at the failure time. Only
     * timeouts (1003) and unknown hosts (1004) feed the RTT monitor, with a fixed 10000 ms round
     * trip in place of a measured one.
     */
    @Override
    public void callFailed(final Call call, final IOException exception) {
        super.callFailed(call, exception);
        // recordException must run before the parse below, because the code it writes decides
        // whether an RTT report is made.
        recordException(exception);
        this.callFailedNanos = System.nanoTime();
        if (this.connectStarted) {
            if (!TextUtils.isEmpty(this.log.dns)) {
                this.log.cost = String.valueOf(((double) (this.callFailedNanos - this.dnsStartNanos)) / 1000000.0d);
            } else {
                this.log.cost = String.valueOf(((double) (this.callFailedNanos - this.connectStartNanos)) / 1000000.0d);
            }
        } else {
            this.log.cost = String.valueOf(((double) (this.callFailedNanos - this.requestHeadersStartNanos)) / 1000000.0d);
        }
        this.log.ucost = this.log.cost;
        this.log.total = String.valueOf(((double) (this.callFailedNanos - this.callStartNanos)) / 1000000.0d);
        try {
            int parseInt = Integer.parseInt(this.log.respCode);
            // Other failure codes make no report. So does an HTTP status that was left from
            // responseHeadersEnd because recordException matched nothing.
            if (parseInt == 1003 || parseInt == 1004) {
                long failedRespSize = TextUtils.isEmpty(this.log.respSize) ? 0L : Long.parseLong(this.log.respSize);
                // The third argument is computed as in callEnd; the size part is 0 when respSize
                // is empty.
                HttpRttReport rttReport = new HttpRttReport(10000.0d, ((double) failedRespSize) / 1024.0d, ((double) ((this.requestHeadersStartNanos - this.callStartNanos) - (this.dnsEndNanos - this.dnsStartNanos) - (this.connectEndNanos - this.connectStartNanos))) / 1000000.0d);
                rttReport.statusCode = parseInt;
                SolmeVanMonitor.getInstance().addRttReport(rttReport);
            }
        } catch (Exception unused) {
        }
        SolmeVanReport report = SolmeVanMonitor.getInstance().getQualityReport();
        this.log.netStatus = report.getSolmeVan();
        this.log.delayScore = String.valueOf(report.delayScore);
        this.log.stabilityScore = String.valueOf(report.stabilityScore);
        this.log.waitScore = String.valueOf(SolmeVanMonitor.getInstance().getWaitScore());
        logEvent("callFailed");
        boolean hasNetworkPhase = !(this.dnsStartNanos == 0 && this.connectStartNanos == 0 && this.connectionAcquiredNanos == 0);
        String path = this.log.reqPath;
        if (!TextUtils.equals(path, "/log/upload") && hasNetworkPhase) {
            NetworkQualityReporter.getInstance().addRecord(this.log);
        }
        final ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener next = iterator.next();
                if (next == null) {
                    return;
                }
                next.onCallFailed(call, exception);
            }
        }
    }

    /**
     * callStartNanos is the origin for task and total. OkHttp fires callStart before the DNS and
     * connect events that subtract it.
     */
    @Override
    public void callStart(Call call) {
        super.callStart(call);
        this.callStartNanos = System.nanoTime();
        this.log.reqMethod = call.request().method();
        logEvent("callStart");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onCallStart(call);
            }
        }
    }

    /**
     * connect covers TCP setup and any TLS handshake, since OkHttp fires the secureConnect events
     * between connectStart and connectEnd; e.g. connectStart at 10 ms and connectEnd at 85 ms give
     * "75.000".
     */
    @Override
    public void connectEnd(final Call call, final InetSocketAddress inetSocketAddress, final Proxy proxy, final Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        this.connectEndNanos = System.nanoTime();
        this.log.connect = formatCost(this.connectEndNanos - this.connectStartNanos);
        logEvent("connectEnd");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener callEventListener = iterator.next();
                if (callEventListener == null) {
                    return;
                }
                callEventListener.onConnectEnd(call, inetSocketAddress, proxy, protocol);
            }
        }
    }

    /**
     * Records the failed attempt's duration and code. OkHttp may then try another route, whose
     * connectStart and connectEnd overwrite these values, and a later response replaces respCode.
     */
    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException exception) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, exception);
        recordException(exception);
        this.connectFailedNanos = System.nanoTime();
        this.log.connect = formatCost(this.connectFailedNanos - this.connectStartNanos);
        logEvent("connectFailed");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onConnectFailed(call, inetSocketAddress, proxy, protocol, exception);
            }
        }
    }

    /**
     * May run once per route tried. task is set here only if neither dnsStart nor an earlier
     * attempt set it, so on a call without DNS it is the time from callStart to the first connect
     * attempt.
     */
    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        this.connectStartNanos = System.nanoTime();
        if (TextUtils.isEmpty(this.log.task)) {
            this.log.task = formatCost(this.connectStartNanos - this.callStartNanos);
        }
        this.connectStarted = true;
        // Marks the connection as new. Pooled connections skip connectStart, so this method never
        // sets conReused for them.
        this.log.conReused = "0";
        logEvent("connectStart");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onConnectStart(call, inetSocketAddress, proxy);
            }
        }
    }

    /**
     * Fires for new and pooled connections alike, so the peer IP, protocol, proxy and TLS details
     * are filled in even when no connect events ran.
     */
    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        this.connectionAcquiredNanos = System.nanoTime();
        // Any failure while reading the remote address, such as a missing socket address, is
        // caught and leaves dnsOptimize unwritten. The rest of the method still runs.
        try {
            this.log.ip = ((InetSocketAddress) connection.socket().getRemoteSocketAddress()).getAddress().getHostAddress();
            RequestTrace requestTrace = this.log;
            // dnsOptimize is "-1" with no optimizer and "0" when host or IP is empty. Otherwise it
            // is "1" or "0" from dnsOptimizer.check(host, ip).
            if (dnsOptimizer == null) {
                requestTrace.dnsOptimize = "-1";
            } else if (TextUtils.isEmpty(requestTrace.reqHost) || TextUtils.isEmpty(this.log.ip)) {
                this.log.dnsOptimize = "0";
            } else {
                this.log.dnsOptimize = dnsOptimizer.check(this.log.reqHost, this.log.ip) ? "1" : "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.log.netProtocolName = connection.protocol().toString();
        Handshake handshake = connection.handshake();
        this.log.sysProxy = ProxyDetector.getProxyTypes();
        Route route = connection.route();
        Proxy proxy = route == null ? null : route.proxy();
        // reqProxy is "custom" when the route or its proxy is null, "no" for a DIRECT proxy and
        // "yes" for an HTTP or SOCKS proxy.
        this.log.reqProxy = proxy == null ? "custom" : proxy.type() == Proxy.Type.DIRECT ? "no" : "yes";
        // handshake is null for plain HTTP, which leaves the TLS fields untouched.
        if (handshake != null) {
            this.log.tlsProtocolVersion = handshake.tlsVersion().javaName();
            List<Certificate> peerCertificates = handshake.peerCertificates();
            if (peerCertificates != null && !peerCertificates.isEmpty()) {
                // Only the first peer certificate is described, which in TLS chain order is the
                // server's own. Its issuer and subject names become empty strings when the
                // Principal is null.
                Certificate certificate = peerCertificates.get(0);
                if (certificate instanceof X509Certificate) {
                    X509Certificate x509Certificate = (X509Certificate) certificate;
                    Principal issuerDN = x509Certificate.getIssuerDN();
                    Principal subjectDN = x509Certificate.getSubjectDN();
                    this.log.peerCertIssuer = issuerDN == null ? "" : issuerDN.getName();
                    this.log.peerCertSubject = subjectDN == null ? "" : subjectDN.getName();
                }
            }
        }
        logEvent("connectionAcquired");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onConnectionAcquired(call, connection);
            }
        }
    }

    /**
     * Only stamps the time; no trace field is derived from connectionReleasedNanos.
     */
    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        this.connectionReleasedNanos = System.nanoTime();
        logEvent("connectionReleased");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onConnectionReleased(call, connection);
            }
        }
    }

    public final void logEvent(String event) {
        if (event.equalsIgnoreCase("callEnd") || event.equalsIgnoreCase("callFailed")) {
            TrackerConfig config = IKTracker.getInstance().getConfig();
            if (config != null && config.isDebug()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Network info: ");
                sb.append(this.log.toString());
            }
        }
    }

    /**
     * Writing log.dns here is what makes callEnd and callFailed measure cost from dnsStartNanos;
     * formatCost never returns an empty string.
     */
    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> list) {
        super.dnsEnd(call, domainName, list);
        this.dnsEndNanos = System.nanoTime();
        this.log.dns = formatCost(this.dnsEndNanos - this.dnsStartNanos);
        logEvent("dnsEnd");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onDnsEnd(call, domainName, list);
            }
        }
    }

    /**
     * task is set unconditionally here, while connectStart and requestHeadersStart fill it only
     * when it is empty. With DNS it is therefore the time from callStart to the lookup, e.g.
     * 3,200,000 ns after callStart gives "3.200".
     */
    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        this.dnsStartNanos = System.nanoTime();
        this.log.task = formatCost(this.dnsStartNanos - this.callStartNanos);
        logEvent("dnsStart");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onDnsStart(call, domainName);
            }
        }
    }

    /**
     * reqCost spans request headers start to body end, so it includes writing the headers.
     * byteCount counts body bytes only and is stored as totalBytesSent.
     */
    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        this.requestBodyEndNanos = System.nanoTime();
        this.log.reqCost = formatCost(this.requestBodyEndNanos - this.requestHeadersStartNanos);
        this.log.totalBytesSent = String.valueOf(byteCount);
        logEvent("requestBodyEnd");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onRequestBodyEnd(call, byteCount);
            }
        }
    }

    /**
     * Shares bodyStartNanos with responseBodyStart; no trace field reads it.
     */
    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        this.bodyStartNanos = System.nanoTime();
        logEvent("requestBodyStart");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onRequestBodyStart(call);
            }
        }
    }

    /**
     * Stamp only; no trace field is derived from requestHeadersEndNanos.
     */
    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        this.requestHeadersEndNanos = System.nanoTime();
        logEvent("requestHeadersEnd");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onRequestHeadersEnd(call, request);
            }
        }
    }

    /**
     * requestHeadersStartNanos anchors reqCost, req, the RTT round trip and, on pooled
     * connections, cost. It fires again for each follow-up request within the call, moving all of
     * these origins.
     */
    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        this.requestHeadersStartNanos = System.nanoTime();
        // block is the gap between the end of connection setup and the first header write, set
        // only when this call opened the connection; e.g. connectEnd at 85 ms and headers start at
        // 87 ms give "2.000".
        if (this.connectStarted) {
            this.log.block = formatCost(this.requestHeadersStartNanos - this.connectEndNanos);
        }
        // On a pooled connection with no DNS or connect events, task is the time from callStart to
        // writing the headers.
        if (TextUtils.isEmpty(this.log.task)) {
            this.log.task = formatCost(this.requestHeadersStartNanos - this.callStartNanos);
        }
        this.log.reqStart = String.valueOf(System.currentTimeMillis());
        logEvent("requestHeadersStart");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onRequestHeadersStart(call);
            }
        }
    }

    /**
     * resCost runs from response headers start and req from request headers start, both to the end
     * of the body. For example, headers written at 100 ms, response headers at 180 ms and body
     * done at 260 ms give req "160.000" and resCost "80.000".
     */
    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        this.responseBodyEndNanos = System.nanoTime();
        this.log.resCost = formatCost(this.responseBodyEndNanos - this.responseHeadersStartNanos);
        this.log.req = formatCost(this.responseBodyEndNanos - this.requestHeadersStartNanos);
        this.log.totalBytesReceived = String.valueOf(byteCount);
        logEvent("responseBodyEnd");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onResponseBodyEnd(call, byteCount);
            }
        }
    }

    /**
     * Overwrites the value that requestBodyStart put in bodyStartNanos.
     */
    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        this.bodyStartNanos = System.nanoTime();
        logEvent("responseBodyStart");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onResponseBodyStart(call);
            }
        }
    }

    /**
     * sentRequestAtMillis and receivedResponseAtMillis are OkHttp's wall-clock milliseconds,
     * stored as reqTime and respTime. respCode gets the HTTP status here, and callEnd parses it to
     * decide on an RTT report.
     */
    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        this.responseHeadersEndNanos = System.nanoTime();
        long sentRequestAtMillis = response.sentRequestAtMillis();
        long receivedResponseAtMillis = response.receivedResponseAtMillis();
        this.log.reqTime = String.valueOf(sentRequestAtMillis);
        this.log.respTime = String.valueOf(receivedResponseAtMillis);
        this.log.respCode = String.valueOf(response.code());
        Headers headers = response.headers();
        // respSize becomes null when there is no Content-Length header; the RTT reports then count
        // it as 0.
        if (headers != null) {
            this.log.respSize = headers.get("Content-Length");
        } else {
            this.log.respSize = "";
        }
        // exid is built from the path, the tracker uid (empty without a config), the xid query
        // parameter (null from Uri when absent) and the send time. Any failure is caught so that
        // the listeners below still run.
        try {
            TrackerConfig config = IKTracker.getInstance().getConfig();
            String uid = config != null ? config.getUid() : "";
            this.log.exid = ExidBuilder.build(this.url.getPath(), uid, this.url.getQueryParameter("xid"), String.valueOf(sentRequestAtMillis));
        } catch (Exception e) {
            e.printStackTrace();
        }

        logEvent("responseHeadersEnd");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener callEventListener = iterator.next();
                if (callEventListener == null) {
                    return;
                }
                callEventListener.onResponseHeadersEnd(call, response);
            }
        }
    }

    /**
     * responseHeadersStartNanos is the origin of resCost. The RTT round trip uses
     * responseHeadersEndNanos instead, minus requestHeadersStartNanos.
     */
    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        this.responseHeadersStartNanos = System.nanoTime();
        logEvent("responseHeadersStart");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onResponseHeadersStart(call);
            }
        }
    }

    /**
     * secureConnect is the TLS handshake time alone, a part of the connect interval; e.g. a
     * handshake from 20 ms to 60 ms gives "40.000".
     */
    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        this.secureConnectEndNanos = System.nanoTime();
        this.log.secureConnect = formatCost(this.secureConnectEndNanos - this.secureConnectStartNanos);
        logEvent("secureConnectEnd");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onSecureConnectEnd(call, handshake);
            }
        }
    }

    /**
     * OkHttp fires this only for TLS on a new connection, so secureConnect stays unset for plain
     * HTTP and pooled connections.
     */
    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        this.secureConnectStartNanos = System.nanoTime();
        logEvent("secureConnectStart");
        ArrayList<CallEventListener> arrayList = this.listeners;
        if (arrayList != null) {
            Iterator<CallEventListener> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                CallEventListener listener = iterator.next();
                if (listener == null) {
                    return;
                }
                listener.onSecureConnectStart(call);
            }
        }
    }
}
