/*
 * Callback through which IQPacketManager delivers the RESULT or ERROR reply matching a sent
 * request.
 */
package com.google.android.gtalkservice;

import org.jivesoftware.smack.packet.IQ;

public interface IQPacketHandler {
    void handlePacket(IQ packet);
}
