/*
 * Plain holder pairing a label with a list of host addresses.
 */
package app.net.connect;

import app.net.address.HostAddress;

import java.util.List;

public class AddressBatch {

    public String label;
    public List<HostAddress> addresses;
}
