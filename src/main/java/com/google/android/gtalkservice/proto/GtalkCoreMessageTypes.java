/*
 * Defines the core protocol's message layouts as shared ProtoBufType objects. Each type is first
 * created empty, and the static block then adds its fields through chained addElement calls. Types
 * used as nested fields, such as ERROR_INFO, SETTING and EXTENSION, are filled before the types
 * that nest them. Callers such as StreamAck pass these types to new ProtoBuf(...) and address
 * fields by the tag numbers given here, which the interfaces in this package name.
 */
package com.google.android.gtalkservice.proto;

import com.google.common.io.protocol.ProtoBufType;

/**
 * This class holds the <tt>ProtoBufType</tt>s of a few GTalk core protobuf messages.
 */
public class GtalkCoreMessageTypes {
	/**
	 * Field initializers run in textual order before the static block, so each type already
	 * exists, still empty, by the time the block fills it.
	 */
	public static final ProtoBufType HEARTBEAT_PING  = new ProtoBufType();
	public static final ProtoBufType HEARTBEAT_ACK   = new ProtoBufType();
	public static final ProtoBufType ERROR_INFO      = new ProtoBufType();
	public static final ProtoBufType SETTING         = new ProtoBufType();
	public static final ProtoBufType HEARTBEAT_STAT  = new ProtoBufType();
	public static final ProtoBufType HEARTBEAT_CONFIG= new ProtoBufType();
	public static final ProtoBufType LOGIN_REQUEST   = new ProtoBufType();
	public static final ProtoBufType LOGIN_RESPONSE  = new ProtoBufType();
	public static final ProtoBufType STREAM_ERROR_STANZA = new ProtoBufType();
	/**
	 * CLOSE gets no addElement call below, so it describes a message with no fields.
	 */
	public static final ProtoBufType CLOSE           = new ProtoBufType();
	public static final ProtoBufType EXTENSION       = new ProtoBufType();
	public static final ProtoBufType MESSAGE_STANZA  = new ProtoBufType();
	public static final ProtoBufType PRESENCE_STANZA = new ProtoBufType();
	public static final ProtoBufType BATCH_PRESENCE_STANZA = new ProtoBufType();
	public static final ProtoBufType IQ_STANZA  = new ProtoBufType();
    public static final ProtoBufType APP_DATA   = new ProtoBufType();
    public static final ProtoBufType DATA_MESSAGE_STANZA    = new ProtoBufType();
    public static final ProtoBufType HTTP_REQUEST = new ProtoBufType();
    public static final ProtoBufType HTTP_RESPONSE = new ProtoBufType();
	
	static {
		// In each addElement call, the first number is the field's type code, the second its tag,
		// and the third the nested type for a message field or null otherwise. Each call returns a
		// ProtoBufType, which lets the calls chain.
		HEARTBEAT_PING.addElement(533, 1, null)
					  .addElement(533, 2, null);
		
		HEARTBEAT_ACK.addElement(533, 1, null)
					 .addElement(533, 2, null);
		
		ERROR_INFO.addElement(277, 1, null)
				  .addElement(537, 2, null);
		
		SETTING.addElement(281, 1, null)
			   .addElement(281, 2, null);
		
		HEARTBEAT_STAT.addElement(281, 1, null)
					  .addElement(280, 2, null)
					  .addElement(277, 3, null);
		
		HEARTBEAT_CONFIG.addElement(536, 1, null)
						.addElement(537, 2, null)
						.addElement(533, 3, null);
		
		// Nests SETTING at tag 8 and HEARTBEAT_STAT at tag 13, both filled above.
		LOGIN_REQUEST.addElement(281, 1, null)
					 .addElement(281, 2, null)
					 .addElement(281, 3, null)
					 .addElement(281, 4, null)
					 .addElement(281, 5, null)
					 .addElement(537, 6, null)
					 .addElement(531, 7, null)
					 .addElement(1051, 8, SETTING)
					 .addElement(533, 9, null)
					 .addElement(1049, 10, null)
					 .addElement(536, 11, null)
					 .addElement(536, 12, null)
					 .addElement(539, 13, HEARTBEAT_STAT)
					 .addElement(536, 14, null);
		
		// Nests ERROR_INFO at tag 3, SETTING at tag 4 and HEARTBEAT_CONFIG at tag 7.
		LOGIN_RESPONSE.addElement(281, 1, null)
					  .addElement(537, 2, null)
					  .addElement(539, 3, ERROR_INFO)
					  .addElement(1051, 4, SETTING)
					  .addElement(533, 5, null)
					  .addElement(533, 6, null)
					  .addElement(539, 7, HEARTBEAT_CONFIG);
		
		STREAM_ERROR_STANZA.addElement(281, 1, null)
						   .addElement(537, 2, null);
		
		// Tags 1 and 2 are the ones Extension.ID and Extension.DATA name; StreamAck sets the
		// extension id and payload through them.
		EXTENSION.addElement(277, 1, null)
				 .addElement(281, 2, null);
		
		// Message stanzas nest ERROR_INFO at tag 9 and EXTENSION at tag 10, the same tags presence
		// stanzas use.
		MESSAGE_STANZA.addElement(531, 1, null)
					  .addElement(533, 2, null)
					  .addElement(537, 3, null)
					  .addElement(537, 4, null)
					  .addElement(537, 5, null)
					  .addElement(537, 6, null)
					  .addElement(537, 7, null)
					  .addElement(537, 8, null)
					  .addElement(539, 9, ERROR_INFO)
					  .addElement(1051, 10, EXTENSION)
					  .addElement(536, 11, null)
					  .addElement(531, 12, null)
					  .addElement(537, 13, null)
					  .addElement(533, 14, null)
					  .addElement(533, 15, null)
					  .addElement(536, 16, null);

		PRESENCE_STANZA.addElement(531, 1, null)
					   .addElement(533, 2, null)
					   .addElement(537, 3, null)
					   .addElement(537, 4, null)
					   .addElement(537, 5, null)
					   .addElement(533, 6, null)
					   .addElement(537, 7, null)
					   .addElement(533, 8, null)
					   .addElement(539, 9, ERROR_INFO)
					   .addElement(1051, 10, EXTENSION)
					   .addElement(533, 11, null)
					   .addElement(537, 12, null)
					   .addElement(537, 13, null)
					   .addElement(533, 14, null)
					   .addElement(533, 15, null);
		
		// Tags 1 to 6 match BatchPresenceStanza, with tag 3 (PRESENCE) nesting full
		// PRESENCE_STANZA messages.
		BATCH_PRESENCE_STANZA.addElement(537, 1, null)
					   		 .addElement(537, 2, null)
					   		 .addElement(1051, 3, PRESENCE_STANZA)
							 .addElement(537, 4, null)
							 .addElement(533, 5, null)
							 .addElement(533, 6, null);
							 
		// IQ stanzas nest ERROR_INFO at tag 6 and EXTENSION at tag 7, not at tags 9 and 10 as
		// messages and presences do.
		IQ_STANZA.addElement(531, 1, null)
				 .addElement(277, 2, null)
				 .addElement(281, 3, null)
				 .addElement(537, 4, null)
				 .addElement(537, 5, null)
				 .addElement(539, 6, ERROR_INFO)
				 .addElement(539, 7, EXTENSION)
				 .addElement(537, 8, null)
				 .addElement(533, 9, null)
				 .addElement(533, 10, null);
		
		// Tags 1 and 2 are AppData.KEY and AppData.VALUE; DATA_MESSAGE_STANZA nests this type at
		// tag 7.
		APP_DATA.addElement(281, 1, null)
    			.addElement(281, 2, null);
		    	
		// Tags 1 to 12 line up with the DataMessageStanza constants.
		DATA_MESSAGE_STANZA.addElement(531, 1, null)
    			.addElement(537, 2, null)
    			.addElement(281, 3, null)
    			.addElement(537, 4, null)
    			.addElement(281, 5, null)
    			.addElement(537, 6, null)
    			.addElement(1051, 7, APP_DATA)
    			.addElement(536, 8, null)
    			.addElement(537, 9, null)
    			.addElement(533, 10, null)
    			.addElement(533, 11, null)
    			.addElement(537, 12, null);
		
		// HTTP request and response share the same six tags and differ only in the type code of
		// tag 2.
		HTTP_REQUEST.addElement(281, 1, null)
    				.addElement(281, 2, null)
    				.addElement(531, 3, null)
    				.addElement(537, 4, null)
    				.addElement(533, 5, null)
    				.addElement(533, 6, null);
		    	
		HTTP_RESPONSE.addElement(281, 1, null)
    				.addElement(537, 2, null)
    				.addElement(531, 3, null)
    				.addElement(537, 4, null)
    				.addElement(533, 5, null)
    				.addElement(533, 6, null);
	}
}
