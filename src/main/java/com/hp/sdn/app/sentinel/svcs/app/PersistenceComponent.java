/*
 * Holds a reference to a KeyspaceProviderService that the declarative services runtime binds and
 * unbinds, and hands subclasses its keyspace. The keyspace is read fresh on each call, so
 * subclasses see null once the provider is gone.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.netflix.astyanax.Keyspace;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

/**
 * Base for declarative services that need the keyspace provided by the
 * KeyspaceProviderService.
 */
@Component(componentAbstract = true)
public abstract class PersistenceComponent {

    /**
     * Volatile because binding and unbinding can run on threads other than the callers of
     * getKeyspace.
     */
    @Reference(name = "KeyspaceProviderService")
    private volatile KeyspaceProviderService kspcProvider;
    
    protected Keyspace getKeyspace() {
        return (null != kspcProvider ? kspcProvider.get() : null);
    }

    protected void bindKeyspaceProviderService(KeyspaceProviderService kspcProvider) {
        this.kspcProvider = kspcProvider;
    }

    /**
     * Clears the field only if the service being removed is the one currently bound, so an unbind
     * that arrives after a newer bind does not wipe the new provider.
     */
    protected void unbindKeyspaceProviderService(KeyspaceProviderService service) {
        if (kspcProvider == service) {
            kspcProvider = null;
        }
    }
}
