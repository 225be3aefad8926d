/*
 * An outbound packet filter that stamps the packet's header JSON with the supplied uid under
 * long-uid.
 */
package uid;

import app.filter2.Filter;
import app.function.ValueSupplier;
import app.util.Log2;
import conn.codec.ConnPacket;

import org.json.JSONObject;

public class UidOutBoundInterceptor implements Filter<ConnPacket> {
    public final ValueSupplier<Long> uidProvider;

    public UidOutBoundInterceptor(ValueSupplier<Long> uidProvider) {
        this.uidProvider = uidProvider;
    }

    @Override
    public ConnPacket apply(ConnPacket connPacket) {
        Long uid = uidProvider.get();
        // Nothing changes when the supplier gives null. An existing long-uid, such as one set by
        // SubscribeParams.buildRequest, is kept as it is.
        if (uid != null) {
            try {
                JSONObject headerJson = connPacket.getHeaderJson();
                if (headerJson == null) {
                    headerJson = new JSONObject();
                }
                if (!headerJson.has("long-uid")) {
                    headerJson.put("long-uid", uid.longValue());
                    connPacket.setHeaderJson(headerJson);
                }
            } catch (Exception e) {
                Log2.error("UidOutBoundInterceptor", "添加long-uid发生异常", e);
            }
        }
        return connPacket;
    }
}
