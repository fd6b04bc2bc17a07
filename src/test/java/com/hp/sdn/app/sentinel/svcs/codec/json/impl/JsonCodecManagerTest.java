/*
 * Checks JsonCodecManager's registry of codecs by model class. Activation registers one codec for
 * each of eight model classes. A codec can be registered and unregistered again. A null class or
 * null codec is refused with IllegalArgumentException.
 */
package com.hp.sdn.app.sentinel.svcs.codec.json.impl;

import static org.junit.Assert.*;

import com.hp.sdn.app.sentinel.json.codec.*;
import com.hp.sdn.app.sentinel.model.*;
import com.hp.util.json.JsonCodec;
import org.junit.Test;

public class JsonCodecManagerTest {

    /**
     * JUnit makes a new test instance for every test, so each test starts with a fresh manager and
     * only the first one activates it.
     */
    private final JsonCodecManager m = new JsonCodecManager();

    @Test
    public void activateRegistersEight() {
        m.activate();
        assertTrue(m.codecFor(HolidayInfo.class) instanceof HolidaysCodec);
        assertTrue(m.codecFor(SnmpKey.class) instanceof DeviceSecurityInfoCodec);
        assertTrue(m.codecFor(VlanGroup.class) instanceof VlanGroupCodec);
        assertTrue(m.codecFor(SetupInfo.class) instanceof SetupCodec);
        assertTrue(m.codecFor(TippingPointConfig.class) instanceof TippingPointConfigCodec);
        assertTrue(m.codecFor(ScheduleInfo.class) instanceof ScheduleInfoCodec);
        assertTrue(m.codecFor(SmtpAccount.class) instanceof SmtpAccountsCodec);
        assertTrue(m.codecFor(CustomListInfo.class) instanceof CustomListCodec);
    }

    @Test
    public void registerAndUnregister() {
        // An anonymous codec with no methods of its own is enough, since only its identity is
        // compared.
        JsonCodec<String> c = new JsonCodec<String>() {
        };
        assertNull(m.codecFor(String.class));
        m.registerCodec(String.class, c);
        assertSame(c, m.codecFor(String.class));
        // Unregistering by class removes the mapping, so the lookup gives null again.
        m.unregisterCodec(String.class);
        assertNull(m.codecFor(String.class));
    }

    @Test
    public void nullsRefused() {
        try {
            m.registerCodec(String.class, null);
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        try {
            m.registerCodec(null, new JsonCodec<Object>() {
            });
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
}
