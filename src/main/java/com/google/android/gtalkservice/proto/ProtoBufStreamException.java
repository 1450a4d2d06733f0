package com.google.android.gtalkservice.proto;

/**
 * An exception thrown when various errors related to serializing and
 * deserializing against a protocol buffer streaming protocol occur.
 *
 */
public class ProtoBufStreamException extends Exception {

    /**
     * Thrown on stream faults such as an over-long or negative length, or an unregistered type.
     */
    public ProtoBufStreamException() {
    }

    public ProtoBufStreamException(String message) {
        super(message);
    }

    public ProtoBufStreamException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
