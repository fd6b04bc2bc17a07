/*
 * Owns one metrics registry and a JMX reporter for it that shows durations in microseconds.
 * activate starts the reporter; deactivate stops it, removes every metric and sets the registry to
 * null, so after that getRegistry returns null and a later activate starts no reporter.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;

import java.util.concurrent.TimeUnit;

public final class MetricRegistryProvider 
{
    private JmxReporter reporter;
    private MetricRegistry registry = new MetricRegistry();


    public MetricRegistry getRegistry() { 
        return registry; 
    }
 
 
    public void activate() { 
        startReporter();
    }


    public void deactivate() {
        stopReporter();
        registry.removeMatching(MetricFilter.ALL);
        registry = null;  // IMPROVE: make final and factor to avoid NPEs
    }


    private void startReporter() 
    {
        // A running reporter is stopped first, so calling activate twice leaves one reporter, not
        // two.
        if (reporter != null) stopReporter();
        if (registry != null) {
            reporter = JmxReporter.forRegistry(registry)
                .convertDurationsTo(TimeUnit.MICROSECONDS)
                .build();
            reporter.start();
        }
    }


    private void stopReporter() {
        if (reporter != null) {
            reporter.stop();
            reporter = null;
        }
    }

    JmxReporter reporter() { return reporter; }
}
