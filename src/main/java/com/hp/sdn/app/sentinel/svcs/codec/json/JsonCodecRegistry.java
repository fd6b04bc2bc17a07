/*
 * Defines a registry that maps entity classes to JSON codecs, with lookup, registration and
 * removal by class.
 */
package com.hp.sdn.app.sentinel.svcs.codec.json;

import com.hp.util.json.JsonCodec;

public interface JsonCodecRegistry {

    <T> JsonCodec<T> codecFor(Class<T> entity);

    <T> void registerCodec(Class<T> entity, JsonCodec<T> codec) throws IllegalArgumentException;

    <T> void unregisterCodec(Class<T> entity);
}
