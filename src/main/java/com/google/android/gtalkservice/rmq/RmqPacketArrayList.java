package com.google.android.gtalkservice.rmq;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Packet;

/**
 * Keeps a {@link ArrayList} of {@link RmqPacket} as a {@link RmqPacketList}.
 */
public class RmqPacketArrayList extends RmqPacketList {

    final private ArrayList<RmqPacket> mList;

    /**
     * Creates a new {@link RmqPacketArrayList} packet list. The given
     * {@link ArrayList} of {@link RmqPacket} must not be null.
     */
    public RmqPacketArrayList(ArrayList<RmqPacket> packetList) {
        // The list is stored by reference, not copied, so later changes to it show through size()
        // and getPacketAt().
        mList = packetList;
    }

    /** {@inheritDoc}. */
    @Override
    public int size() {
        return mList.size();
    }

    /** {@inheritDoc}. */
    @Override
    public Packet getPacketAt(int position) {
        return mList.get(position);
    }
}
