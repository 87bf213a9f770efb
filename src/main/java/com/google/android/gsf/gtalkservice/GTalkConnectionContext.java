/*
 * Holds one connection's service, its connection and a fixed set of managers, so that each manager
 * can reach the others through the getters. All managers are created in the constructor and are
 * then handed this context, along with the service, resolver or handler they take, by init. The
 * account id and the account filter are read from the connection on demand rather than stored.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.google.android.gsf.gtalkservice.service.GTalkService;

import org.jivesoftware.smack.filter.AccountIdFilter;

/**
 * This is the shared data and resource used in a single GTalkConnection.
 * It currently acts like a config registry so various managers which are
 * shared by multiple ImSession can find each other.
 */
public class GTalkConnectionContext {
    /**
     * No setters exist, so each manager field keeps the instance made in the constructor, and
     * every getter returns that same instance for the life of this object.
     */
    private GTalkService mGTalkService;
    private RosterManager mRosterMgr;
    private ChatMgr mChatMgr;
    private DataMessageManager mDataMessageMgr;
    private HttpResponseManager mHttpResponseMgr;
    private SubscriptionManager mSubscriptionMgr;
    private VCardMgr mVCardMgr;
    private OtrManager mOtrMgr;
    private IQPacketManager mIQMgr;
    private RosterListenerImpl mRosterListenerImpl;
    private GTalkConnection mConnection;
    private VideoChatSessionManager mVideoChatSessionMgr;
    private RawStanzaSendReceiveManager mRawStanzaSendReceiveManager;

    /**
     * Only IQPacketManager receives the connection at construction. The other managers get their
     * collaborators later through init.
     */
    public GTalkConnectionContext(GTalkService service, GTalkConnection connection) {
        mGTalkService = service;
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
        mVideoChatSessionMgr = new VideoChatSessionManager();
        mRawStanzaSendReceiveManager = new RawStanzaSendReceiveManager();
    }


    /**
     * Every manager already exists when init starts, so a manager's init may look up any other
     * manager through this context. A manager looked up before its own turn in this sequence has
     * not been initialized yet. The resolver is fetched from the service once and shared by the
     * managers that take it.
     */
    public void init(Handler handler) {
        final ContentResolver resolver = mGTalkService.getContentResolver();
        mRosterMgr.init(mGTalkService, resolver, this);
        mChatMgr.init(mGTalkService, resolver, this, handler);
        mDataMessageMgr.init(mGTalkService, this, handler);
        mHttpResponseMgr.init(mGTalkService, this, handler);
        mSubscriptionMgr.init(resolver, this, handler);
        mVCardMgr.init(mGTalkService, this);
        mOtrMgr.init(mGTalkService, resolver, this);
        mRosterListenerImpl.init(resolver, this, handler);
        mVideoChatSessionMgr.init(mGTalkService, this);
        mRawStanzaSendReceiveManager.init(mGTalkService, this);
    }

    /**
     * getContext and getService return the same service object, once typed as a Context and once
     * as the service.
     */
    public Context getContext() {
        return mGTalkService;
    }

    public GTalkService getService() {
        return mGTalkService;
    }

    public GTalkConnection getGTalkConnection() {
        return mConnection;
    }

    /**
     * Reads the id from the connection on each call instead of caching it.
     */
    public long getGtalkAccountId() {
        return mConnection.getAccountId();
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

    public VideoChatSessionManager getVideoChatSessionManager() {
        return mVideoChatSessionMgr;
    }

    /**
     * Builds a new filter on every call, keyed on the connection's current account id.
     */
    public AccountIdFilter getGTalkConnectionAccountIdFilter() {
        return new AccountIdFilter(mConnection.getAccountId());
    }

    public RawStanzaSendReceiveManager getRawStanzaSendReceiveManager() {
        return mRawStanzaSendReceiveManager;
    }
}
