package org.jivesoftware.smack.provider;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the child element of an IQ into an IQ subclass, from XML (raw XML payloads, extension
 * id 0) or from its typed protobuf body (extension id getTag()).
 */
public interface IQProvider {

    /**
     * Parses the child element; the parser stands on its START_TAG.
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception;

    /**
     * Parses the body, a message of getProtoBufType().
     */
    public IQ parseIQ(ProtoBuf proto) throws Exception;

    /**
     * Returns the ExtensionProtoBufTag id of the body; 0 if there is only an XML form.
     */
    public int getTag();

    public ProtoBufType getProtoBufType();
}
