/*
 * Callbacks that report added, updated and deleted roster entries, each call carrying a provider
 * id and an account id, and presence changes for one JID or a batch.
 */
package org.jivesoftware.smack;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

/**
 * Told of roster and presence changes.
 */
public interface RosterListener {

    public void entriesAdded(long providerId, long accountId, Collection<RosterEntry> entries);

    public void entriesUpdated(long providerId, long accountId, Collection<RosterEntry> entries);

    public void entriesDeleted(long providerId, long accountId, Collection<RosterEntry> entries);

    public void presenceChanged(String jid, Presence presence);

    /**
     * Batch form of presence reporting: each Presence in the collection stands alone, and unlike
     * the entry callbacks no provider or account id comes with it.
     */
    public void presenceChanged(Collection<Presence> presences);
}
