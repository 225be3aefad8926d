// Stands in for the IKRisk SDK's whitewash request (see com.inke.ikrisk.IKRisk): the user and the
// risk details the server sent with a 633, which the SDK's whitewash works from.
package com.inke.ikrisk.whitewashing.abstraction;

public class WhitewashRequest {
    public final long uid;
    public final String sid;
    public final String whitewashName;
    public final int eventType;
    public final String phone;
    public final String encryptPhone;
    public final String region;

    public WhitewashRequest(long uid, String sid, String whitewashName, int eventType, String phone,
                            String encryptPhone, String region) {
        this.uid = uid;
        this.sid = sid;
        this.whitewashName = whitewashName;
        this.eventType = eventType;
        this.phone = phone;
        this.encryptPhone = encryptPhone;
        this.region = region;
    }
}
