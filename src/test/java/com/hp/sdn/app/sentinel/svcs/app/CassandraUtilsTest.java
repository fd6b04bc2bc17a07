/*
 * Checks CassandraUtils against a locally run Cassandra: finding and dropping tables, columns and
 * indexes, and running queries wrapped in its retry settings. Both tests share one keyspace, while
 * each test instance gets a table name of its own, so runs do not see each other's tables.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.sdn.app.sentinel.concurrency.ExecutionContext;
import com.hp.sdn.app.sentinel.serializer.PropertiesSerializer;
import com.hp.sdn.standin.LocalCassandra;
import com.hp.util.persistence.cassandra.entitymgr.ConnectionManager;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.serializers.StringSerializer;

import org.junit.BeforeClass;
import org.junit.Test;

public class CassandraUtilsTest {

    private static Keyspace ks;
    /**
     * nanoTime makes the name unique per test instance, so a rerun never finds an old table.
     */
    private final String table = "UtilsTable" + System.nanoTime();
    /**
     * Lookups of columns and indexes use this form, because Cassandra stores unquoted CQL names in
     * lower case.
     */
    private final String lower = table.toLowerCase();

    @BeforeClass
    public static void keyspace() throws Exception {
        LocalCassandra.ensureRunning();
        ks = ConnectionManager.getKeySpace();
        // Runs before the tests; the first test expects SENTINEL_CONFIG_CF to exist after it.
        CassandraConfigStore.create(ks, new ExecutionContext("test"), new PropertiesSerializer(), "any");
    }

    private static void cql(String statement) throws ConnectionException {
        ks.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF).withCql(statement).execute();
    }

    @Test
    public void findsAndDropsTablesColumnsAndIndexes() throws Exception {
        cql("create table " + table + " (id text primary key, val text)");
        assertTrue(CassandraUtils.columnFamilyExists(ks, CassandraConfigStore.SENTINEL_CONFIG_CF));
        assertTrue(CassandraUtils.columnFamilyExists(ks, table));
        // This table was never created, so the lookup must report it missing.
        assertFalse(CassandraUtils.columnFamilyExists(ks, table + "x"));
        assertTrue(CassandraUtils.columnExists(ks, lower, "val"));
        assertFalse(CassandraUtils.columnExists(ks, lower, "nope"));

        cql("create index " + lower + "_val on " + table + " (val)");
        // The new index may not show at once, so poll every 200 ms for up to 20 seconds; after
        // that the assert below fails.
        long end = System.currentTimeMillis() + 20000;
        while (!CassandraUtils.columnIndexExists(ks, lower, lower + "_val") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(CassandraUtils.columnIndexExists(ks, lower, lower + "_val"));
        CassandraUtils.dropIndex(ks, lower + "_val");
        assertFalse(CassandraUtils.columnIndexExists(ks, lower, lower + "_val"));
        CassandraUtils.dropTable(ks, table);
        assertFalse(CassandraUtils.columnFamilyExists(ks, table));
        // a drop of something missing is only logged
        CassandraUtils.dropIndex(ks, lower + "_val");
        CassandraUtils.dropTable(ks, table);
    }

    @Test
    public void queriesWithRetryWork() throws Exception {
        ColumnFamily<String, String> cf = ColumnFamily.newColumnFamily(
                CassandraConfigStore.SENTINEL_CONFIG_CF, StringSerializer.get(), StringSerializer.get());
        // The row key is the unique table name, so this row cannot clash with another run's; null
        // gives the column no TTL.
        ks.prepareColumnMutation(cf, table, "col").putValue("value", null).execute();
        assertEquals("value", CassandraUtils.addRetryForStringCols(ks.prepareQuery(cf))
                .getKey(table).getColumn("col").execute().getResult().getStringValue());
        // Exactly one row of system.schema_keyspaces names the test keyspace, read through the
        // retry wrapper for composite columns.
        assertEquals(1, CassandraUtils.addRetryForCompsiteCols(ks.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF))
                .withCql("select count(*) from system.schema_keyspaces where keyspace_name = '" + ks.getKeyspaceName() + "'")
                .execute().getResult().getRows().getRowByIndex(0).getColumns().getColumnByIndex(0).getLongValue());
    }
}
