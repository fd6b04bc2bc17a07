/*
 * Resolves domain names to IPv4 addresses without blocking the caller. One future per domain is
 * kept in a Guava cache capped at 5000 entries, each expiring 24 hours after it was written.
 * Lookups run on a fixed pool of four low-priority threads with a 500-slot queue. A failed lookup
 * is turned into a successful null result and removed from the cache, so the next request retries
 * it. The synchronous variant waits on that future and also evicts empty results.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.Futures;
import com.hp.sdn.app.sentinel.concurrency.Promise;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.svcs.app.DomainNameResolverService;
import com.hp.util.ip.IpAddress;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class DomainNameResolverManager implements DomainNameResolverService {

    private static final Logger logger = LoggerFactory.getLogger(DomainNameResolverManager.class.getName());

    /**
     * The cache holds futures rather than lists, so concurrent callers for the same domain share
     * one in-flight lookup instead of starting several.
     */
    private Cache<String, Future<List<IpAddress>>> cache;
    private static final int cacheSize = 5000;
    private static final long entryTTL = 86400;  // 24 hrs
    ExecutorService pool;

    @Activate
    protected void activate() {
        logger.info("Activating DomainNameResolverManager");

        //prepare the cache
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .expireAfterWrite(entryTTL, TimeUnit.SECONDS)
                .build();

        //prepare the thread-pool
        this.pool = new ThreadPoolExecutor(4
                , 4
                , 0L
                , TimeUnit.MILLISECONDS
                , new ArrayBlockingQueue<Runnable>(500)
                , new ThreadFactoryBuilder().setNameFormat("DomainNameResolver-pool-%d").setPriority(Thread.MIN_PRIORITY).build()
        );

        logger.info("Activated DomainNameResolverManager");
    }

    @Deactivate
    final void deactivate() {
        logger.info("De-Activating DomainNameResolverManager");
        // shutdownNow interrupts running lookups and drops queued ones. cleanUp only performs
        // pending cache maintenance and does not empty the cache.
        pool.shutdownNow();
        cache.cleanUp();
        logger.info("De-Activated DomainNameResolverManager");
    }

    @Override
    public List<IpAddress> getResolvedIpsSync(String domain, long timeout, TimeUnit timeUnit) {
        try {
            // Blocks for up to the given timeout. A timeout or other exception is logged and
            // yields null. A lookup that failed has already been recovered to null, which is then
            // evicted below.
            List<IpAddress> result = getResolvedIps(domain).result(timeout, timeUnit);

            //dont cache if its an empty result
            if (null == result || result.isEmpty())
                cache.invalidate(domain);

            return result;
        } catch (Exception e) {  //returns null instead of an exception
            logger.warn("Error getting resolved ips for domain - {} synchronously - {} ", domain, e.getCause());
        }
        return null;
    }

    @Override
    public Future<List<IpAddress>> getResolvedIps(final String domain) {

        try {
            // The loader runs only when the domain is absent. Otherwise the cached future is
            // returned, whether it is still pending or already completed.
            final Future<List<IpAddress>> ips = cache.get(domain, new Callable<Future<List<IpAddress>>>() {
                @Override
                public Future<List<IpAddress>> call() throws Exception {
                    return resolveDNS(domain);
                }
            });
            //a lookup that failed while it was being cached is not kept either
            ips.onSuccess(new Proc1<List<IpAddress>>() {
                @Override
                public void call(List<IpAddress> resolved) {
                    if (null == resolved)
                        cache.asMap().remove(domain, ips);
                }
            });
            return ips;
        } catch (ExecutionException e) {
            logger.error("Exception occured while resolving domain name - " + domain, e);
            return Futures.failure(e);
        }
    }

    private Future<List<IpAddress>> resolveDNS(final String domain) {
        final Promise<List<IpAddress>> promise = Promise.create();
        try {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.info("Resolving domain - {}", domain);
                        List<IpAddress> resolvedIps = new ArrayList<>();
                        // Throws UnknownHostException for an unresolvable name, which completes
                        // the promise with a failure.
                        InetAddress[] inetAddresses = InetAddress.getAllByName(domain);
                        for (InetAddress inetAddress : inetAddresses) {
                            IpAddress domainIp = checkIfValidIp(inetAddress.getHostAddress());
                            if (null != domainIp)
                                resolvedIps.add(domainIp);
                        }
                        promise.completeWithSuccess(resolvedIps);
                    } catch (Exception e) {
                        promise.completeWithFailure(e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            promise.completeWithFailure(e);
        }

        // Every failure, including a rejected submission, becomes a successful null result.
        // Callers therefore see null rather than a failed future.
        return promise.recover(new Func1<Exception, List<IpAddress>>() {
            @Override
            @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
            public List<IpAddress> apply(Exception e) {
                logger.error("Failed to resolve DNS address - " + domain);
                logger.error("Reason - {}", e.toString());
                //dont cache a failed lookup
                cache.invalidate(domain);
                return null;
            }
        });
    }

    private IpAddress checkIfValidIp(String ip) {
        IpAddress domainIp = null;
        try {
            domainIp = IpAddress.valueOf(ip);
            if (domainIp.getFamily() != IpAddress.Family.IPv6) {
                return domainIp;
            } else {
                logger.warn("IPV6 is not supported yet..");
                return null;
            }

        } catch (IllegalArgumentException e) {
            logger.warn("Not a valid ip address - {}", ip);
            return domainIp;
        }
    }


}
