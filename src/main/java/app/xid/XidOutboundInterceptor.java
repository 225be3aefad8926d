/*
 * Stamps each outgoing packet's JSON header with an xid from the shared generator, unless the
 * header already has one.
 */
package app.xid;

import app.filter2.Filter;
import app.util.Log2;

import conn.codec.ConnPacket;

import org.json.JSONObject;

/**
 * 向请求包的header中添加xid属性
 */
public class XidOutboundInterceptor implements Filter<ConnPacket> {

    public final ConnPacket addXid(ConnPacket req) {
        try {
            JSONObject header = req.getHeaderJson();
            // A packet without a header gets a new one holding only the xid.
            if (header == null) {
                header = new JSONObject();
            }
            if (!header.has("xid")) {
                header.put("xid", XidGenerator.getInstance().nextId());
                req.setHeaderJson(header);
            }
        } catch (Exception e) {
            // On any error the packet is still returned, possibly without an xid.
            Log2.error("XidOutboundInterceptor", "添加xid发生异常", e);
        }
        return req;
    }

    @Override
    public ConnPacket apply(ConnPacket req) {
        return addXid(req);
    }
}
