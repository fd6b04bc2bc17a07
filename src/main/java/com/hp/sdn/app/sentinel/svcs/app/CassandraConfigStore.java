/*
 * Saves and loads one serialized object as a chunked blob in the SentinelConfigs column family,
 * with optional gzip, using Astyanax chunked storage at quorum consistency. Save and load each run
 * as a future on the executor and link the serializer to the chunk writer or reader through a
 * pipe. One task on the executor fills the pipe while the future's own task drains it, so the
 * executor must be able to run both at once. PipeTask passes the filling side's exception to the
 * reading side when the pipe reaches end of data.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.Futures;
import com.hp.sdn.app.sentinel.config.AbstractAsyncConfigStore;
import com.hp.sdn.app.sentinel.data.Func0;
import com.hp.sdn.app.sentinel.data.Proc0;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.serializer.Serializer;
import com.hp.sdn.app.sentinel.utils.IOUtils;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.NotFoundException;
import com.netflix.astyanax.connectionpool.exceptions.OperationTimeoutException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.recipes.storage.CassandraChunkedStorageProvider;
import com.netflix.astyanax.recipes.storage.ChunkedStorage;
import com.netflix.astyanax.recipes.storage.ChunkedStorageProvider;
import com.netflix.astyanax.retry.ConstantBackoff;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.serializers.StringSerializer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.cassandra.thrift.TimedOutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CassandraConfigStore<T> extends AbstractAsyncConfigStore<T> {

    private static final Logger logger = LoggerFactory.getLogger(CassandraConfigStore.class);

    public static final String SENTINEL_CONFIG_CF = "SentinelConfigs";

    /**
     * Used as both the pipe buffer and the stored chunk size: 16 * 1024 = 16384 bytes.
     */
    public static final int CHUNK_SIZE = 16 * 1024;

    /**
     * Compared case-insensitively by the four-argument constructor, so a name such as "routes.GZ"
     * turns compression on.
     */
    public static final String COMPRESS_EXT = ".gz";

    private final ExecutorService es;

    private final Serializer<T> serializer;

    private final String configName;

    private final ChunkedStorageProvider provider;

    private final boolean compress;

    public CassandraConfigStore(
            ExecutorService es,
            Keyspace keyspace,
            Serializer<T> serializer,
            String configName,
            boolean compress) throws ConnectionException {

        // Runs before any field is set, so a keyspace error here aborts the constructor with
        // ConnectionException.
        initColumnFamily(keyspace);

        this.es = es;
        this.serializer = serializer;
        this.configName = configName;
        this.compress = compress;
        this.provider = new CassandraChunkedStorageProvider(keyspace, SENTINEL_CONFIG_CF)
            .setReadConsistencyLevel(ConsistencyLevel.CL_QUORUM)
            .setWriteConsistencyLevel(ConsistencyLevel.CL_QUORUM);
    }

    /**
     * Swaps the order of keyspace and executor to tell it apart from the five-argument
     * constructor, and derives compress from the name, e.g. "topo.json.gz" gives true and
     * "topo.json" gives false.
     */
    public CassandraConfigStore(
            Keyspace keyspace,
            ExecutorService es,
            Serializer<T> serializer,
            String configName) throws ConnectionException {

        this(es, keyspace, serializer, configName, configName.toLowerCase(Locale.ENGLISH).endsWith(COMPRESS_EXT));
    }

    public static <T> CassandraConfigStore<T> create(Keyspace keyspace, ExecutorService es, Serializer<T> serializer, String configName, boolean compress)
            throws ConnectionException {
        return new CassandraConfigStore<>(es, keyspace, serializer, configName, compress);
    }

    public static <T> CassandraConfigStore<T> create(Keyspace keyspace, ExecutorService es, Serializer<T> serializer, String configName)
            throws ConnectionException {
        return new CassandraConfigStore<>(keyspace, es, serializer, configName);
    }

    /**
     * The check and the create both run under the class lock, so stores built at the same moment
     * in this class loader do not both try to create the family.
     */
    private static synchronized void initColumnFamily(Keyspace keyspace) throws ConnectionException {
        if(keyspace.describeKeyspace().getColumnFamily(SENTINEL_CONFIG_CF) == null) {
            logger.info("Column family {} does not exist. Creating.", SENTINEL_CONFIG_CF);
            ColumnFamily<String, String> cf = ColumnFamily.newColumnFamily(
                    SENTINEL_CONFIG_CF,
                    StringSerializer.get(),
                    StringSerializer.get()
            );
            keyspace.createColumnFamily(cf, null);
        }
    }

    @Override
    public Future<Void> save(final T data) {
        // All of the work runs on the executor; the future completes when the chunk writer has
        // stored every chunk.
        final Future<Void> future = Futures.future(es, new Proc0() {
            public void call() throws Exception {
                logger.info("Saving configuration {}", configName);
                // The serializer blocks once 16384 unread bytes fill the pipe, and resumes as the
                // writer consumes them.
                PipedInputStream pipeIn = new PipedInputStream(CHUNK_SIZE);
                PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
                final SerializerTask task = new SerializerTask(pipeOut, data);
                try {
                    // The serializer runs on another executor thread as the producer, while this
                    // thread feeds the chunk writer as the consumer.
                    es.execute(task);
                    // the serializer's failure reaches the writer at the end of the data, so nothing is kept
                    ChunkedStorage.newWriter(provider, configName, task.reader(pipeIn))
                        .withChunkSize(CHUNK_SIZE)
                        .withConcurrencyLevel(4)
                        .call();
                    logger.info("Sucesfully saved configuration {}", configName);
                } finally {
                    // Closing the read end also ends the producer if the writer failed early: its
                    // next write to the pipe throws IOException instead of blocking forever.
                    IOUtils.closeQuietly(pipeIn);
                }
            }
        });
        // Only logs; the future is returned as is.
        future.onFailure(new Proc1<Exception>() {
            public void call(Exception e) throws Exception {
                logger.warn("Error saving configuration file {}", configName, e);
            }
        });
        return future;
    }

    @Override
    public Future<T> load() {
        Future<T> future = Futures.future(es, new Func0<T>() {
            public T apply() throws Exception {
                logger.info("Loading configuration from {}", configName);
                PipedInputStream pipeIn = new PipedInputStream(CHUNK_SIZE);
                PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
                try {
                    // Reading the metadata first lets a NotFoundException, handled below, end the
                    // load with null before a reader task is started.
                    provider.readMetadata(configName);
                    ChunkedReadTask task = new ChunkedReadTask(pipeOut);
                    es.execute(task);
                    // Wrapped so that a failed chunk read makes deserialize fail at end of data
                    // rather than parse a truncated stream.
                    InputStream in = task.reader(pipeIn);
                    T res = serializer.deserialize(compress ? new GZIPInputStream(in) : in);
                    logger.info("Succesfully read and parsed {}", configName);
                    return res;
                } catch (OperationTimeoutException | TimedOutException toe){
                    logger.error("Error in reading data - {}", toe.getClass().getSimpleName());
                    return null;
                } catch(NotFoundException e) {
                    logger.info("No saved configuration {}", configName);
                    return null;
                } finally {
                    IOUtils.closeQuietly(pipeIn);
                }
            }
        });
        future.onFailure(new Proc1<Exception>() {
            public void call(Exception e) throws Exception {
                // Exceptions other than OperationTimeoutException are logged together with their
                // stack trace.
                if (e instanceof OperationTimeoutException) {
                    logger.warn("Error loading configuration file {}", configName, e.getMessage());
                } else {
                    logger.warn("Error loading configuration file {}", configName, e);
                }
            }
        });
        return future;
    }

    @Override
    public void delete() {
        // Returns before the delete runs; any error is only logged, and callers get no result.
        es.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ChunkedStorage.newDeleter(provider, configName).call();
                } catch (Exception e) {
                    logger.warn("Error deleting chunked storage", e);
                }
            }
        });
    }

    /**
     * Fixed pauses of 200 ms for the chunk reader, bounded by NUM_RETRIES, so at most about 5 *
     * 200 = 1000 ms of sleeping.
     */
    private static final int BASE_SLEEP_MS = 200;

    private static final int NUM_RETRIES = 5;

    private static final RetryPolicy RETRY_POLICY = new ConstantBackoff(BASE_SLEEP_MS, NUM_RETRIES);

    /**
     * Writes into a pipe; its reader sees the task's failure at the end of the data.
     */
    private abstract static class PipeTask implements Runnable {

        /**
         * Written by the producing thread and read by the consuming thread, hence volatile.
         */
        volatile Exception failure;

        InputStream reader(InputStream in) {
            return new FilterInputStream(in) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // A negative count means end of stream; both tasks record failure before their
                    // finally block closes the pipe, so by the time the reader sees -1 a failure
                    // is already visible.
                    int n = super.read(b, off, len);
                    if (n < 0 && failure != null) {
                        throw new IOException("Error writing the data", failure);
                    }
                    return n;
                }
            };
        }
    }

    /**
     * Inner class, so it uses the store's serializer and compress flag.
     */
    private final class SerializerTask extends PipeTask {

        private final OutputStream out;

        private final T data;

        SerializerTask(OutputStream out, T data) {
            this.out = out;
            this.data = data;
        }

        @Override
        public void run() {
            OutputStream tmpout = null;
            try {
                tmpout = compress ? new GZIPOutputStream(out) : out;
                serializer.serialize(data, tmpout);
            } catch (Exception e) {
                logger.warn("Error serializing data", e);
                // Must be set before the finally closes the pipe, or the consumer could reach end
                // of data without seeing the failure.
                failure = e;
            } finally {
                // Closing the gzip stream writes its trailer; out is closed separately as well,
                // covering the case where the GZIPOutputStream constructor threw and tmpout is
                // still null.
                IOUtils.closeQuietly(tmpout);
                IOUtils.closeQuietly(out);
            }
        }

    }

    private final class ChunkedReadTask extends PipeTask {

        private final OutputStream out;

        ChunkedReadTask(OutputStream out) {
            this.out = out;
        }

        @Override
        public void run() {
            try {
                // Writes the stored chunks into the pipe, four fetched at a time, retrying with
                // RETRY_POLICY.
                ChunkedStorage.newReader(provider, configName, out)
                    .withConcurrencyLevel(4)
                    .withRetryPolicy(RETRY_POLICY)
                    .call();
            } catch (Exception e){
                logger.warn("Error reading chunks", e.getMessage());
                // Recorded before the close below so that the reader sees it at end of stream.
                failure = e;
            } finally {
                // Closing the write end is what gives the deserializer its end of stream.
                IOUtils.closeQuietly(out);
            }
        }
    }

}
