/*
 * Contract for writing an object to a stream and reading it back; both directions may throw any
 * exception.
 */
package com.hp.sdn.app.sentinel.serializer;

import java.io.InputStream;
import java.io.OutputStream;

public interface Serializer<T> {

    void serialize(T data, OutputStream out) throws Exception;

    T deserialize(InputStream in) throws Exception;
}
