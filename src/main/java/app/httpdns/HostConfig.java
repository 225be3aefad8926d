/*
 * Holds one hostname with its candidate IPv4 and IPv6 address strings.
 */
package app.httpdns;

import java.util.ArrayList;

public class HostConfig {
    public String hostname;
    public ArrayList<String> ip;
    public ArrayList<String> ipv6;
}
