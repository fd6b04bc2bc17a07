// Stand-in for the HP VAN SDN Controller: does the OSGi runtime's part for this module's components.
package com.hp.sdn.standin;

import com.hp.sdn.app.sentinel.svcs.app.impl.DefaultApplicationContext;
import com.hp.sdn.app.sentinel.svcs.app.impl.DomainNameResolverManager;
import com.hp.sdn.app.sentinel.svcs.app.impl.LogConfigService;
import com.hp.sdn.app.sentinel.svcs.app.impl.OrderedMessageDispatcher;
import com.hp.sdn.app.sentinel.svcs.app.impl.SentinelSchedulerManager;
import com.hp.sdn.app.sentinel.svcs.codec.json.impl.JsonCodecManager;
import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One controller: fills the components' references, activates them in dependency order,
 * and deactivates them in reverse order on stop.
 */
public final class StandInController {

    private static final Logger LOG = LoggerFactory.getLogger(StandInController.class);

    private static final String KERNEL_HOME = "org.eclipse.virgo.kernel.home";

    public final Team.Member node;
    public final OrderedMessageDispatcher msgBus = new OrderedMessageDispatcher();
    public final DefaultApplicationContext appCtx = new DefaultApplicationContext();
    public final LogConfigService logConfig = new LogConfigService();
    public final SentinelSchedulerManager scheduler = new SentinelSchedulerManager();
    public final DomainNameResolverManager resolver = new DomainNameResolverManager();
    public final JsonCodecManager codecs = new JsonCodecManager();

    private final List<Object> active = new ArrayList<>();

    private StandInController(Team.Member node) {
        this.node = node;
    }

    /**
     * Starts a controller as a node of the team, with Cassandra answering.
     */
    public static StandInController start(Team team, String name) {
        return start(team.join(name));
    }

    /**
     * Starts a controller on a node that has joined its team, with Cassandra answering.
     */
    public static StandInController start(Team.Member node) {
        if (System.getProperty(KERNEL_HOME) == null) {
            System.setProperty(KERNEL_HOME, new File("").getAbsolutePath());
        }
        LocalCassandra.ensureRunning();
        StandInController ctl = new StandInController(node);
        ctl.activate(ctl.msgBus);
        ctl.bind(ctl.appCtx, "sysInfoSvc", ctl.node);
        ctl.bind(ctl.appCtx, "coordSvc", ctl.node);
        ctl.bind(ctl.appCtx, "teamConfigSvc", ctl.node);
        ctl.bind(ctl.appCtx, "datastoreSvc", new DataStoreService<DataStoreContext>() { });
        ctl.bind(ctl.appCtx, "devOwnSvc", ctl.node);
        ctl.bind(ctl.appCtx, "msgBus", ctl.msgBus);
        ctl.activate(ctl.appCtx);
        ctl.bind(ctl.logConfig, "appCtx", ctl.appCtx);
        // Only this one property reaches activate, whereas OSGi Declarative Services passes every
        // component property, including component.name and component.id.
        ctl.activate(ctl.logConfig, Collections.<String, Object>singletonMap("startup.debug.enabled", false));
        ctl.activate(ctl.scheduler);
        ctl.activate(ctl.resolver);
        ctl.activate(ctl.codecs);
        return ctl;
    }

    /**
     * Deactivates the active components in reverse order.
     */
    public synchronized void stop() {
        for (int i = active.size() - 1; i >= 0; i--) {
            invoke(active.get(i), "deactivate");
            LOG.info("{} on {} deactivated", active.get(i).getClass().getSimpleName(), node);
        }
        active.clear();
    }

    private void bind(Object component, String field, Object service) {
        try {
            Field f = component.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(component, service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot bind " + field, e);
        }
    }

    private void activate(Object component, Object... args) {
        invoke(component, "activate", args);
        active.add(component);
        LOG.info("{} on {} active", component.getClass().getSimpleName(), node);
    }

    /**
     * Calls the component's method of that name, if it has one, as the runtime does.
     */
    private static void invoke(Object component, String name, Object... args) {
        try {
            // Searches only the methods declared by the component's own class, and calls the first
            // one with the right name and argument count whatever its parameter types. OSGi
            // Declarative Services also searches superclasses and matches activate and deactivate
            // by their parameter types.
            for (Method m : component.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    m.invoke(component, args);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot " + name + " " + component, e);
        }
    }

    /**
     * Runs one controller until Ctrl-C or the end of standard input.
     */
    public static void main(String[] args) throws IOException {
        final StandInController ctl = start(new Team(null), "controller");
        Runtime.getRuntime().addShutdownHook(new Thread(ctl::stop));
        LOG.info("Controller up: stop it with Ctrl-C or the end of standard input");
        while (System.in.read() >= 0) {
            // wait
        }
        System.exit(0);
    }
}
