/*
 * Runs the same save, overwrite, load and delete cycle on a file store under a plain name and a
 * .gz name, and tells from the file's first bytes whether it was written gzip-compressed.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import static org.junit.Assert.*;

import com.hp.sdn.app.sentinel.concurrency.ExecutionContext;
import com.hp.sdn.app.sentinel.serializer.PropertiesSerializer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileConfigStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ExecutionContext es = new ExecutionContext("test");

    @After
    public void tearDown() {
        // Stops the context's threads after each test, since each test instance makes its own
        // context.
        es.shutdownNow();
    }

    private boolean saveLoadDelete(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileConfigStore<PropertiesConfiguration> store = FileConfigStore.create(es, new PropertiesSerializer(), f);
        // A file that does not exist yet loads as null.
        assertNull(store.loadSync());
        PropertiesConfiguration c = new PropertiesConfiguration();
        c.setProperty("a", "1");
        c.setProperty("b", "x y");
        store.saveSync(c);
        c.setProperty("a", "2"); // a second save replaces the file
        store.saveSync(c);
        PropertiesConfiguration back = store.loadSync();
        assertEquals("2", back.getString("a"));
        assertEquals("x y", back.getString("b"));
        byte[] head = new byte[2];
        try (InputStream in = new FileInputStream(f)) {
            assertEquals(2, in.read(head));
        }
        store.delete();
        assertFalse(f.exists());
        // 0x1f 0x8b are the two magic bytes that start every gzip stream.
        return head[0] == (byte) 0x1f && head[1] == (byte) 0x8b;
    }

    @Test
    public void plain() throws Exception {
        assertFalse(saveLoadDelete("conf.properties"));
    }

    @Test
    public void gzip() throws Exception {
        // The .gz name is the only difference from the plain case, and here the file must start
        // with the gzip bytes.
        assertTrue(saveLoadDelete("conf.properties.gz"));
    }
}
