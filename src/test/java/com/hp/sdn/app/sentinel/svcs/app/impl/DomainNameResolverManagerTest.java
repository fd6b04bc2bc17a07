/*
 * Checks the manager's lookups, activating it before each test and deactivating it after.
 * localhost resolves only to IPv4 addresses, and an IPv6 literal gives an empty list. A successful
 * lookup's Future is shared between calls. An unparsable name gives null and is not cached.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import static org.junit.Assert.*;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.util.ip.IpAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DomainNameResolverManagerTest {

    private final DomainNameResolverManager m = new DomainNameResolverManager();

    @Before
    public void setUp() {
        m.activate();
    }

    @After
    public void tearDown() {
        m.deactivate();
    }

    @Test
    public void localhostIPv4AndCached() {
        // Waits up to 10 seconds, and every address returned must be of the IPv4 family.
        List<IpAddress> ips = m.getResolvedIpsSync("localhost", 10, TimeUnit.SECONDS);
        assertTrue(ips.contains(IpAddress.valueOf("127.0.0.1")));
        for (IpAddress ip : ips) {
            assertEquals(IpAddress.Family.IPv4, ip.getFamily());
        }
        // Two asynchronous calls for the same name return the same Future object.
        assertSame(m.getResolvedIps("localhost"), m.getResolvedIps("localhost"));
        // an IPv6 address is dropped
        assertEquals(0, m.getResolvedIpsSync("::1", 10, TimeUnit.SECONDS).size());
    }

    @Test
    public void unresolvableGivesNull() throws Exception {
        // an invalid IPv6 literal fails at once, without DNS
        assertNull(m.getResolvedIpsSync("[::1", 10, TimeUnit.SECONDS));
        // nor is a failed lookup kept for asynchronous callers
        Future<List<IpAddress>> failed = m.getResolvedIps("[::1");
        // The failed lookup completes with null instead of an exception.
        assertNull(failed.result(10, TimeUnit.SECONDS));
        assertNotSame(failed, m.getResolvedIps("[::1"));
    }
}
