/*
 * Holds one HTTP or HTTPS request's timings, sizes, connection and TLS details, all as strings.
 * SerializedName annotations rename several fields, for example total becomes 0_total and
 * tlsProtocolVersion becomes TLSProtocolVersion. toString builds an org.json object using those
 * same key names. Because JSONObject.put with a null value removes the key, unset fields are
 * absent from toString output.
 */
package network;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * 请求信息：领域 http/https request
 */
public class RequestTrace {
    public String reqTime;//请求开始时间
    public String reqScheme;//http和https
    public String reqHost;//请求域名
    public String reqPath;//路径 `/v1/start`
    public String reqMethod;//请求方法 `GET` , `POST` , others
    public String reqBody;//请求数据大小
    public String respTime;//响应开始时间
    public String respSize;//收到响应数据大小
    public String respCode; //200 , 400 500
    public String cost;     //整次请求时间
    public String ip;//ip
    public String exid;//RequestID
    /**
     * The prefixes 0_ to 5_ give the total, task, dns, connect, block and req keys, which sort
     * alphabetically in that order.
     */
    @SerializedName(value = "3_connect")
    public String connect;//连接
    @SerializedName(value = "1_task")
    public String task;
    @SerializedName(value = "5_req")
    public String req;//请求
    public String secureConnect;//tls 握手时间
    public String totalBytesSent;
    public String totalBytesReceived;
    public String conReused = "1";//默认长连接，1是长连接，0是短连接
    public String reqCost;//请求时间
    public String resCost;//响应时间
    @SerializedName(value = "4_block")
    public String block;//等待时间
    @SerializedName(value = "TLSProtocolVersion")
    public String tlsProtocolVersion;
    @SerializedName(value = "2_dns")
    public String dns;//DNS 域名解析花费总时间

    public String ucost;

    public String fetchStart;
    public String reqStart;
    @SerializedName(value = "0_total")
    public String total;
    public String netProtocolName;

    @SerializedName(value = "dns_optimize")
    public String dnsOptimize = "-1";

    /**
     * 网络状况
     */
    @SerializedName(value = "net_status")
    public String netStatus = "";

    /**
     * 网络延迟质量
     */
    @SerializedName(value = "net_score")
    public String delayScore = "";

    /**
     * 网络稳定性
     */
    @SerializedName(value = "stability_score")
    public String stabilityScore = "";

    /**
     * 请求等待时间
     */
    @SerializedName(value = "wait_score")
    public String waitScore = "";

    /** 系统代理 */
    public String sysProxy = "";

    /** 请求代理 */
    public String reqProxy = "";

    /**
     * 证书颁发者
     */
    public String peerCertIssuer = "";

    /**
     * 证书使用者
     */
    public String peerCertSubject = "";

    /**
     * Keys here mirror the SerializedName values, so this string and an annotation-driven dump use
     * the same names. A new field has to be added in both places.
     */
    @Override
    public String toString(){
        JSONObject data = new JSONObject();
        // JSONObject.put declares a checked JSONException. Any failure is printed, and the
        // partially filled object is still returned.
        try {
            data.put("reqTime",reqTime);
            data.put("reqScheme",reqScheme);
            data.put("reqHost",reqHost);
            data.put("reqPath",reqPath);
            data.put("reqMethod",reqMethod);
            data.put("reqBody", reqBody);
            data.put("respTime",respTime);
            data.put("respSize",respSize);
            data.put("respCode",respCode);
            data.put("cost",cost);
            data.put("ip",ip);
            data.put("exid",exid);
            data.put("0_total",total);
            data.put("1_task",task);
            data.put("2_dns",dns);
            data.put("3_connect",connect);
            data.put("4_block",block);
            data.put("5_req", req);
            data.put("secureConnect",secureConnect);
            data.put("totalBytesSent",totalBytesSent);
            data.put("totalBytesReceived",totalBytesReceived);
            data.put("conReused",conReused);
            data.put("fetchStart",fetchStart);
            data.put("reqStart",reqStart);
            data.put("reqCost",reqCost);
            data.put("resCost",resCost);
            data.put("ucost",ucost);
            data.put("netProtocolName",netProtocolName);
            data.put("TLSProtocolVersion",tlsProtocolVersion);
            data.put("dns_optimize", dnsOptimize);
            data.put("net_status", netStatus);
            data.put("net_score", delayScore);
            data.put("stability_score", stabilityScore);
            data.put("wait_score", waitScore);
            data.put("sysProxy", sysProxy);
            data.put("reqProxy", reqProxy);
            data.put("peerCertIssuer", peerCertIssuer);
            data.put("peerCertSubject", peerCertSubject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data.toString();
    }
}
