/*
 * Bundles one GTalk connection with the per-connection managers that serve it, so each manager can
 * reach the service, content resolver, connection and its sibling managers through one shared
 * object. The constructor builds every manager, and only the IQ packet manager receives the
 * connection at that point. init then hands the service, content resolver, this context and a UI
 * handler to the managers that take them. Manager getters return the same instances every time,
 * while the roster and the connected state are read live from the connection on each call.
 */
package com.google.android.gtalkservice;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.google.android.gtalkservice.service.GTalkService;
import com.google.android.gtalkservice.service.GTalkServiceContext;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;

public class GTalkConnectionContext {
    private GTalkServiceContext mServiceContext;
    private GTalkService mGTalkService;
    private GTalkConnection mConnection;

    private RosterManager mRosterMgr;
    private ChatMgr mChatMgr;
    private DataMessageManager mDataMessageMgr;
    private HttpResponseManager mHttpResponseMgr;
    private SubscriptionManager mSubscriptionMgr;
    private VCardMgr mVCardMgr;
    private OtrManager mOtrMgr;
    private IQPacketManager mIQMgr;
    private RosterListenerImpl mRosterListenerImpl;

    /**
     * The service is read from the service context once, here, so getContext and getService always
     * return this cached instance.
     */
    public GTalkConnectionContext(GTalkServiceContext c, GTalkConnection connection) {
        mServiceContext = c;
        mGTalkService = c.getService();
        mConnection = connection;

        mRosterMgr = new RosterManager();
        mChatMgr = new ChatMgr();
        mDataMessageMgr = new DataMessageManager();
        mHttpResponseMgr = new HttpResponseManager();
        mSubscriptionMgr = new SubscriptionManager();
        mVCardMgr = new VCardMgr();
        mOtrMgr = new OtrManager();
        mIQMgr = new IQPacketManager(connection);
        mRosterListenerImpl = new RosterListenerImpl();
    }
    
    /**
     * Must run after construction. Each manager gets this context while every field is already
     * set, so a manager may call any getter here during its own init.
     */
    public void init(Handler uiHandler) {
        ContentResolver cr = mGTalkService.getContentResolver();
        mRosterMgr.init(mGTalkService, cr, this);
        mChatMgr.init(mGTalkService, cr, this, uiHandler);
        mDataMessageMgr.init(mGTalkService, this, uiHandler);
        mHttpResponseMgr.init(mGTalkService, this, uiHandler);
        mSubscriptionMgr.init(cr, this, uiHandler);
        mVCardMgr.init(mGTalkService, this);
        mOtrMgr.init(mGTalkService, cr, this);
        mRosterListenerImpl.init(cr, this, uiHandler);
    }
    
    public Context getContext() {
        return mGTalkService;
    }
    
    public GTalkService getService() {
        return mGTalkService;
    }
    
    public GTalkConnection getGTalkConnection() {
        return mConnection;
    }
    
    public long getGtalkProviderId() {
        return mServiceContext.getGtalkProviderId();
    }
    
    /**
     * The account id comes from the connection, while the provider id comes from the service
     * context.
     */
    public long getGtalkAccountId() {
        return mConnection.getAccountId();
    }
    
    /**
     * Returns null while the connection has no XMPP connection, so callers must check before using
     * the roster.
     */
    public Roster getRoster() {
        XMPPConnection conn = mConnection.getConnection();
        return (conn!=null)? conn.getRoster() : null;
    }
    
    public RosterManager getRosterManager() {
        return mRosterMgr;
    }
    
    public RosterListenerImpl getRosterHandler() {
        return mRosterListenerImpl;
    }
    
    public ChatMgr getChatManager() {
        return mChatMgr;
    }
    
    public DataMessageManager getDataMessageManager() {
        return mDataMessageMgr;
    }
    
    public HttpResponseManager getHttpResponseManager() {
        return mHttpResponseMgr;
    }
    
    public SubscriptionManager getSubscriptionManager() {
        return mSubscriptionMgr;
    }
    
    public VCardMgr getVCardManager() {
        return mVCardMgr;
    }
    
    public OtrManager getOtrManager() {
        return mOtrMgr;
    }
    
    public IQPacketManager getIQPacketManager() {
        return mIQMgr;
    }
    
    /**
     * Delegates on every call, so the result tracks the connection's current state rather than a
     * cached flag.
     */
    public boolean isConnected() {
        return mConnection.isConnected();
    }
}
