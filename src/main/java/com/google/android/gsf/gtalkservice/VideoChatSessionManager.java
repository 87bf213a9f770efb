/*
 * Relays Jingle session IQ stanzas between the XMPP connection and remote listeners that exchange
 * them as XML strings. For outgoing stanzas, parseRawIqXml turns the raw XML into an IQ: it reads
 * the iq attributes with a pull parser and cuts the session child out as text with
 * extractSessionXml. sendSessionStanza then sends the IQ. For incoming stanzas, the Smack listener
 * registered in initConnection feeds processIncomingPacket, which hands the XML to listeners of
 * the same account, or broadcasts it. init must run first, since most paths dereference
 * mConnectionContext or mContext.
 */
package com.google.android.gsf.gtalkservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.gtalkservice.extensions.ExtensibleIQ;
import com.google.android.gsf.gtalkservice.extensions.JingleInfoQuery;
import com.google.android.gsf.gtalkservice.extensions.SessionStanza;
import com.google.android.gtalkservice.IJingleInfoStanzaListener;
import com.google.android.gtalkservice.ISessionStanzaListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Passes IQ stanzas with a Session extension payload between GTalk and remote listeners.
 */
public class VideoChatSessionManager {

    private GTalkConnectionContext mConnectionContext;

    private Context mContext;

    /**
     * Runs a callable over a listener list; in notifyIncomingStanza its boolean result decides
     * whether the broadcast fallback runs.
     */
    public RemoteListenerCallback<ISessionStanzaListener> mListenerCallback =
            new RemoteListenerCallback<ISessionStanzaListener>();

    private SessionPacketListener mPacketListener = new SessionPacketListener();
    /**
     * Built once in the constructor; initConnection pairs it with mPacketListener on each new
     * connection.
     */
    private PacketFilter mIncomingSessionStanzaFilter;

    // Registered listeners to receive incoming packets
    private ArrayList<ISessionStanzaListener> mRemoteSessionStanzaListeners =
            new ArrayList<ISessionStanzaListener>();
    private final ArrayList<IJingleInfoStanzaListener> mRemoteJingleInfoListeners =
            new ArrayList<IJingleInfoStanzaListener>();
    
    // These patterns search for "<session" and "</session>".
    public static final Pattern SESSION_START_TAG = Pattern.compile("<(\\s+)?(\\w+?:)?session\\b");
    /**
     * Both patterns allow an optional namespace prefix, so "<jingle:session" and
     * "</jingle:session>" match. The end tag also allows whitespace around the slash and before
     * the bracket, as in "< / session >". The \b in the start pattern stops "<sessions" from
     * matching.
     */
    public static final Pattern SESSION_END_TAG = Pattern.compile("<(\\s+)?/(\\s+)?(\\w+?:)?session(\\s+)?>");

    
    /**
     * Accepts only SessionStanza packets of type GET or SET. Replies to stanzas sent through
     * sendSessionStanza come back through its IQPacketHandler, not through this filter.
     */
    public VideoChatSessionManager() {
        PacketTypeFilter ptypeFilter = new PacketTypeFilter(SessionStanza.class);
        mIncomingSessionStanzaFilter = new AndFilter(ptypeFilter, new PacketFilter() {
            public boolean accept(Packet packet) {
                // The cast depends on the PacketTypeFilter ahead of it in the AndFilter having
                // matched a SessionStanza, which is an IQ.
                IQ iq = (IQ)packet;
                IQ.Type iqType = iq.getType();
                return iqType != IQ.Type.ERROR && iqType != IQ.Type.RESULT;
            }
        });
    }
    
    /**
     * Must be called before any send or notify path, which all dereference these two fields.
     */
    public void init(Context context, GTalkConnectionContext connectionContext) {
        mContext = context;
        mConnectionContext = connectionContext;
    }

    /**
     * A null connection is ignored and nothing is registered.
     */
    public void initConnection(XMPPConnection smackConnection) {
        if (smackConnection != null) {
            smackConnection.addPacketListener(mPacketListener, mIncomingSessionStanzaFilter);
        }
    }
    
    // Remote API
    
    public void addRemoteSessionListener(ISessionStanzaListener listener) {
        // Duplicates are detected by binder identity, because the same remote object can arrive
        // wrapped in different proxy instances.
        if (listener == null) return;
        IBinder binder = listener.asBinder();
        // skip if a listener with the same binder is already registered
        synchronized (mRemoteSessionStanzaListeners) {
            Iterator<ISessionStanzaListener> iter = mRemoteSessionStanzaListeners.iterator();
            while (iter.hasNext()) {
                ISessionStanzaListener l = iter.next();
                if (l.asBinder() == binder) {
                    return;
                }
            }
            mRemoteSessionStanzaListeners.add(listener);
        }
    }
    
    /**
     * listener must not be null, because asBinder is called on it at once. The break right after
     * remove ends the for-each loop before the next iterator step, which would otherwise throw
     * ConcurrentModificationException.
     */
    public void removeRemoteSessionListener(ISessionStanzaListener listener) {
        IBinder binder = listener.asBinder();
        
        synchronized (mRemoteSessionStanzaListeners) {
	        for (ISessionStanzaListener l : mRemoteSessionStanzaListeners) {
	            if (l.asBinder() == binder) {
	                mRemoteSessionStanzaListeners.remove(l);
	                break;
	            }
	        }
        }
    }

    // Called when a remote listener fails during a callback
    private void tryRemoveSessionStanzaListener(ISessionStanzaListener listener) {
        // Removes by equals, the exact proxy held in the list. Any exception is logged and
        // swallowed, so a failing callback never propagates out of this method.
        try {
            synchronized (mRemoteSessionStanzaListeners) {
                mRemoteSessionStanzaListeners.remove(listener);
            }
        } catch (Exception ex) {
            Log.e("GTalkService", "tryRemoveSessionStanzaListener " + listener + " caught " + ex);
        }
    }

    /**
     * Sends xml representing a <Session> in an IQ stanza.
     */
    public void sendSessionStanza(String sessionContents) {
        // Returns without sending if the XML is empty, has no iq element, or has an unknown iq
        // type.
        final IQ iqStanza = parseRawIqXml(sessionContents);
        if (iqStanza == null) {
            log("sendSessionStanza: stanza is not an IQ!");
            log(sessionContents);
            return;
        }
        
        final GTalkConnection conn = mConnectionContext.getGTalkConnection();
        IQ.Type iqType = iqStanza.getType();
        // GET and SET expect a reply, so they go through the IQ packet manager, whose handler
        // passes the original stanza and the reply to processResponse. RESULT and ERROR stanzas
        // are themselves replies and are sent directly over the MCS connection.
        if (iqType == IQ.Type.SET || iqType == IQ.Type.GET) {
            conn.getSessionContext().getIQPacketManager().sendPacket(iqStanza, new IQPacketHandler() {
                @Override
                public void handlePacket(IQ packet) {
                    processResponse(iqStanza, packet);
                }
            });
        } else {
            conn.sendPacketOverMcsConnection(iqStanza);
        }
    }

    /**
     * Creates IQ stanza which contains <Session> raw xml.
     */
    private static IQ createIqStanza(String sessionXML) {
        // With null XML the IQ has no child element. Otherwise a SessionStanza carries the session
        // XML verbatim, so the payload is never parsed into objects.
        IQ iqStanza = null;
        if (sessionXML == null) {
            // no session payload: create an IQ with no child element
            iqStanza = new IQ() {
                public String getChildElementXML() {
                    return null;
                }
            };
        } else {
            // create a new SessionStanza that represents <session></session>
            SessionStanza ss = new SessionStanza();
            ss.setSessionRawXml(sessionXML); // copy XML body
            iqStanza = ss;
        }
        return iqStanza;
    }

    /**
     * Parses an IQ stanza with session extension payload.
     */
    static IQ parseRawIqXml(String iqStanzaXml) {
        // For "<iq type='set' id='7' to='a@b'><session sid='1'/></iq>", sessionXML becomes
        // "<session sid='1'/>". The iq start tag yields a SessionStanza of type SET with id "7",
        // to "a@b", and a null from.
        if (TextUtils.isEmpty(iqStanzaXml)) {
            Log.e("GTalkService", "[VideoChatSessionMgr] parseRawIqXml: invalid xml!");
            return null;
        }
            
        IQ iqStanza = null;
        String sessionXML = extractSessionXml(iqStanzaXml);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(iqStanzaXml.getBytes());
            XmlPullParser parser;
            parser = PacketParserUtils.newXmlParser();
            parser.setInput(bais, "UTF-8");
            // Every event is read through to END_DOCUMENT, but only an iq start tag, matched
            // case-insensitively, is acted on. Nested tags are skipped because the payload was
            // already taken as text.
            while (true) {
		        int eventType;
		        eventType = parser.next();
		        if (eventType == XmlPullParser.END_DOCUMENT) break;
		        
		        String tag = parser.getName();
		        if (eventType == XmlPullParser.START_TAG && "iq".equalsIgnoreCase(tag)) {
		            String from = parser.getAttributeValue("", "from");
		            String to = parser.getAttributeValue("", "to");
		            String packetId = parser.getAttributeValue("", "id");
		            String iqType = parser.getAttributeValue("", "type");
		            // A second iq start tag ends parsing and returns the first stanza as built.
		            if (iqStanza != null) {
		                Log.wtf("GTalkService", "more than one <iq> found!");
		                return iqStanza;
		            }

		            iqStanza = createIqStanza(sessionXML);
		            iqStanza.setFrom(from);
		            iqStanza.setTo(to);
		            iqStanza.setPacketID(packetId);
		            // Type names match case-insensitively. A missing or other type discards the
		            // stanza by returning null.
		            if ("set".equalsIgnoreCase(iqType)) {
		                iqStanza.setType(IQ.Type.SET);
		            } else if ("get".equalsIgnoreCase(iqType)) {
		                iqStanza.setType(IQ.Type.GET);
		            } else if ("result".equalsIgnoreCase(iqType)) {
		                iqStanza.setType(IQ.Type.RESULT);
		            } else if ("error".equalsIgnoreCase(iqType)) {
		                iqStanza.setType(IQ.Type.ERROR);
		            } else {
		                Log.e("GTalkService", "parseRawIqXml: BAD IQ type " + iqType);
		                return null;
		            }
		        }
            }
        } catch (IOException ioEx) {
            // Parse errors are only logged. Any stanza already built from the iq start tag is
            // still returned, and otherwise the result is null.
            Log.e("GTalkService", "[VideoChatSessionMgr] parseRawIqXml caught ", ioEx);
        } catch (XmlPullParserException parserEx) {
            Log.e("GTalkService", "[VideoChatSessionMgr] parseRawIqXml caught ", parserEx);
        }
        

        return iqStanza;
    }

    /**
     * Returns the text from the first session start tag to the first end tag after it. If no end
     * tag follows, the text runs to the first "/>" after the start tag. For "<iq><session
     * id='1'><x/></session></iq>", the result is "<session id='1'><x/></session>". Returns null
     * when there is no start tag or no close. iqStanzaXml must not be null, because the matcher is
     * built on it directly.
     */
    public static String extractSessionXml(String iqStanzaXml) {

        // find the "<session" start tag
        Matcher startTagMatcher = SESSION_START_TAG.matcher(iqStanzaXml);

        boolean foundMatch = startTagMatcher.find(0);
        if (foundMatch == false) {
        	return null;
        }
        
        int start = startTagMatcher.start();
        int scanStart = startTagMatcher.end();
        
        int end;
        
        // look for "</session[whitespace]?>", accounting for unknown whitespace
        Matcher endTagMatcher = SESSION_END_TAG.matcher(iqStanzaXml);
        
        // The search starts after the start tag, so a close tag that sits before the session start
        // is never used.
        foundMatch = endTagMatcher.find(scanStart);
        if (foundMatch) {
            end = endTagMatcher.end();
        }
        else {
        	// check for self close tag ("/>")
    		final String SESSION_CLOSE_TAG = "/>";
            int selfCloseTagPosition = iqStanzaXml.indexOf(SESSION_CLOSE_TAG, scanStart);
            
            if (selfCloseTagPosition < 0) {
                Log.e("GTalkService", "[VideoChatSessionMgr] extractSessionXml: no session close tag:");
                Log.e("GTalkService", "    " + iqStanzaXml);
                return null;
            }
            else {
                end = selfCloseTagPosition + SESSION_CLOSE_TAG.length();
            }
        }
        
        if (end <= start) {
            Log.e("GTalkService", "[VideoChatSessionMgr] extractSessionXml: failed");
            return null;
        }

        return iqStanzaXml.substring(start, end);
    }

    void processIncomingPacket(Packet smackPacket) {
        // The cast holds because the filter only passes SessionStanza IQs.
        notifyIncomingStanza(smackPacket.getFrom(), (IQ)smackPacket);
    }

    void processResponse(final IQ origPacket, IQ responsePacket) {
        notifyResponse(responsePacket.getFrom(), origPacket, responsePacket);
    }
    
    private void notifyIncomingStanza(final String fromJid, final IQ iqStanza) {
        // The stanza is serialized once and shared by all listeners. A listener whose account id
        // differs from this connection's is skipped, and one that throws RemoteException is
        // dropped from the list. Each callable returns true only after its listener received the
        // stanza.
        final String content = iqStanza.toXML();
        boolean rc = mListenerCallback.call(mRemoteSessionStanzaListeners,
                new RemoteListenerCallback.Callable<ISessionStanzaListener>() {
            public boolean call(ISessionStanzaListener l) {                
                try {
                    long accountId = l.getAccountId();
                    if (mConnectionContext.getGtalkAccountId() != accountId) {
                        return false;
                    }
                    l.onStanzaReceived(fromJid, content);
                    return true;
                } catch (RemoteException ex) {
                    Log.w("GTalkService", "[VideoChatSessionMgr] processPacket caught " + ex
                            + ", removing listener " + l);
                    VideoChatSessionManager.this.tryRemoveSessionStanzaListener(l);
                }
                return false;
            }
        });
        if (!rc) {
            Intent intent = new Intent("com.google.android.videochat.RECEIVED_MESSAGE");
            intent.putExtra("from", fromJid);
            intent.putExtra("accountId", mConnectionContext.getGtalkAccountId());
            intent.putExtra("message", content);
            if (LogTag.sDebug) log("notifyIncomingStanza: no listener, send intent broadcast " + intent);
            // Ordered broadcast with no permission, result receiver or scheduler, and an initial
            // result code of RESULT_OK. The extras carry the sender, account id and stanza XML.
            mContext.sendOrderedBroadcast(intent, null, null, null, Activity.RESULT_OK, null, null);
        }
    }
    
    private void notifyResponse(final String fromJid, final IQ originalStanza,
            final IQ responseStanza) {
        // Unlike incoming stanzas, there is no broadcast fallback here, so a reply no listener
        // accepts is dropped. Both stanzas are serialized again for each listener.
        mListenerCallback.call(mRemoteSessionStanzaListeners,
                new RemoteListenerCallback.Callable<ISessionStanzaListener>() {
            public boolean call(ISessionStanzaListener l) {
                try {
                    long accountId = l.getAccountId();
                    if (mConnectionContext.getGtalkAccountId() != accountId) {
                        return false;
                    }
                    l.onStanzaResponse(fromJid, originalStanza.toXML(), responseStanza.toXML());
                    return true;
                } catch (RemoteException ex) {
                    Log.w("GTalkService", "[VideoChatSessionMgr] processPacket caught " + ex
                            + ", removing listener " + l);
                    VideoChatSessionManager.this.tryRemoveSessionStanzaListener(l);
                }
                return false;
            }
        });
    }

    /** Asks the server for the relay and stun servers of calls. */
    public void queryJingleInfo() {
        JingleInfoQuery query = new JingleInfoQuery();
        query.setRawXml("<query xmlns=\"google:jingleinfo\"/>");
        // The reply is only written to the debug log.
        mConnectionContext.getIQPacketManager().sendPacket(query, new IQPacketHandler() {
            public void handlePacket(IQ packet) {
                log("jingle info: " + packet.toXML());
            }
        });
    }

    public void addRemoteJingleInfoListener(IJingleInfoStanzaListener listener) {
        // Unlike session listeners, there is no null or duplicate check here, and removal goes by
        // equals on the proxy object.
        synchronized (mRemoteJingleInfoListeners) {
            mRemoteJingleInfoListeners.add(listener);
        }
    }

    public void removeRemoteJingleInfoListener(IJingleInfoStanzaListener listener) {
        synchronized (mRemoteJingleInfoListeners) {
            mRemoteJingleInfoListeners.remove(listener);
        }
    }

    /** Sends a call's performance statistics, given as the XML of the IQ's child. */
    public void sendCallPerfStatsStanza(String callPerfStatsXml) {
        ExtensibleIQ iq = new ExtensibleIQ();
        iq.setType(IQ.Type.SET);
        // The caller's XML becomes the child of an IQ of type SET.
        iq.setExtension(callPerfStatsXml);
        mConnectionContext.getGTalkConnection().sendPacket(iq);
    }

    private static void log(String message) {
        Log.d("GTalkService", "[VideoChatSessionMgr] " + message);
    }

    /**
     * Forwards every packet that passes mIncomingSessionStanzaFilter to processIncomingPacket.
     */
    private class SessionPacketListener implements PacketListener {
        public void processPacket(Packet smackPacket) {
            VideoChatSessionManager.this.processIncomingPacket(smackPacket);
        }        
    }
}
