package org.jivesoftware.smackx;

import java.util.Iterator;

/**
 * Gives the items of a service discovery node of this client.
 */
public interface NodeInformationProvider {

    public Iterator getNodeItems();
}
