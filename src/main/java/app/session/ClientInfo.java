/*
 * Plain data holder for client details, with is_auto defaulting to false.
 */
package app.session;

/**
 * 客户端信息
 */
public class ClientInfo {

    public boolean is_auto = false;

    public String user_agent;
    public String time;
    public String is64bit;
}
