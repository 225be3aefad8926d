package app.serviceinfo2;

import java.util.List;

/**
 * The "data" of the ServiceInfo answer: the table's digest and its entries.
 */
public class ServersModel {
    public String md5;
    /**
     * May be null or empty; ServiceInfoModel.isValid rejects both.
     */
    public List<ServerModel> servers;
}
