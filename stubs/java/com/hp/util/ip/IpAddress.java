// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.ip;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * An IPv4 or IPv6 address, equal by value.
 */
public final class IpAddress {

    public enum Family { IPv4, IPv6 }

    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");

    public static final IpAddress UNDETERMINED_IPv4 = valueOf("0.0.0.0");

    private final InetAddress address;

    private IpAddress(InetAddress address) {
        this.address = address;
    }

    /**
     * Parses an IPv4 or IPv6 literal; no name is looked up.
     *
     * @throws IllegalArgumentException for anything else
     */
    public static IpAddress valueOf(String text) {
        // a text with ':' is taken by InetAddress as an IPv6 literal only
        if (text == null || !(IPV4.matcher(text).matches() || text.indexOf(':') >= 0)) {
            throw new IllegalArgumentException("Not an IP address: " + text);
        }
        try {
            return new IpAddress(InetAddress.getByName(text));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + text, e);
        }
    }

    public Family getFamily() {
        return address instanceof Inet4Address ? Family.IPv4 : Family.IPv6;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && address.equals(((IpAddress) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return address.getHostAddress();
    }
}
