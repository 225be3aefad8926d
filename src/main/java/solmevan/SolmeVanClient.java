/*
 * Sets up DNS for an OkHttp client and feeds ping results into quality reporting. build
 * initialises the monitor, gets the client from DnsSetup and registers a ping listener. The
 * listener turns each ping into an RTT report plus a HostInfo carrying the monitor's current
 * scores. On completion, the collected HostInfo entries are sent to the tracker as one ping_result
 * event and the list is emptied.
 */
package solmevan;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import app.diagnosis.DiagnosisResult;
import app.dns.DnsSetup;
import app.httpdns.HttpDnsManager;
import app.httpdns.PingListener;
import app.httpdns.StringSupplier;
import app.tracker.IKTracker;
import network.rtt.SolmeVanReport;
import network.rtt.PingRttReport;

/**
 * HTTPDns 项目的初始化的地方。
 */
public class SolmeVanClient {

    public static OkHttpClient build(Application application, OkHttpClient.Builder builder, StringSupplier accountIdSupplier) {

        SolmeVanMonitor.getInstance().init(application);
        OkHttpClient okHttpClient = DnsSetup.createClient(application, builder, accountIdSupplier);

        //监听Ping的结果，完成后上报。
        HttpDnsManager.getInstance().setOnPingListener(new PingListener() {

            // Accumulates entries from onPing until onComplete flushes them; the copy-on-write
            // list tolerates calls arriving from different threads.
            private List<DiagnosisResult.HostInfo> infos = new CopyOnWriteArrayList<>();

            @Override
            public void onPing(String host, String ip, int rtt) {

                DiagnosisResult.HostInfo info = new DiagnosisResult.HostInfo(host, ip, String.valueOf(rtt));
                // An rtt of -1 is stored in the monitor as 10000.0 rather than as -1, while the
                // HostInfo still keeps the raw -1.
                if (rtt == -1) {
                    PingRttReport pingRttReport = new PingRttReport(10000.0);
                    SolmeVanMonitor.getInstance().addRttReport(pingRttReport);
                } else {
                    PingRttReport pingRttReport = new PingRttReport(rtt);
                    SolmeVanMonitor.getInstance().addRttReport(pingRttReport);
                }


                // The report is taken after adding this ping, so its scores already include it.
                SolmeVanReport report = SolmeVanMonitor.getInstance().getQualityReport();

                info.netStatus = report.getSolmeVan();
                info.delayScore = String.valueOf(report.delayScore);
                info.stabilityScore = String.valueOf(report.stabilityScore);
                info.waitScore = String.valueOf(SolmeVanMonitor.getInstance().getWaitScore());
                infos.add(info);
            }

            @Override
            public void onComplete() {
                DiagnosisResult result = new DiagnosisResult();
                result.infos.addAll(infos);
                IKTracker.getInstance().trackWithType(result, "ping_result", "quality", false);
                // Cleared after copying, so the next round of pings starts empty.
                infos.clear();
            }
        });

        return okHttpClient;
    }

    public static void setStrategy(int strategy) {
        DnsSetup.setStrategy(strategy);
    }

    public static void setEnable(boolean predicate) {
        DnsSetup.setEnabled(predicate);
    }

}
