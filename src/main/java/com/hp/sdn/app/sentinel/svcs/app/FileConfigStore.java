/*
 * Saves and loads one serialized object in a local file, gzip-compressed when the file name ends
 * in ".gz". Save and load run as futures on the executor and only log their failures. Save writes
 * a timestamped temporary file, deletes the old file and then renames the temporary file into
 * place. Load gives null when the file does not exist, and delete removes the file on the calling
 * thread.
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileConfigStore<T> extends AbstractAsyncConfigStore<T> {

    private static final Logger logger = LoggerFactory.getLogger(FileConfigStore.class);

    public static final String COMPRESS_EXT = ".gz";

    private final ExecutorService es;

    private final Serializer<T> serializer;

    private final File configFile;

    private final boolean compress;

    public FileConfigStore(ExecutorService es, Serializer<T> serializer, File configFile) {
        this.es = es;
        this.serializer = serializer;
        this.configFile = configFile;
        // For example "settings.json.GZ" gives true.
        this.compress = configFile.getName().toLowerCase(Locale.ENGLISH).endsWith(COMPRESS_EXT);
    }

    public FileConfigStore(ExecutorService es, Serializer<T> serializer, String configFile) {
        this(es, serializer, new File(configFile));
    }

    public static <T> FileConfigStore<T> create(ExecutorService es, Serializer<T> serializer, File configFile) {
        return new FileConfigStore<>(es, serializer, configFile);
    }

    @Override
    public Future<Void> save(final T data) {
        final Future<Void> future = Futures.future(es, new Proc0() {
            public void call() throws Exception {
                logger.info("Saving configuration {}", configFile);
                // Same directory as the target, so the rename below stays on one file system; the
                // name looks like "conf.json.tmp-<millis>".
                File tempFile = new File(configFile.getPath() + ".tmp-" + System.currentTimeMillis());
                OutputStream out = null;
                try {
                    out = new FileOutputStream(tempFile);
                    if(compress) {
                        out = new GZIPOutputStream(out);
                    }
                    // Buffered outside the gzip layer, so the serializer's small writes are
                    // grouped before compression.
                    out = new BufferedOutputStream(out);
                    serializer.serialize(data, out);
                    // Closing here flushes the buffer and writes the gzip trailer before the
                    // rename; setting null keeps the finally block from closing it twice.
                    IOUtils.closeQuietly(out);
                    out = null;
                    // The old file is removed first because File.renameTo may refuse to overwrite;
                    // a failure only warns, for example on the first save when there is no file
                    // yet.
                    if(!configFile.delete()) {
                        logger.warn("Cannot remove old file {}", configFile);
                    }
                    // A failed rename fails the future and leaves the temporary file on disk.
                    if(!tempFile.renameTo(configFile)) {
                        logger.warn("Cannot rename temporary file {} to {}", tempFile, configFile);
                        throw new IOException("Error renaming file");
                    }
                } finally {
                    IOUtils.closeQuietly(out);
                }
            }
        });
        future.onFailure(new Proc1<Exception>() {
            public void call(Exception e) throws Exception {
                logger.warn("Error saving configuration file {}", configFile, e);
            }
        });
        return future;
    }

    @Override
    public Future<T> load() {
        Future<T> future = Futures.future(es, new Func0<T>() {
            public T apply() throws Exception {
                logger.info("Loading configuration from {}", configFile);
                // A missing file gives a successful null result rather than a failure.
                if (!configFile.exists()) {
                    logger.info("Configuration file {} does not exists", configFile);
                    return null;
                }
                InputStream in = null;
                try {
                    in = new FileInputStream(configFile);
                    if(compress) {
                        in = new GZIPInputStream(in);
                    }
                    in = new BufferedInputStream(in);
                    T res = serializer.deserialize(in);
                    logger.info("Succesfully read and parsed {}", configFile);
                    return res;
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
        });
        future.onFailure(new Proc1<Exception>() {
            public void call(Exception e) throws Exception {
                logger.warn("Error loading configuration file {}", configFile, e);
            }
        });
        return future;
    }

    @Override
    public void delete() {
        // Unlike save and load this runs synchronously; a file that is already missing also logs
        // the warning, since delete returns false.
        if (configFile != null && !configFile.delete()) {
            logger.warn("Cannot delete config file {}", configFile);
        }
    }
}
