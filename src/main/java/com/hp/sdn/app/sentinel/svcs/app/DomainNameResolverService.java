/*
 * Resolves a domain name to IP addresses, either blocking up to a given timeout or returning a
 * future.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.util.ip.IpAddress;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface DomainNameResolverService {
    List<IpAddress> getResolvedIpsSync(String domain, long timeout, TimeUnit unit);
    Future<List<IpAddress>> getResolvedIps(String domain);
}
