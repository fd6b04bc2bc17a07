/*
 * Wraps a portable event so it can be turned into bytes with standard Java object serialization
 * and rebuilt on another node. The shared serializer writes the whole envelope, payload included.
 * The event's node field is transient, so the sending node does not travel inside the bytes.
 */
package com.hp.sdn.app.sentinel.msg;

import com.hp.util.dcord.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Carries a portable event across the team.
 */
public final class Envelope implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both directions rethrow stream and class-loading failures as IllegalArgumentException, so
     * callers handle no checked exceptions.
     */
    public static final Serializer<Envelope> ENVELOPE_SERIALIZER = new Serializer<Envelope>() {
        @Override
        public byte[] serialize(Envelope envelope) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the object stream in try-with-resources flushes its buffered data into the
            // byte array before toByteArray reads it.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(envelope);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot serialize " + envelope, e);
            }
            return bytes.toByteArray();
        }

        @Override
        public Envelope deserialize(byte[] data) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                // The bytes must hold an Envelope; any other serialized object fails here with an
                // unwrapped ClassCastException.
                return (Envelope) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalArgumentException("Cannot deserialize envelope", e);
            }
        }
    };

    private final PortableTypedEvent<?, ?> payload;

    private Envelope(PortableTypedEvent<?, ?> payload) {
        this.payload = payload;
    }

    public static Envelope wrap(PortableTypedEvent<?, ?> event) {
        return new Envelope(event);
    }

    public PortableTypedEvent<?, ?> getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "Envelope[" + payload + "]";
    }
}
