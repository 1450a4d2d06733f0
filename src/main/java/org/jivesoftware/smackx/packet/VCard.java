package org.jivesoftware.smackx.packet;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A vCard request or reply (vCard / vcard-temp), reduced to the avatar. Its protobuf body is
 * VCARD, extension id 4: 3 photo {2 data}, 4 avatar hash, 5 modified. A request carries the hash
 * of the avatar the client holds; an upload carries the photo. The hash of an avatar is the
 * lowercase hex SHA-1 of its bytes.
 */
public class VCard extends IQ {

    private byte[] avatar;
    private String localAvatarHash;
    private boolean hasModified = false;
    private boolean modified = false;

    /**
     * Sets the hash of the avatar the client holds, sent with a request so that the server can
     * answer "not modified".
     */
    public void setLocalAvatarHash(String hash) {
        localAvatarHash = hash;
    }

    public void setAvatarForUpload(byte[] avatar) {
        setAvatar(avatar);
    }

    public byte[] getAvatar() {
        return avatar;
    }

    public void setAvatar(byte[] avatar) {
        this.avatar = avatar;
    }

    /**
     * Returns the hash of the avatar, or null if there is none.
     */
    public String getAvatarHash() {
        if (avatar == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(avatar)) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True if the reply said whether the avatar changed (see isModified).
     */
    public boolean hasModified() {
        return hasModified;
    }

    public void setHasModified(boolean hasModified) {
        this.hasModified = hasModified;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<vCard xmlns=\"vcard-temp\">");
        if (avatar != null) {
            buf.append("<PHOTO><BINVAL>").append(StringUtils.encodeBase64(avatar));
            buf.append("</BINVAL></PHOTO>");
        }
        buf.append("</vCard>");
        return buf.toString();
    }

    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        ProtoBuf vcard = new ProtoBuf(GtalkExtensionsMessageTypes.VCARD);
        if (avatar != null) {
            ProtoBuf photo = new ProtoBuf(GtalkExtensionsMessageTypes.PHOTO);
            photo.setBytes(2, avatar);
            vcard.setProtoBuf(3, photo);
        }
        if (localAvatarHash != null) {
            vcard.setString(4, localAvatarHash);
        }
        ProtoBuf extension = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        extension.setInt(Extension.ID, ExtensionProtoBufTag.VCARD);
        extension.setProtoBuf(Extension.DATA, vcard);
        return extension;
    }

    public String toString() {
        return "VCard: type=" + getType() + ", avatar="
                + (avatar == null ? "none" : avatar.length + " bytes") + ", hasModified="
                + hasModified + ", modified=" + modified;
    }
}
