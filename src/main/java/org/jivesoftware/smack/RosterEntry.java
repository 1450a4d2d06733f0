package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * One contact of the roster, as RosterManager hands it to the roster listener. The blocked,
 * hidden and pinned flags come from the roster extension's contact status.
 */
public class RosterEntry {

    private final String user;
    private final String name;
    private final RosterPacket.ItemType type;
    private final RosterPacket.ItemStatus status;
    private RosterPacket.Item.G_STATUS gStatus = RosterPacket.Item.G_STATUS.DEFAULT;
    private boolean rejected = false;
    private boolean quickContact = false;

    /**
     * The connection is not kept: an entry is a plain value. Callers pass null.
     */
    public RosterEntry(String user, String name, RosterPacket.ItemType type,
            RosterPacket.ItemStatus status, XMPPConnection connection) {
        this.user = user;
        this.name = name;
        this.type = type;
        this.status = status;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public RosterPacket.ItemType getType() {
        return type;
    }

    public RosterPacket.ItemStatus getStatus() {
        return status;
    }

    public void googleSetStatus(RosterPacket.Item.G_STATUS status) {
        gStatus = (status == null) ? RosterPacket.Item.G_STATUS.DEFAULT : status;
    }

    public boolean isBlocked() {
        return gStatus == RosterPacket.Item.G_STATUS.BLOCKED;
    }

    public boolean isHidden() {
        return gStatus == RosterPacket.Item.G_STATUS.HIDDEN;
    }

    public boolean isPinned() {
        return gStatus == RosterPacket.Item.G_STATUS.PINNED;
    }

    public void googleSetRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public boolean googleGetRejected() {
        return rejected;
    }

    public boolean isQuickContact() {
        return quickContact;
    }

    public void setQuickContact(boolean quickContact) {
        this.quickContact = quickContact;
    }
}
