/*
 * Result of one ping attempt: a success flag, an error code and message, and a PingData of timing
 * and size figures whose fields Gson maps to snake_case keys. Both classes override toString to
 * print every field, and the report embeds the data's text.
 */
package ping;

import com.google.gson.annotations.SerializedName;

public class PingReport {
    public boolean isSuccess;
    /**
     * The defaults of -1 and an empty message stand until a result sets them.
     */
    public int errorCode = -1;
    public String errorMsg = "";
    /**
     * Created eagerly, so data is non-null unless a caller replaces it.
     */
    public PingData data = new PingData();

    public static class PingData {
        @SerializedName("tcp_connect_cost")
        public long tcpConnectCost = 0;
        @SerializedName("tcp_handshake_cost")
        public long tcpHandshakeCost = 0;
        @SerializedName("tcp_login_cost")
        public long tcpLoginCost = 0;
        @SerializedName("tcp_request_cost")
        public long tcpRequestCost = 0;
        @SerializedName("packet_size")
        public long packetSize = 0;

        @Override
        public String toString() {
            return "PingData{" +
                    "tcpConnectCost=" + tcpConnectCost +
                    ", tcpHandshakeCost=" + tcpHandshakeCost +
                    ", tcpLoginCost=" + tcpLoginCost +
                    ", tcpRequestCost=" + tcpRequestCost +
                    ", packetSize=" + packetSize +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "PingReport{" +
                "isSuccess=" + isSuccess +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", data=" + data +
                '}';
    }
}
