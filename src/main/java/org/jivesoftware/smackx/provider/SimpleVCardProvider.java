package org.jivesoftware.smackx.provider;

import android.os.Base64Utils;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;

/**
 * A simple vCard provider that only reads the avatar photo and the
 * google:avatar 'modified' flag.
 */
public class SimpleVCardProvider implements IQProvider {
    
    private static final String LOG_TAG = "Smack";

    private static final boolean _debug = false;

    String encodedAvatar;

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        boolean done = false;
        VCard vCard = new VCard();
        // The avatar text is kept in a field across calls, so it is cleared before each parse to
        // keep an earlier photo from carrying over.
        encodedAvatar = null;
        
        /*
         * check to see if we have a modified attribute on the google avatar
         * extension
         * <IQ id='1' type='result'>
         * ...
         *   <vCard modified='false' xmlns='google:avatar' />
         * ...
         * </IQ>
         */
        String modified = parser.getAttributeValue("google:avatar", "modified");
        // A present attribute sets hasModified; any value other than exactly "true" counts as not
        // modified.
        if (!TextUtils.isEmpty(modified)) {
            vCard.setHasModified(true);
            vCard.setModified("true".equals(modified));
        }
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                // Found a START_TAG named PHOTO, process it
                if (parser.getName().equalsIgnoreCase("PHOTO"))
                    parseVCardPhoto(parser);
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only an exact-case "vCard" end tag stops the loop, while PHOTO start tags match
                // in any case.
                if (parser.getName().equals("vCard"))
                    done = true;
            }
        }
        
        // Decode the base64 encoded avatar
        if (encodedAvatar != null) {
            // The avatar is decoded once, after the whole vCard is read, so only the last BINVAL
            // text collected is used.
            byte[] avatar = Base64Utils.decodeBase64(encodedAvatar);
            vCard.setAvatar(avatar);
            // Cleared so the next parse starts with no avatar.
            encodedAvatar = null;
        }
        return vCard;
    }
    
    /**
     * Reads events up to the matching PHOTO end tag, leaving the parser positioned after it.
     */
    private void parseVCardPhoto(XmlPullParser parser) throws Exception {
        // Loop through <PHOTO> tags until we find a </PHOTO> tag
        boolean done = false;
        String name = null;
        while (!done) {
            int eventType = parser.next();
            // If we're on a start element, get the tag name
            if (eventType == XmlPullParser.START_TAG) {
                // Holds the most recent start tag, so text is attributed to whichever tag opened
                // last.
                name = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Text after an end tag belongs to no BINVAL.
                name = null;
                // If we're on an end element, check if it's the PHOTO element
                if (parser.getName().equals("PHOTO"))
                    done = true;
            } else if (eventType == XmlPullParser.TEXT) {
                // If we're on a text element inside BINVAL, collect the
                // encoded avatar
                if (name != null && name.equalsIgnoreCase("BINVAL")) {
                    // Each text event replaces the earlier value rather than appending to it.
                    encodedAvatar = parser.getText();
                }
            }
        }
    }
    
    @Override
    public IQ parseIQ(ProtoBuf proto) throws Exception {
        VCard vCard = new VCard();
        // Field 5 carries the google:avatar 'modified' flag, field 3 the photo
        if (proto.has(5)) {
            vCard.setHasModified(true);
            boolean modified = proto.getBool(5);
            vCard.setModified(modified);
        }
        ProtoBuf photoBuf = null;
        if (proto.has(3)) {
            photoBuf = proto.getProtoBuf(3);
        }
        // A photo message without field 2 leaves the vCard with no avatar.
        if (photoBuf != null && photoBuf.has(2)) {
            byte[] avatar = photoBuf.getBytes(2);
            vCard.setAvatar(avatar);
        }
        return vCard;
    }
    
    @Override
    public int getTag() {
        return ExtensionProtoBufTag.VCARD;
    }

    @Override
    public ProtoBufType getProtoBufType() {
        return GtalkExtensionsMessageTypes.VCARD;
    }

    private void log(String log) {
        Log.d(LOG_TAG, "[SimpleVCardProvider] " + log);
    }
}
