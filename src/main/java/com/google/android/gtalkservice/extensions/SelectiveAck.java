/*
 * Models a selective-ack IQ of type SET that holds an ordered list of acknowledged message ids.
 * addId appends ids without checking for duplicates, and getChildElementXML writes each id as an
 * id child of a selective-ack element in the rmq2 namespace. SelectiveAckProvider fills instances
 * from protobuf, and asking this class for a protobuf throws.
 */
package com.google.android.gtalkservice.extensions;

import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * For selective ack.  The list of ids this ack packet holds are the ids of the
 * messages the successfully receiving end has received.
 */

public class SelectiveAck extends IQ {
    public static final String NODE_NAME = "selective-ack";
    public static final String NAMESPACE = "google:mobile:rmq2";

    private List<String> mIdList;

    public SelectiveAck() {
        setType(Type.SET);
        mIdList = new ArrayList<String>();
    }

    public int getNumIds() {
        return mIdList.size();
    }

    public List<String> getIdList() {
        // Returns the live list, so a caller's changes alter this ack.
        return mIdList;
    }

    public final Iterator<String> getIdsIterator() {
    	return mIdList.iterator();
    }
    
    public void addId(String id) {
        mIdList.add(id);
    }

    @Override
    public String getChildElementXML() {
        // Ids a and b give <selective-ack
        // xmlns="google:mobile:rmq2"><id>a</id><id>b</id></selective-ack>; an empty list gives
        // just the opening and closing tags.
        StringBuffer buf = new StringBuffer();
        buf.append('<').append(NODE_NAME).append(" xmlns=\"")
           .append(NAMESPACE).append("\">");
        
        Iterator<String> it = mIdList.iterator();
        while (it.hasNext()) {
            buf.append("<id>").append(it.next()).append("</id>");
        }
        buf.append("</").append(NODE_NAME).append('>');
        return buf.toString();
    }

	@Override
	protected ProtoBuf getExtensionProtoBuf() {
		throw new UnsupportedOperationException(
			"SelectiveAck.getExtensionProtoBuf() should not be called!");
	}
}
