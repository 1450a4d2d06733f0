/*
 * Builds RosterPacket objects from either inbound form of a roster. The XML path walks the
 * children of the query element and reads item attributes. The protobuf path reads a ROSTER_QUERY
 * message that PacketParserUtils has already decoded from the EXTENSION body, using
 * getProtoBufType. getTag ties this provider to the ROSTER extension id that is used for lookup.
 */
package org.jivesoftware.smack.provider;

import com.google.android.gtalkservice.proto.ExtensionProtoBufTag;
import com.google.android.gtalkservice.proto.GtalkExtensionsMessageTypes;
import com.google.android.gtalkservice.proto.RosterItem;
import com.google.android.gtalkservice.proto.RosterQuery;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses rosters: the ROSTER_QUERY body (extension id 1), and the jabber:iq:roster query element
 * of raw XML payloads.
 */
public class RosterPacketProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        RosterPacket roster = new RosterPacket();
        roster.setEtag(parser.getAttributeValue(null, "etag"));
        // Depth of the query start tag. The loop ends at the matching end tag, because item end
        // tags sit one level deeper. For an empty query element the first event is that end tag,
        // and the result has no items.
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && "item".equals(parser.getName())) {
                RosterPacket.Item item = new RosterPacket.Item(
                        parser.getAttributeValue(null, "jid"),
                        parser.getAttributeValue(null, "name"));
                String subscription = parser.getAttributeValue(null, "subscription");
                if (subscription != null) {
                    // valueOf throws IllegalArgumentException for a subscription name that is not
                    // an ItemType constant, and that exception ends the whole parse.
                    item.setItemType(RosterPacket.ItemType.valueOf(subscription.toUpperCase()));
                }
                String ask = parser.getAttributeValue(null, "ask");
                if ("subscribe".equals(ask)) {
                    item.setItemStatus(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING);
                } else if ("unsubscribe".equals(ask)) {
                    item.setItemStatus(RosterPacket.ItemStatus.UNSUBCRIPTION_PENDING);
                }
                roster.addRosterItem(item);
            }
        }
        return roster;
    }

    @Override
    public IQ parseIQ(ProtoBuf proto) throws Exception {
        RosterPacket roster = new RosterPacket();
        if (proto.has(RosterQuery.ETAG)) {
            roster.setEtag(proto.getString(RosterQuery.ETAG));
        }
        if (proto.has(RosterQuery.NOT_MODIFIED)) {
            roster.setNotModified(proto.getBool(RosterQuery.NOT_MODIFIED));
        }
        for (int i = 0; i < proto.getCount(RosterQuery.ITEM); i++) {
            ProtoBuf itemProto = proto.getProtoBuf(RosterQuery.ITEM, i);
            RosterPacket.Item item = new RosterPacket.Item(itemProto.getString(RosterItem.JID),
                    itemProto.has(RosterItem.NAME) ? itemProto.getString(RosterItem.NAME) : null);
            // The wire value is the ordinal, so for example 3 selects BOTH. A value outside 0 to 4
            // throws ArrayIndexOutOfBoundsException.
            item.setItemType(
                    RosterPacket.ItemType.values()[itemProto.getInt(RosterItem.SUBSCRIPTION)]);
            // Any ASK field becomes SUBSCRIPTION_PENDING, whatever its value.
            if (itemProto.has(RosterItem.ASK)) {
                item.setItemStatus(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING);
            }
            item.setQuickContact(itemProto.has(RosterItem.QUICK_CONTACT)
                    && itemProto.getBool(RosterItem.QUICK_CONTACT));
            if (itemProto.has(RosterItem.DISPLAY)) {
                // Adds one to undo the writer's ordinal minus one, so display 0 gives BLOCKED.
                item.gExtensionSetStatus(RosterPacket.Item.G_STATUS.values()[
                        itemProto.getInt(RosterItem.DISPLAY) + 1]);
            }
            item.gExtensionSetRejected(itemProto.has(RosterItem.REJECTED)
                    && itemProto.getBool(RosterItem.REJECTED));
            roster.addRosterItem(item);
        }
        return roster;
    }

    @Override
    public int getTag() {
        return ExtensionProtoBufTag.ROSTER;
    }

    @Override
    public ProtoBufType getProtoBufType() {
        return GtalkExtensionsMessageTypes.ROSTER_QUERY;
    }
}
