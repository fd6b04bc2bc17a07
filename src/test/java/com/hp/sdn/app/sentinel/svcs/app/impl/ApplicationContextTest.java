package com.hp.sdn.app.sentinel.svcs.app.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;

import com.codahale.metrics.MetricRegistry;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.devown.OwnerState;
import com.hp.sdn.app.sentinel.concurrency.ExecutionContext;
import com.hp.sdn.app.sentinel.concurrency.Futures;
import com.hp.sdn.app.sentinel.data.Func0;
import com.hp.sdn.app.sentinel.data.Proc0;
import com.hp.sdn.app.sentinel.messages.PropertyChangeEvent;
import com.hp.sdn.app.sentinel.msg.Message;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.msg.PortableTypedEvent;
import com.hp.sdn.app.sentinel.serializer.PropertiesSerializer;
import com.hp.sdn.app.sentinel.svcs.app.KeyspaceManagerTest;
import com.hp.sdn.app.sentinel.svcs.app.PropertyManager;
import com.hp.sdn.standin.StandInController;
import com.hp.sdn.standin.Team;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.util.dcord.Namespace;
import com.hp.util.ip.IpAddress;
import com.hp.util.persistence.cassandra.entitymgr.ConnectionManager;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The application context and log configuration of a team of two controllers.
 */
public class ApplicationContextTest {

    private static final IpAddress TEAM_IP = IpAddress.valueOf("192.0.2.10");
    /**
     * Holds lines such as "a ping" or "b changed ERROR", written by the handlers of both nodes.
     */
    private static final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private static StandInController a;
    private static StandInController b;

    /**
     * A plain message, so it stays on the node that posts it.
     */
    static class Ping implements Message {
    }

    /**
     * Portable, so posting it also delivers it to the other node.
     */
    static class TeamPing extends PortableTypedEvent<String, String> {
        private static final long serialVersionUID = 1L;
    }

    @BeforeClass
    public static void startTeam() {
        // A keyspace name of its own keeps properties saved by earlier runs out of this one.
        System.setProperty(ConnectionManager.KEYSPACE_PROPERTY, "team" + System.nanoTime());
        Team team = new Team(TEAM_IP);
        a = StandInController.start(team, "a");
        b = StandInController.start(team, "b");
        for (final StandInController node : Arrays.asList(a, b)) {
            node.appCtx.addHandler(PropertyChangeEvent.class, new MessageHandler<PropertyChangeEvent>() {
                public void handle(PropertyChangeEvent msg) {
                    seen.add(node.node + " changed " + msg.payload().getString("log.level", "-"));
                }
            });
            node.appCtx.addHandler(Ping.class, new MessageHandler<Ping>() {
                public void handle(Ping msg) {
                    seen.add(node.node + " ping");
                }
            });
            node.appCtx.addHandler(TeamPing.class, new MessageHandler<TeamPing>() {
                public void handle(TeamPing msg) {
                    // getNode names the sender; isLocal is true only on the node that posted the
                    // event.
                    seen.add(node.node + " team ping from " + msg.getNode() + " " + msg.getNode().isLocal());
                }
            });
        }
    }

    @AfterClass
    public static void stopTeam() {
        b.stop();
        a.stop();
        // Cleared so the keyspace name does not outlast this class.
        System.clearProperty(ConnectionManager.KEYSPACE_PROPERTY);
    }

    /**
     * Takes n lines, waiting up to 10 seconds for each; a timeout adds null, and the set ignores
     * the order in which the nodes answer.
     */
    private static Set<String> next(int n) throws InterruptedException {
        Set<String> got = new HashSet<>();
        for (int i = 0; i < n; i++) {
            got.add(seen.poll(10, TimeUnit.SECONDS));
        }
        return got;
    }

    private static Proc0 record(final List<String> ran, final String what) {
        return new Proc0() {
            public void call() {
                ran.add(what);
            }
        };
    }

    @Test
    public void configurationIsKeptInCassandra() throws Exception {
        PropertyManager pm = (PropertyManager) a.appCtx.config();
        pm.setProperty("s", "text");
        pm.setProperty("n", 42);
        // Larger than an int, to show that the long survives the reload at the fresh controller.
        pm.setProperty("l", 5000000000L);
        pm.setProperty("ip", "192.0.2.1");
        pm.setProperty("plain", "not encrypted");
        pm.setEncryptedProperty("secret", "pw");
        assertEquals("text", pm.getString("s", "d"));
        assertEquals("d", pm.getString("absent", "d"));
        assertEquals(42, pm.getInt("n", 0));
        assertEquals(Integer.valueOf(42), pm.getAs("n", Integer.class, 0));
        // n holds an Integer, so asking for a String gives the default.
        assertEquals("d", pm.getAs("n", String.class, "d"));
        assertEquals(InetAddress.getByName("192.0.2.1"), pm.getIp("ip", null));
        assertEquals("pw", pm.getEncryptedString("secret", "d"));
        // A value set without encryption cannot be decrypted, so the default comes back.
        assertEquals("d", pm.getEncryptedString("plain", "d"));
        // under a key of its own, kept beside the configuration
        assertEquals(16, Files.size(Paths.get(PropertyManager.getAbsoluteConfigPath("sentinel.key"))));
        pm.clearProperty("n");
        // Once the property is cleared the default 7 wins, here and after the reload.
        assertEquals(7, pm.getInt("n", 7));
        assertTrue(a.appCtx.isEnabled());
        a.appCtx.setStatus(false);
        assertFalse(a.appCtx.isEnabled());
        // Drains two lines from the queue so they do not reach a later test.
        next(2);

        // Not teamed, but on the same keyspace name, so it loads what a saved, including the
        // disabled status.
        StandInController fresh = StandInController.start(new Team(null), "fresh");
        try {
            PropertyManager reloaded = (PropertyManager) fresh.appCtx.config();
            assertFalse(fresh.appCtx.isEnabled());
            assertEquals("pw", reloaded.getEncryptedString("secret", "d"));
            assertEquals(5000000000L, reloaded.getLong("l", 0));
            assertEquals(7, reloaded.getInt("n", 7));
            assertFalse(fresh.appCtx.isTeamed());
            // Without a team IP the context reports the undetermined IPv4 address.
            assertEquals(IpAddress.UNDETERMINED_IPv4, fresh.appCtx.getTeamIp());
        } finally {
            fresh.stop();
            // Restored in finally so later tests find a enabled, and two more lines are drained.
            a.appCtx.setStatus(true);
            next(2);
        }
    }

    @Test
    public void commitReloadsTheTeamAndItsLogLevel() throws Exception {
        a.appCtx.config().setProperty("log.level", "ERROR");
        a.appCtx.config().setProperty("log.debug.enabled", false);
        // commit saves and informs the team, so both nodes handle a PropertyChangeEvent and b
        // takes on the new level.
        a.appCtx.config().commit();
        assertEquals(new HashSet<>(Arrays.asList("a changed ERROR", "b changed ERROR")), next(2));
        assertEquals("ERROR", b.logConfig.getLogLevel());
        // The level lands on the application's logback logger, which both nodes share in this one
        // JVM.
        assertEquals(Level.ERROR, ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.hp.sdn.app.sentinel")).getLevel());
    }

    @Test
    public void logConfigurationIsAppliedAndSaved() throws Exception {
        // Debug is enabled together with WARN; the checks show that debug wins on the logger and
        // that both values are saved in sentinel.properties.
        a.logConfig.setLogConfiguration("WARN", true);
        // Drains two lines, as after commit.
        next(2);
        assertEquals("WARN", a.logConfig.getLogLevel());
        assertTrue(b.logConfig.isDebugEnabled());
        assertEquals(Level.DEBUG, ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.hp.sdn.app.sentinel")).getLevel());
        PropertiesConfiguration saved = a.appCtx.getStore(new PropertiesSerializer(), "sentinel.properties").loadSync();
        assertEquals("WARN", saved.getString("log.level"));
        assertTrue(saved.getBoolean("log.debug.enabled"));
        // The log file sits under the kernel home given by the system property.
        assertEquals(System.getProperty("org.eclipse.virgo.kernel.home") + "/log/sentinel.log", a.logConfig.getLogLocation());
    }

    @Test
    public void portableEventsReachTheTeamAndOthersStayLocal() throws Exception {
        a.appCtx.post(new Ping());
        a.appCtx.post(new TeamPing());
        // Ping reaches only a, while TeamPing reaches both nodes, with isLocal true on a and false
        // on b.
        assertEquals(new HashSet<>(Arrays.asList("a ping", "a team ping from a true", "b team ping from a false")), next(3));
        // No fourth line within 300 ms: b never saw the Ping and nothing arrived twice.
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void roleCallbacksRunForTheLocalSystemOnly() {
        List<String> ran = new CopyOnWriteArrayList<>();
        a.appCtx.onPromotion(record(ran, "promoted"));
        a.appCtx.onDemotion(record(ran, "demoted"));
        a.appCtx.onActive(record(ran, "active"));
        b.node.setRole(SystemRole.LEADER);
        b.node.setRole(SystemRole.MEMBER);
        // Role changes on b run none of a's callbacks.
        assertTrue(ran.isEmpty());
        a.node.setRole(SystemRole.LEADER);
        assertTrue(a.appCtx.isTeamLeader());
        a.node.setRole(SystemRole.MEMBER);
        assertEquals(SystemRole.MEMBER, a.appCtx.getRole());
        a.node.setStatus(SystemStatus.ACTIVE);
        // LEADER ran the promotion callback, the step back to MEMBER ran demotion, and ACTIVE ran
        // the active callback, in that order.
        assertEquals(Arrays.asList("promoted", "demoted", "active"), ran);
    }

    @Test
    public void onActiveRunsAtOnceWhenActivatedOnAnActiveSystem() {
        Team.Member up = new Team(null).join("up");
        // The member is already active before the controller starts, so onActive runs the callback
        // during registration.
        up.setStatus(SystemStatus.ACTIVE);
        StandInController c = StandInController.start(up);
        try {
            List<String> ran = new CopyOnWriteArrayList<>();
            c.appCtx.onActive(record(ran, "active"));
            assertEquals(Arrays.asList("active"), ran);
        } finally {
            c.stop();
        }
    }

    @Test
    public void teamAndDevices() {
        assertTrue(a.appCtx.isTeamed());
        assertEquals(TEAM_IP, a.appCtx.getTeamIp());
        a.appCtx.<String, String>getDistributedMap(Namespace.valueOf("ns")).put("k", "v");
        // The distributed map of a namespace is shared, so b reads what a put.
        assertEquals("v", b.appCtx.<String, String>getDistributedMap(Namespace.valueOf("ns")).get("k"));
        DataPathId dpid = DataPathId.valueOf(42);
        a.node.setOwnerState(dpid, OwnerState.MASTER);
        assertTrue(a.appCtx.isMaster(dpid));
        // Mastership is per node: a is master of the datapath, and b has no ownership of it.
        assertFalse(b.appCtx.isMaster(dpid));
        assertEquals(OwnerState.NONE, b.appCtx.ownerStateFor(dpid));
        assertEquals(a.node.getId(), a.appCtx.sysId());
    }

    @Test
    public void servicesStopOnDeactivate() throws Exception {
        StandInController c = StandInController.start(new Team(null), "c");
        MetricRegistry metrics = c.appCtx.metricRegistry();
        metrics.counter("sentinel.test").inc();
        ObjectName jmxName = new ObjectName("metrics:name=sentinel.test,*");
        // The counter is exported to the platform MBean server under the metrics domain.
        assertEquals(1, ManagementFactory.getPlatformMBeanServer().queryNames(jmxName, null).size());
        ExecutionContext ec = c.appCtx.executionContext();
        assertEquals("done", Futures.future(ec, new Func0<String>() {
            public String apply() {
                return "done";
            }
        }).result(5, TimeUnit.SECONDS));
        PropertiesSerializer ser = new PropertiesSerializer();
        // The same serializer and name give the same store.
        assertSame(c.appCtx.getStore(ser, "x"), c.appCtx.getStore(ser, "x"));
        List<String> ran = new CopyOnWriteArrayList<>();
        c.appCtx.onPromotion(record(ran, "promoted"));

        c.stop();
        // After stop the execution context is terminated, the MBean is gone, role changes run no
        // callbacks and the keyspace pools are closed.
        assertTrue(ec.isTerminated());
        assertTrue(ManagementFactory.getPlatformMBeanServer().queryNames(jmxName, null).isEmpty());
        c.node.setRole(SystemRole.LEADER);
        assertTrue(ran.isEmpty());
        assertEquals(Collections.emptyList(), KeyspaceManagerTest.openPools(c.appCtx.get()));
    }
}
