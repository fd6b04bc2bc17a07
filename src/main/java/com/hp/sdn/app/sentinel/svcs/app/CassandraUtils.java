/*
 * Static helpers that query the Cassandra system tables to check whether a table, a column or an
 * index exists, and that drop tables and indexes through CQL. Each existence check runs a prepared
 * count(*) query and reads the single count cell. The same constant column family serves only as
 * the handle for running CQL, and a shared 20-attempt retry policy can be attached to queries.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.Composite;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.ColumnFamilyQuery;
import com.netflix.astyanax.retry.ConstantBackoff;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.serializers.CompositeSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.Iterator;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to check cassandra table/column existence
 */
public final class CassandraUtils {

    private CassandraUtils() {}

    private static final Logger logger = LoggerFactory.getLogger(CassandraUtils.class);

    /**
     * Serves only as the handle for preparing CQL queries; its composite key and string column
     * serializers decode the rows that count(*) returns.
     */
    public static final ColumnFamily<Composite, String> CQL3_COMPOSITE_CF = ColumnFamily.newColumnFamily(
            "schema_columnfamilies",
            CompositeSerializer.get(),
            StringSerializer.get()
    );

    private static final int BASE_SLEEP_MS = 200;

    /**
     * With the 200 ms pause this allows about 20 * 200 = 4000 ms of sleeping before giving up.
     */
    private static final int NUM_RETRIES = 20;

    public static final RetryPolicy RETRY_POLICY = new ConstantBackoff(BASE_SLEEP_MS, NUM_RETRIES);

    /**
     * Matches the name as given and also in lower case, since Cassandra stores unquoted CQL names
     * lower-cased, e.g. "SentinelConfigs" also matches "sentinelconfigs".
     */
    public static boolean columnFamilyExists(Keyspace keyspace, String name) throws ConnectionException {
        CqlResult<Composite, String> res = keyspace.prepareQuery(CQL3_COMPOSITE_CF)
            .withCql("select count(*) from system.schema_columnfamilies where keyspace_name=? and columnfamily_name in (?, ?)")
            .asPreparedStatement()
            .withStringValue(keyspace.getKeyspaceName())
            .withStringValue(name)
            .withStringValue(name.toLowerCase(Locale.ENGLISH))
            .execute()
            .getResult();

        Iterator<Row<Composite, String>> iter = res.getRows().iterator();
        // count(*) returns one row with one long cell; if no row comes back, the count is taken as
        // 0.
        long n = iter.hasNext() ? iter.next().getColumns().getColumnByIndex(0).getLongValue() : 0L;

        return n > 0;
    }

    /**
     * Matches the table and column names exactly, with no lower-case fallback.
     */
    public static boolean columnExists(Keyspace keyspace, String columnfamily_name, String column_name) throws ConnectionException {

        CqlResult<Composite, String> res = keyspace.prepareQuery(CQL3_COMPOSITE_CF)
                .withCql("SELECT count(*) FROM system.schema_columns WHERE keyspace_name = ? and columnfamily_name = ? and column_name = ?")
                .asPreparedStatement()
                .withStringValue(keyspace.getKeyspaceName())
                .withStringValue(columnfamily_name)
                .withStringValue(column_name)
                .execute()
                .getResult();

        Iterator<Row<Composite, String>> iter = res.getRows().iterator();
        long n = iter.hasNext() ? iter.next().getColumns().getColumnByIndex(0).getLongValue() : 0L;

        return n > 0;
    }

    /**
     * Binds the keyspace name to table_name and "tableName.indexName" to index_name, e.g. table
     * "flows" and index "by_ip" give "flows.by_ip".
     */
    public static boolean columnIndexExists(Keyspace keyspace, String tableName, String indexName) throws ConnectionException {

        CqlResult<Composite, String> res = keyspace.prepareQuery(CQL3_COMPOSITE_CF)
                .withCql("SELECT count(*) from system.\"IndexInfo\" WHERE table_name = ? and index_name = ?")
                .asPreparedStatement()
                .withStringValue(keyspace.getKeyspaceName())
                .withStringValue(tableName+"."+indexName)
                .execute()
                .getResult();

        Iterator<Row<Composite, String>> iter = res.getRows().iterator();
        long n = iter.hasNext() ? iter.next().getColumns().getColumnByIndex(0).getLongValue() : 0L;

        logger.info("Index exists ? - {} and no of index found - {}", n>0, n);
        return n > 0;

    }

    /**
     * The name goes into the CQL unquoted, so Cassandra's case folding applies; failures are
     * logged and not thrown.
     */
    public static void dropTable(Keyspace keyspace, String name) {
        try {
            keyspace.prepareQuery(CQL3_COMPOSITE_CF)
                    .setConsistencyLevel(ConsistencyLevel.CL_QUORUM)
                    .withCql("drop table "+ name)
                    .execute();
        }catch (Exception e) {
            logger.warn("Error dropping table {}", name, e);
        }
    }

    /**
     * Same rules as dropTable: name unquoted, quorum consistency, errors only logged.
     */
    public static void dropIndex(Keyspace keyspace, String name) {
        try {
            keyspace.prepareQuery(CQL3_COMPOSITE_CF)
                    .setConsistencyLevel(ConsistencyLevel.CL_QUORUM)
                    .withCql("drop index "+ name)
                    .execute();
        } catch (Exception e) {
            logger.warn("Error dropping index {}", name, e);
        }

    }

    /**
     * Returns the same query with the 20-attempt policy; there is one overload per row key type.
     */
    public static ColumnFamilyQuery<String, String> addRetryForStringCols( ColumnFamilyQuery<String, String> query) {
        return query.withRetryPolicy(RETRY_POLICY);
    }

    public static ColumnFamilyQuery<Composite, String> addRetryForCompsiteCols( ColumnFamilyQuery<Composite, String> query) {
        return query.withRetryPolicy(RETRY_POLICY);
    }
}
