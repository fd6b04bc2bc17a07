/*
 * Keeps a concurrent map from entity class name to JSON codec and publishes it as an OSGi service
 * component. Callers fetch a codec by class, and may add, replace or drop entries at runtime. On
 * activation the map is filled with a fixed set of model-class codecs.
 */
package com.hp.sdn.app.sentinel.svcs.codec.json.impl;

import com.hp.sdn.app.sentinel.json.codec.CustomListCodec;
import com.hp.sdn.app.sentinel.json.codec.DeviceSecurityInfoCodec;
import com.hp.sdn.app.sentinel.json.codec.HolidaysCodec;
import com.hp.sdn.app.sentinel.json.codec.ScheduleInfoCodec;
import com.hp.sdn.app.sentinel.json.codec.SetupCodec;
import com.hp.sdn.app.sentinel.json.codec.SmtpAccountsCodec;
import com.hp.sdn.app.sentinel.json.codec.TippingPointConfigCodec;
import com.hp.sdn.app.sentinel.json.codec.VlanGroupCodec;
import com.hp.sdn.app.sentinel.model.CustomListInfo;
import com.hp.sdn.app.sentinel.model.HolidayInfo;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.model.SetupInfo;
import com.hp.sdn.app.sentinel.model.SmtpAccount;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.svcs.codec.json.JsonCodecRegistry;
import com.hp.util.json.JsonCodec;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class JsonCodecManager implements JsonCodecRegistry {

    /*
     * Super simple implementation of a registry of codecs based on handled entity.
     */
    private final ConcurrentMap<String, JsonCodec> codecMap = new ConcurrentHashMap<>();

    @Override
    public <T> JsonCodec<T> codecFor(Class<T> entity) {
        // Returns null when no codec is registered under the class's name; a null entity throws
        // NullPointerException from getName before the map is read.
        return codecMap.get(entity.getName());
    }

    @Override
    public <T> void registerCodec(Class<T> entity, JsonCodec<T> codec) {
        if ((null == entity) || (null == codec))
            throw new IllegalArgumentException("NULL entity or codec");

        // Keyed by the class name, so registering again for the same class silently replaces the
        // earlier codec.
        codecMap.put(entity.getName(), codec);
    }

    @Override
    public <T> void unregisterCodec(Class<T> entity) {
        // Removing a class that has no codec changes nothing; a null entity fails with
        // NullPointerException, as in codecFor.
        codecMap.remove(entity.getName());
    }


    // pre-register a ton of codecs here ...

    @Activate
    protected void activate() {

        // Runs when the component is activated, so these lookups return null before then; each
        // call goes through registerCodec, so a later registration for one of these classes
        // overrides it.
        registerCodec(HolidayInfo.class, new HolidaysCodec());
        registerCodec(SnmpKey.class, new DeviceSecurityInfoCodec());
        registerCodec(VlanGroup.class, new VlanGroupCodec());
        registerCodec(SetupInfo.class, new SetupCodec());
        registerCodec(TippingPointConfig.class, new TippingPointConfigCodec());
        registerCodec(ScheduleInfo.class, new ScheduleInfoCodec());
        registerCodec(SmtpAccount.class, new SmtpAccountsCodec());
        registerCodec(CustomListInfo.class, new CustomListCodec());
    }
}
