/*
 * Keeps the shared-status state in plain fields filled by setters, and renders it in two forms: an
 * XML child element in getChildElementXML and a protobuf extension in getExtensionProtoBuf. Both
 * forms follow the same rules. A GET gives only the empty query. Any other type gives the limits
 * only when mUseServerAttributes is set and the minimum version only when mHasStatusMinVersion is
 * set. It gives status and show only when they are non-null, and each non-null list. The invisible
 * flag is always included. Nothing is checked, so the setters must run before either form is
 * built.
 */
package com.google.android.gtalkservice.extensions;

import com.google.android.gtalkservice.proto.Extension;
import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * IQ for GoogleTalk shared status: the status and show shared by all of the user's clients, the
 * status lists, the invisible flag and the limits the server puts on them. A GET asks for it;
 * SharedStatusProvider builds the server's answer.
 */
public class SharedStatus extends IQ {
    public static final String NODE_NAME = "query";
    public static final String NAMESPACE = "google:shared-status";

    private static final String SHOW_DND = "dnd";
    private static final String SHOW_DEFAULT = "default";

    /**
     * When false, the three limits are left out of both forms, even if their setters were called.
     */
    private boolean mUseServerAttributes;
    private int mStatusMax;
    private int mStatusListMax;
    private int mStatusListContentsMax;
    private int mStatusMinVersion;
    /**
     * Lets a minimum version of 0 be told apart from none: mStatusMinVersion is written only when
     * this is true.
     */
    private boolean mHasStatusMinVersion;
    private String mStatus;
    /**
     * Kept as the raw string given. The protobuf form reduces it to dnd or not dnd through isDnd.
     */
    private String mShow;
    private boolean mInvisible;
    /**
     * Held by reference as passed to the setter. A null list is omitted entirely, while an empty
     * list still gives an empty status-list element or group.
     */
    private ArrayList<String> mDefaultStatusList;
    private ArrayList<String> mDndStatusList;

    public SharedStatus(IQ.Type type) {
        super();
        setType(type);
    }

    /**
     * Whether the limits came from the server; only then are they written out.
     */
    public void setUseServerAttributes(boolean use) {
        mUseServerAttributes = use;
    }

    public void setStatusMax(int max) {
        mStatusMax = max;
    }

    public void setStatusListMax(int max) {
        mStatusListMax = max;
    }

    public void setStatusListContentsMax(int max) {
        mStatusListContentsMax = max;
    }

    public void setStatusMinVersion(int version) {
        mStatusMinVersion = version;
    }

    public void setHasStatusMinVersion(boolean has) {
        mHasStatusMinVersion = has;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * "dnd" or "default".
     */
    public void setShow(String show) {
        mShow = show;
    }

    public boolean isDnd() {
        // A null mShow gives false. The match ignores case, so "DND" also counts as dnd.
        return SHOW_DND.equalsIgnoreCase(mShow);
    }

    public boolean isInvisible() {
        return mInvisible;
    }

    public void setInvisible(boolean invisible) {
        mInvisible = invisible;
    }

    public void setDefaultStatusList(ArrayList<String> list) {
        mDefaultStatusList = list;
    }

    public void setDndStatusList(ArrayList<String> list) {
        mDndStatusList = list;
    }

    /**
     * A GET is an empty query. Other types carry the limits (when they came from the server), the
     * status, show, status lists and the invisible flag, in the form SharedStatusProvider reads.
     */
    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // The start tag is left open so the attributes below can be appended before '>'.
        buf.append('<').append(NODE_NAME).append(" xmlns=\"").append(NAMESPACE).append('"');
        if (getType() == IQ.Type.GET) {
            buf.append("/>");
            return buf.toString();
        }
        if (mUseServerAttributes) {
            // With limits 140, 3 and 5 this gives status-max="140" status-list-max="3"
            // status-list-contents-max="5".
            buf.append(" status-max=\"").append(mStatusMax).append('"');
            buf.append(" status-list-max=\"").append(mStatusListMax).append('"');
            buf.append(" status-list-contents-max=\"").append(mStatusListContentsMax).append('"');
        }
        if (mHasStatusMinVersion) {
            buf.append(" status-min-ver=\"").append(mStatusMinVersion).append('"');
        }
        buf.append('>');
        if (mStatus != null) {
            // Status and show text go through escapeForXML, so characters such as '<' or '&'
            // cannot break the element.
            buf.append("<status>").append(StringUtils.escapeForXML(mStatus)).append("</status>");
        }
        if (mShow != null) {
            buf.append("<show>").append(StringUtils.escapeForXML(mShow)).append("</show>");
        }
        // The default list is written before the dnd list.
        appendStatusList(buf, SHOW_DEFAULT, mDefaultStatusList);
        appendStatusList(buf, SHOW_DND, mDndStatusList);
        // Written even when never set, as value="false".
        buf.append("<invisible value=\"").append(mInvisible).append("\"/>");
        buf.append("</").append(NODE_NAME).append('>');
        return buf.toString();
    }

    private static void appendStatusList(StringBuilder buf, String show, ArrayList<String> list) {
        if (list == null) {
            return;
        }
        // The show attribute is not escaped; callers pass only SHOW_DEFAULT or SHOW_DND. An empty
        // list gives <status-list show="dnd"></status-list>.
        buf.append("<status-list show=\"").append(show).append("\">");
        for (String status : list) {
            buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
        }
        buf.append("</status-list>");
    }

    /**
     * Field numbers as in proto/SharedStatus: 1-3 limits, 4 status, 5 show (1 = dnd), 6 the
     * status-list group with 7 show (0 = default) and 8 its statuses, 9 invisible, 10 minimum
     * version.
     */
    @Override
    protected ProtoBuf getExtensionProtoBuf() {
        ProtoBuf extension = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        // The outer extension names the shared-status tag; the shared message goes into its DATA
        // field below.
        extension.setInt(Extension.ID, ExtensionProtoBufTag.SHARED_STATUS);
        ProtoBuf shared = new ProtoBuf(GtalkExtensionsMessageTypes.SHARED_STATUS);
        // For a GET the shared message stays empty, so the extension carries an empty message as
        // its data.
        if (getType() != IQ.Type.GET) {
            if (mUseServerAttributes) {
                shared.setInt(1, mStatusMax);
                shared.setInt(2, mStatusListMax);
                shared.setInt(3, mStatusListContentsMax);
            }
            if (mStatus != null) {
                shared.setString(4, mStatus);
            }
            if (mShow != null) {
                // Any show other than dnd maps to 0; for example "away" is sent the same as
                // "default".
                shared.setInt(5, isDnd() ? 1 : 0);
            }
            // The 0 and 1 here match the show codes 0 = default and 1 = dnd of field 7.
            addStatusList(shared, 0, mDefaultStatusList);
            addStatusList(shared, 1, mDndStatusList);
            // Always set; ProtoBuf.setBool stores false as the varint 0.
            shared.setBool(9, mInvisible);
            if (mHasStatusMinVersion) {
                shared.setInt(10, mStatusMinVersion);
            }
        }
        extension.setProtoBuf(Extension.DATA, shared);
        return extension;
    }

    private static void addStatusList(ProtoBuf shared, int show, ArrayList<String> list) {
        if (list == null) {
            return;
        }
        // The group type is taken from SHARED_STATUS's own declaration of field 6, so statusList
        // matches that declared nested type.
        ProtoBuf statusList = new ProtoBuf(
                (ProtoBufType) GtalkExtensionsMessageTypes.SHARED_STATUS.getData(6));
        statusList.setInt(7, show);
        for (String status : list) {
            // Statuses are added to field 8 in list order.
            statusList.addString(8, status);
        }
        shared.addProtoBuf(6, statusList);
    }
}
