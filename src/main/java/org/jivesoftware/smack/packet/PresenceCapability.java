/*
 * Models the entity-capabilities presence extension (element "c" in the caps namespace) as four
 * strings: node, version, hash and ext. Callers fill the fields through the setters, and then
 * either toXML or toProtoBuf reads them to produce the wire form. Both encoders always include the
 * node and leave out any optional field that is null or empty.
 */
package org.jivesoftware.smack.packet;

import android.text.TextUtils;

import com.google.android.gtalkservice.proto.Capabilities;
import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

/*
 * The corresponding proto message is:
 * 
 * message Capabilities {
 *   required string node    = 1;
 *   optional string ver     = 2;
 *   optional string ext     = 3;
 *   optional string hash    = 4;
 * }
 *
 */
public class PresenceCapability extends DefaultPacketExtension {
    private static final String NS = "http://jabber.org/protocol/caps";
    
    private String mNode;
    private String mVersion;
    private String mHash;
    private String mExtension;
    /**
     * The node is required by the proto message, so the constructor takes it; the other three
     * fields stay null until set.
     */
    public PresenceCapability(String node) {
        super("c", NS);
        setNode(node);
    }

    public String getNode() {
        return mNode;
    }

    public void setNode(String node) {
        mNode = node;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String ext) {
        mExtension = ext;
    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String hash) {
        mHash = hash;
    }

    @Override
    public String toXML() {
        StringBuffer buf = new StringBuffer();
        buf.append("<c xmlns=\"")
            .append(NS)
            .append("\"");
        // The node is written without the emptiness check that the optional attributes below get.
        buf.append(" node=\"").append(getNode()).append("\"");
        String ext = mExtension;
        if (!TextUtils.isEmpty(ext)) {
            buf.append(" ext=\"").append(ext).append("\"");
        }
        String ver = mVersion;
        if (!TextUtils.isEmpty(ver)) {
            buf.append(" ver=\"").append(ver).append("\"");
        }
        String hash = mHash;
        if (!TextUtils.isEmpty(hash)) {
            buf.append(" hash=\"").append(hash).append("\"");
        }
        buf.append(" />");
        return buf.toString();
    }

    @Override
    public ProtoBuf toProtoBuf() {
        // An outer Extension message wraps the caps payload: its ID field tags which extension it
        // holds, and its DATA field carries the Capabilities message.
        ProtoBuf extProto = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        extProto.setInt(Extension.ID, ExtensionProtoBufTag.CAPABILITIES);
        ProtoBuf capsProto = new ProtoBuf(GtalkExtensionsMessageTypes.CAPABILITIES);
        capsProto.setString(Capabilities.NODE, getNode());
        String ext = mExtension;
        // This follows the same rule as toXML: empty or unset optional fields are not set in the
        // proto at all.
        if (!TextUtils.isEmpty(ext))
            capsProto.setString(Capabilities.EXT, ext);

        String ver = mVersion;
        if (!TextUtils.isEmpty(ver))
            capsProto.setString(Capabilities.VER, ver);

        String hash = mHash;
        if (!TextUtils.isEmpty(hash))
            capsProto.setString(Capabilities.HASH, hash);

        extProto.setProtoBuf(Extension.DATA, capsProto);
        return extProto;
    }
}
