/*
 * Holds the device, client and session values sent with a report, and serializes them in four
 * ways: toString and toEncodedQuery build &-joined query strings, toParamBuilder fills a
 * ParamBuilder, and toMap fills a HashMap. All four read the same fields and the two-slot
 * sessionIds array (uid, sid). Each then adds afid only when it is non-empty, and adds the
 * caller-managed extraParams last. toEncodedQuery and toMap differ from the other two by passing
 * deviceId, imsi, imei, icc and appId through DataEncoder.encode under the keys evid, msid, meid,
 * eicc and eaid. The fields are plain public strings, and the setters just assign them.
 */
package app.atom;

import android.text.TextUtils;

import app.util6.DataEncoder;
import app.log2.IKLog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportParams {
    /**
     * Every string field starts as "" rather than null, so an unset value serializes as an empty
     * value, e.g. "imsi=&". A setter given null makes the string forms write "null", the
     * ParamBuilder form omit the key, and the map form hold a null value.
     */
    public String appId = "";
    public String userAgent = "";
    public String imsi = "";
    public String imei = "";
    public String icc = "";
    public String osVersion = "";
    public String deviceName = "";
    public String smId = "";
    public String oaid = "";
    public String afId = "";
    /**
     * clientKey is stored and returned by getClientKey, but none of the four serializers writes
     * it.
     */
    public String clientKey = "";
    public String ikAppId = "";
    public String connection = "";
    public String mtId = "";
    public String mtxId = "";
    public String lcaLang = "";
    public String lcaCountry = "";
    public String onGd = "";
    public String atId = "";
    public String locale = "";
    public String clientVersion = "";
    public String countryCode = "";
    public String deviceId = "";
    public String version = "";
    public String logId = "";
    public String cpu = "";
    public String ram = "";
    public String ndId = "";
    public String sourceInfo = "";
    public String protocol = "";
    /**
     * Extra pairs that every serializer appends after the fixed keys. ConcurrentHashMap lets other
     * threads add or remove entries while a serializer iterates; its iterator is weakly
     * consistent, so an entry changed mid-iteration may or may not appear. In the map and
     * ParamBuilder forms, an extra whose key matches a fixed key, say "cv", overwrites the fixed
     * value; in the string forms both pairs appear.
     */
    public final Map<String, String> extraParams = new ConcurrentHashMap<>();
    /**
     * Slot 0 is the uid and slot 1 the sid. Both start null, so before setSessionIds the string
     * forms contain "uid=null&sid=null", toParamBuilder leaves both keys out and toMap maps them
     * to null. Each serializer reads this volatile field once into a local, so uid and sid come
     * from the same array even if another thread replaces it meanwhile.
     */
    public volatile String[] sessionIds = new String[2];

    /**
     * Appends each extra as key=value with neither the key nor the value URL-encoded. The &
     * separator is added only when the buffer already holds text, so on an empty buffer the first
     * extra gets no leading &.
     */
    public final void appendExtras(StringBuffer sb) {
        if (extraParams != null && !extraParams.isEmpty()) {
            Iterator keyIterator = extraParams.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                if (key != null) {
                    String value = extraParams.get(key);
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(key);
                    sb.append("=");
                    // A key removed by another thread between the iteration step and get yields
                    // null here, and it is then written with an empty value, e.g. "k=".
                    if (value == null) {
                        value = "";
                    }
                    sb.append(value);
                }
            }
        }
    }

    /**
     * Builds the plain query string. Only ua, mtid, mtxid, smid, logid and afid go through encode;
     * every other fixed value, devi, imsi, imei, icc and aid included, is appended as-is. Each
     * fixed pair ends with & except lca_coun, which is followed either by the afid pair or
     * directly by the extras.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        String[] sessions = this.sessionIds;
        // The afid pair carries its own leading &. When afId is empty or null, "" is appended and
        // lca_coun stays the last fixed pair, e.g. "...&lca_lang=zh&lca_coun=CN".
        String af_id = TextUtils.isEmpty(this.afId) ? "" : "&afid=" + this.encode(this.afId);
        sb.append("lc=").append(this.locale).append("&");
        sb.append("cv=").append(this.clientVersion).append("&");
        sb.append("cc=").append(this.countryCode).append("&");
        sb.append("ua=").append(this.encode(this.userAgent)).append("&");
        sb.append("uid=").append(sessions[0]).append("&");
        sb.append("sid=").append(sessions[1]).append("&");
        sb.append("devi=").append(this.deviceId).append("&");
        sb.append("imsi=").append(this.imsi).append("&");
        sb.append("imei=").append(this.imei).append("&");
        sb.append("icc=").append(this.icc).append("&");
        sb.append("conn=").append(this.connection).append("&");
        sb.append("vv=").append(this.version).append("&");
        sb.append("aid=").append(this.appId).append("&");
        sb.append("osversion=").append(this.osVersion).append("&");
        sb.append("mtid=").append(this.encode(this.mtId)).append("&");
        sb.append("mtxid=").append(this.encode(this.mtxId)).append("&");
        sb.append("proto=").append(this.protocol).append("&");
        sb.append("smid=").append(this.encode(this.smId)).append("&");
        sb.append("logid=").append(this.encode(this.logId)).append("&");
        sb.append("cpu=").append(this.cpu).append("&");
        sb.append("ram=").append(this.ram).append("&");
        sb.append("ndid=").append(this.ndId).append("&");
        sb.append("source_info=").append(this.sourceInfo).append("&");
        sb.append("dev_name=").append(this.deviceName).append("&");
        sb.append("oaid=").append(this.oaid).append("&");
        sb.append("ik_appid=").append(this.ikAppId).append("&");
        sb.append("atid=").append(this.atId).append("&");
        sb.append("ongd=").append(this.onGd).append("&");
        sb.append("lca_lang=").append(this.lcaLang).append("&");
        sb.append("lca_coun=").append(this.lcaCountry).append(af_id);
        // The buffer is never empty at this point, so appendExtras always puts & before the first
        // extra.
        this.appendExtras(sb);
        return sb.toString();
    }

    /**
     * URL-encodes text as UTF-8 (spaces become +, & becomes %26). Any exception, including the
     * NullPointerException that URLEncoder throws for null text, is logged and the input is
     * returned unchanged. So a null field comes back null and is appended as "null".
     */
    public final String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            IKLog.error("AtomModel", "paramEncoder Error: " + text);
            return text;
        }
    }

    /**
     * Puts the raw field values, with neither URL nor DataEncoder encoding, into a ParamBuilder,
     * which skips null values; URL-encoding happens only if the builder's toQueryString is used
     * later. afid is added only when it is non-empty. putAll adds the extras last, so for a key
     * present in both, the extra's value wins.
     */
    public ParamBuilder toParamBuilder() {
        ParamBuilder params = new ParamBuilder();
        String[] sessions = this.sessionIds;
        params.put("lc", this.locale);
        params.put("cv", this.clientVersion);
        params.put("cc", this.countryCode);
        params.put("ua", this.userAgent);
        params.put("uid", sessions[0]);
        params.put("sid", sessions[1]);
        params.put("devi", this.deviceId);
        params.put("imsi", this.imsi);
        params.put("imei", this.imei);
        params.put("icc", this.icc);
        params.put("conn", this.connection);
        params.put("vv", this.version);
        params.put("aid", this.appId);
        params.put("osversion", this.osVersion);
        params.put("proto", this.protocol);
        params.put("smid", this.smId);
        params.put("mtid", this.mtId);
        params.put("mtxid", this.mtxId);
        params.put("logid", this.logId);
        params.put("cpu", this.cpu);
        params.put("ram", this.ram);
        params.put("ndid", this.ndId);
        params.put("source_info", this.sourceInfo);
        params.put("dev_name", this.deviceName);
        params.put("oaid", this.oaid);
        params.put("ik_appid", this.ikAppId);
        params.put("atid", this.atId);
        params.put("ongd", this.onGd);
        params.put("lca_lang", this.lcaLang);
        params.put("lca_coun", this.lcaCountry);
        if (!TextUtils.isEmpty(this.afId)) {
            params.put("afid", this.afId);
        }
        params.putAll(extraParams);
        return params;
    }

    /**
     * Uses the same keys as toParamBuilder, except that deviceId, imsi, imei, icc and appId are
     * replaced by their DataEncoder forms under evid, msid, meid, eicc and eaid. Unlike
     * ParamBuilder, HashMap keeps null values, so a null field or session slot yields a key mapped
     * to null rather than a missing key. No value is URL-encoded.
     */
    public Map<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        String[] sessions = this.sessionIds;
        map.put("lc", this.locale);
        map.put("cv", this.clientVersion);
        map.put("cc", this.countryCode);
        map.put("ua", this.userAgent);
        map.put("uid", sessions[0]);
        map.put("sid", sessions[1]);
        map.put("evid", DataEncoder.encode(this.deviceId) );
        map.put("msid", DataEncoder.encode(this.imsi) );
        map.put("meid", DataEncoder.encode(this.imei) );
        map.put("eicc", DataEncoder.encode(this.icc) );
        map.put("conn", this.connection);
        map.put("vv", this.version);
        map.put("eaid", DataEncoder.encode(this.appId) );
        map.put("osversion", this.osVersion);
        map.put("proto", this.protocol);
        map.put("smid", this.smId);
        map.put("mtid", this.mtId);
        map.put("mtxid", this.mtxId);
        map.put("logid", this.logId);
        map.put("cpu", this.cpu);
        map.put("ram", this.ram);
        map.put("ndid", this.ndId);
        map.put("source_info", this.sourceInfo);
        map.put("dev_name", this.deviceName);
        map.put("oaid", this.oaid);
        map.put("ik_appid", this.ikAppId);
        map.put("atid", this.atId);
        map.put("ongd", this.onGd);
        map.put("lca_lang", this.lcaLang);
        map.put("lca_coun", this.lcaCountry);
        if (!TextUtils.isEmpty(this.afId)) {
            map.put("afid", this.afId);
        }
        // The extras go in last, so an extra named, for example, "lc" replaces the locale value
        // put above.
        map.putAll(extraParams);
        return map;
    }

    public String getAfId() {
        return this.afId;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getIkAppId() {
        return this.ikAppId;
    }

    public String getClientKey() {
        return this.clientKey;
    }

    public String getCc() {
        return this.countryCode;
    }

    public String getCv() {
        return this.clientVersion;
    }

    /**
     * Returns the same DataEncoder form of deviceId that toMap and toEncodedQuery send as evid;
     * getDeviceId returns the raw value.
     */
    public String getEvid() {
        return DataEncoder.encode(this.deviceId);
    }

    public String getIcc() {
        return this.icc;
    }

    public String getImei() {
        return this.imei;
    }

    public String getImsi() {
        return this.imsi;
    }

    public String getLc() {
        return this.locale;
    }

    public String getLogId() {
        return this.logId;
    }

    public String getMtId() {
        return this.mtId;
    }

    public String getMtxId() {
        return this.mtxId;
    }

    public String getNdId() {
        return this.ndId;
    }

    public String getOaid() {
        return this.oaid;
    }

    public String getSmId() {
        return this.smId;
    }

    public String getSourceInfo() {
        return this.sourceInfo;
    }

    /**
     * Reads slot 0 of the current array. It throws if setSessionIds installed null or an empty
     * array.
     */
    public String getUid() {
        return this.sessionIds[0];
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getConnection() {
        return this.connection;
    }

    /**
     * The sid, index 1 of sessionIds.
     */
    public String getSessionId() {
        return this.sessionIds[1];
    }

    /**
     * Returns the array itself, not a copy, so writing into its slots changes what every later
     * serialization sends.
     */
    public String[] getSessionIds() {
        return this.sessionIds;
    }

    /**
     * Replaces the whole array in one volatile write. The array needs at least two slots, uid then
     * sid, because every serializer reads indexes 0 and 1 without checking the length.
     */
    public void setSessionIds(String[] sessionIds) {
        this.sessionIds = sessionIds;
    }

    /**
     * Returns the live map: entries that callers put into it appear in every later serialization.
     * ConcurrentHashMap rejects null keys and values, so put(k, null) throws instead of storing an
     * empty extra.
     */
    public Map<String, String> getExtraParams() {
        return this.extraParams;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setIcc(String icc) {
        this.icc = icc;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setSmId(String smId) {
        this.smId = smId;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void setAfId(String afId) {
        this.afId = afId;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public void setIkAppId(String ikAppId) {
        this.ikAppId = ikAppId;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public void setMtId(String mtId) {
        this.mtId = mtId;
    }

    public void setMtxId(String mtxId) {
        this.mtxId = mtxId;
    }

    public void setLcaLang(String lcaLang) {
        this.lcaLang = lcaLang;
    }

    public void setLcaCountry(String lcaCountry) {
        this.lcaCountry = lcaCountry;
    }

    public void setOnGd(String onGd) {
        this.onGd = onGd;
    }

    public void setAtId(String atId) {
        this.atId = atId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public void setRam(String ram) {
        this.ram = ram;
    }

    public void setNdId(String ndId) {
        this.ndId = ndId;
    }

    public void setSourceInfo(String sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Uses the same layout and URL-encoding choices as toString. The difference is that deviceId,
     * imsi, imei, icc and appId go out through DataEncoder.encode under evid, msid, meid, eicc and
     * eaid, and that result is appended without URL-encoding.
     */
    public String toEncodedQuery() {
        StringBuffer sb = new StringBuffer();
        String[] sessions = this.sessionIds;
        String af_id = TextUtils.isEmpty(this.afId) ? "" : "&afid=" + this.encode(this.afId);
        sb.append("lc=").append(this.locale).append("&");
        sb.append("cv=").append(this.clientVersion).append("&");
        sb.append("cc=").append(this.countryCode).append("&");
        sb.append("ua=").append(this.encode(this.userAgent)).append("&");
        sb.append("uid=").append(sessions[0]).append("&");
        sb.append("sid=").append(sessions[1]).append("&");
        sb.append("evid=").append(DataEncoder.encode(this.deviceId) ).append("&");
        sb.append("msid=").append(DataEncoder.encode(this.imsi) ).append("&");
        sb.append("meid=").append(DataEncoder.encode(this.imei) ).append("&");
        sb.append("eicc=").append(DataEncoder.encode(this.icc) ).append("&");
        sb.append("conn=").append(this.connection).append("&");
        sb.append("vv=").append(this.version).append("&");
        sb.append("eaid=").append(DataEncoder.encode(this.appId) ).append("&");
        sb.append("osversion=").append(this.osVersion).append("&");
        sb.append("mtid=").append(this.encode(this.mtId)).append("&");
        sb.append("mtxid=").append(this.encode(this.mtxId)).append("&");
        sb.append("proto=").append(this.protocol).append("&");
        sb.append("smid=").append(this.encode(this.smId)).append("&");
        sb.append("logid=").append(this.encode(this.logId)).append("&");
        sb.append("cpu=").append(this.cpu).append("&");
        sb.append("ram=").append(this.ram).append("&");
        sb.append("ndid=").append(this.ndId).append("&");
        sb.append("source_info=").append(this.sourceInfo).append("&");
        sb.append("dev_name=").append(this.deviceName).append("&");
        sb.append("oaid=").append(this.oaid).append("&");
        sb.append("ik_appid=").append(this.ikAppId).append("&");
        sb.append("atid=").append(this.atId).append("&");
        sb.append("ongd=").append(this.onGd).append("&");
        sb.append("lca_lang=").append(this.lcaLang).append("&");
        // As in toString, lca_coun has no trailing &; the afid pair or the extras supply the next
        // separator.
        sb.append("lca_coun=").append(this.lcaCountry).append(af_id);
        this.appendExtras(sb);
        return sb.toString();
    }
}
