/*
 * Carries raw XMPP stanzas between client apps and the GTalk connection: send intents carrying
 * attributes and an XML extension become IQ, message or presence packets, and incoming packets
 * holding raw XML become broadcasts to registered parser components. init stores the service and
 * connection context and builds the two filters, and initConnection then attaches one shared
 * listener to the connection under both filters. GET and SET IQs go through the IQ packet manager,
 * so their response is routed back to the sending app by processResponse. Send failures are
 * reported by processSendFailed to the package named by the intent's "app" PendingIntent.
 */
package com.google.android.gsf.gtalkservice;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.gtalkservice.extensions.ExtensibleIQ;
import com.google.android.gsf.gtalkservice.extensions.RawXmlExtension;
import com.google.android.gsf.gtalkservice.service.GTalkService;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

public class RawStanzaSendReceiveManager {
    private GTalkService mService;
    private GTalkConnectionContext mConnectionContext;
    
    /**
     * One listener instance serves both filters, so IQs and message/presence packets all reach the
     * same dispatch in processPacket.
     */
    private RawXmlPacketListener mRawXmlPacketListener = new RawXmlPacketListener();
    
    /**
     * Both filters stay null until init runs, and initConnection passes them to the connection, so
     * init has to be called first.
     */
    private PacketFilter mExtensibleIqStanzaFilter;
    private PacketFilter mRawXmlExtensionFilter;
            
    /**
     * Filters are built here rather than at field initialization because they read
     * mConnectionContext, which only exists after this call.
     */
    public void init(GTalkService service, GTalkConnectionContext connectionContext) {
        mService = service;
        mConnectionContext = connectionContext;
        
        PacketTypeFilter filter = new PacketTypeFilter(ExtensibleIQ.class);

        mExtensibleIqStanzaFilter = 
            new AndFilter(filter, new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    // The cast relies on the PacketTypeFilter ahead of this filter in the
                    // AndFilter having already accepted the packet as an ExtensibleIQ.
                    IQ request = (IQ)packet;
                    IQ.Type type = request.getType();
                    
                    // Packets for any other account are rejected, so this manager only handles
                    // stanzas for the account of its own connection context.
                    if (packet.getAccountId() != mConnectionContext.getGtalkAccountId()) {
                        return false;
                    }
                    
                    // only accept the incoming iq stanza if it is neither a 'result'
                    // nor an 'error'.
                    return type != IQ.Type.ERROR && type != IQ.Type.RESULT;
                }
            });
        
        mRawXmlExtensionFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                if (packet.getAccountId() != mConnectionContext.getGtalkAccountId()) {
                    return false;
                }
                
                // Accepts any packet type that carries at least one RawXmlExtension; the listener
                // then handles only Message and Presence packets among these.
                Iterator extensions = packet.getExtensions();
                while (extensions.hasNext()) {
                    PacketExtension pe = (PacketExtension)extensions.next();
                    if (pe instanceof RawXmlExtension) return true;
                }
                
                return false;
            }};
    }
    
    /*
     * Called when the GTalk connection is created
     */
    public void initConnection(XMPPConnection connection) {
        if (connection != null) {
            connection.addPacketListener(mRawXmlPacketListener, mExtensibleIqStanzaFilter);
            
            connection.addPacketListener(mRawXmlPacketListener, mRawXmlExtensionFilter);
        }
    }

    /*
     * The IQ stanza has the following format:
     * <iq id="id" from="from_value" to="to_value" type="type_value">
     *   second level xml element (provided by 3rd party app)
     * </iq>
     */
    
    private static IQ createIqStanza(String id, String from, String to, String type,
            String extension) {
    	// With no extension an anonymous IQ with no child element is built; otherwise an
    	// ExtensibleIQ carries the raw XML. The type is matched case-insensitively against set,
    	// get, result and error, so "Set" gives SET while "query" or a null type gives null, which
    	// the caller reports as unsupported.
    	IQ stanza ;
    	if (extension == null) {
    		stanza = new IQ() {
                public String getChildElementXML() {
                    return null;
                }
            };
    	} else {
    		stanza = new ExtensibleIQ();
    		((ExtensibleIQ)stanza).setExtension(extension);
    	}
        
    	stanza.setPacketID(id);
    	stanza.setFrom(from);
    	stanza.setTo(to);
    	if ("set".equalsIgnoreCase(type)) {
    		stanza.setType(IQ.Type.SET);
    	} else if ("get".equalsIgnoreCase(type)) {
    		stanza.setType(IQ.Type.GET);
    	} else if ("result".equalsIgnoreCase(type)) {
    		stanza.setType(IQ.Type.RESULT);
    	} else if ("error".equalsIgnoreCase(type)) {
    		stanza.setType(IQ.Type.ERROR);
    	} else {
    		Log.e("GTalkService", "createIqStanza: invalid IQ type " + type);
    		stanza = null;
    	}
    	
    	return stanza;
    	
    }
    
    public void sendIqStanza(final Intent intent) {
    	// The connection is only used below on the result/error path, where the account id is
    	// stamped on the stanza by hand.
    	GTalkConnection connection = mConnectionContext.getGTalkConnection();

        String id = intent.getStringExtra("attr:id");
        String from = intent.getStringExtra("attr:from");
        String to = intent.getStringExtra("attr:to");
        String type = intent.getStringExtra("attr:type");
        String extension = intent.getStringExtra("extension");
        boolean useRmq = intent.getBooleanExtra("use_rmq", false);
    	
    	// A null stanza here means only that the type string was not recognised.
    	final IQ iqStanza = createIqStanza(id, from, to, type, extension);
    	if (iqStanza == null) {
    		processSendFailed(mService, intent, "unsupported_iq_type");
    		return;
    	}
    	boolean sendResult = false;
    	
    	IQ.Type iqStanzaType = iqStanza.getType();
    	// GET and SET expect a reply, so they are registered with the IQ packet manager, whose
    	// handler forwards the response together with the original stanza and the send intent to
    	// processResponse.
    	if (iqStanzaType == IQ.Type.SET || iqStanzaType == IQ.Type.GET) {
    		sendResult = mConnectionContext.getIQPacketManager().sendPacket(iqStanza, new IQPacketHandler() {
                @Override
                public void handlePacket(IQ response) {
                    processResponse(iqStanza, response, intent);
                }
            }, useRmq);
    	} else {
    	    // if its not a get or a set, its means its just a result or an error which we don't
    	    // need to track
    	    iqStanza.setAccountId(connection.getAccountId());
    	    // Result and error stanzas are answers themselves and need no tracking, so they go
    	    // straight over the MCS connection.
    	    sendResult = connection.sendPacketOverMcsConnection(iqStanza);
    	}
    	
    	// A false result from either path is reported to the app as "no_connection".
    	if (!sendResult) {
    		processSendFailed(mService, intent, "no_connection");
    	}
    }
    
    /**
     * The raw extension is wrapped in a RawXmlExtension. An empty or null type leaves the
     * Message's default type; otherwise only HEADLINE or ERROR, in any case, is accepted, and
     * anything else such as "chat" returns null.
     */
    private static Message createMessageStanza(String id, String from, String to, String type, 
            String extension) {

        Message messageStanza = new Message();
        if (extension != null) {
            RawXmlExtension rawXmlExtension = new RawXmlExtension();
            rawXmlExtension.setExtension(extension);
            
            messageStanza.addExtension(rawXmlExtension);
        } 
        messageStanza.setPacketID(id);
        messageStanza.setFrom(from);
        messageStanza.setTo(to);
        
        //check if the 'type' sent from the API is supported
        if (!TextUtils.isEmpty(type)) {
            if ("HEADLINE".equalsIgnoreCase(type)) {
                messageStanza.setType(Message.Type.HEADLINE);
            } else if ("ERROR".equalsIgnoreCase(type))  {
                messageStanza.setType(Message.Type.ERROR);
            }  else {
                Log.w("GTalkService", "createMessageStanza: unsupported type=" + type);
                messageStanza = null;
            }
        }
        
        return messageStanza;
    }
    
    public void sendMessageStanza(Intent intent) {
        GTalkConnection connection = mConnectionContext.getGTalkConnection();

        String id = intent.getStringExtra("attr:id");
        String from = intent.getStringExtra("attr:from");
        String to = intent.getStringExtra("attr:to");
        String type = intent.getStringExtra("attr:type");
        String extension = intent.getStringExtra("extension");
        boolean useRmq = intent.getBooleanExtra("use_rmq", false);

        // Null from the builder only happens for an unsupported type, which is reported as
        // "unsupported_message_type".
        Message messageStanza = createMessageStanza(id, from, to, type, extension);                       
        if (messageStanza == null) {
            processSendFailed(mService, intent, "unsupported_message_type");
        } else {
            messageStanza.setAccountId(connection.getAccountId());
            // The use_rmq extra, false by default, is passed through to the connection; a false
            // result is reported as "no_connection".
            boolean sendResult = connection.sendPacket(messageStanza, useRmq);

            if (!sendResult) {
                processSendFailed(mService, intent, "no_connection");
            }
        }
    }
    
    /**
     * Six type names are accepted case-insensitively; an unknown name returns null at once. An
     * empty or null type passes a null type to the Presence constructor.
     */
    private static Presence createPresenceStanza(String id, String from, String to, String type, 
            String extension) {
        Presence.Type presenceType = null;
        if (!TextUtils.isEmpty(type)) {
            if ("AVAILABLE".equalsIgnoreCase(type)) {
                presenceType = Presence.Type.AVAILABLE;
            } else if ("UNAVAILABLE".equalsIgnoreCase(type)) {
                presenceType = Presence.Type.UNAVAILABLE;
            } else if ("SUBSCRIBE".equalsIgnoreCase(type)) {
                presenceType = Presence.Type.SUBSCRIBE;
            } else if ("UNSUBSCRIBE".equalsIgnoreCase(type)) {
                presenceType = Presence.Type.UNSUBSCRIBE;
            } else if ("PROBE".equalsIgnoreCase(type)) {
                presenceType = Presence.Type.PROBE;
            } else if ("ERROR".equalsIgnoreCase(type)) {
                presenceType = Presence.Type.ERROR;
            } else {
                Log.w("GTalkService", "createPresenceStanza: unsupported type=" + type);
                return null;
            }
        }

        Presence presenceStanza = new Presence(presenceType);
        if (extension != null) {
            RawXmlExtension rawXmlExtension = new RawXmlExtension();
            rawXmlExtension.setExtension(extension);
            presenceStanza.addExtension(rawXmlExtension);
        }
        presenceStanza.setPacketID(id);
        presenceStanza.setFrom(from);
        presenceStanza.setTo(to);
        
        return presenceStanza;
    }
    
    public void sendPresenceStanza(Intent intent) {
        GTalkConnection connection = mConnectionContext.getGTalkConnection();

        String to = intent.getStringExtra("attr:to");
        // The address is trimmed before the checks, so a blank "to" such as "  " becomes empty and
        // is rejected along with one that equals the user's own username in any case.
        if (to != null) {
            to = to.trim();
        }
        //presence must have a 'to' field
        if (TextUtils.isEmpty(to) || to.equalsIgnoreCase(connection.getUsername())) {
            Log.w("GTalkService", "sendPresenceStanza: presence must have a 'to' field " +
                    "that's not the same as the user's own username, intent's to=" + to);
            processSendFailed(mService, intent, "unsupported_presence");
            return;
        }
        
        String id = intent.getStringExtra("attr:id");
        String from = intent.getStringExtra("attr:from");
        
        String type = intent.getStringExtra("attr:type");
        String extension = intent.getStringExtra("extension");
        boolean useRmq = intent.getBooleanExtra("use_rmq", false);

        // Both the address check and an unknown type report the same "unsupported_presence" error.
        Presence presenceStanza = createPresenceStanza(id, from, to, type, extension);                       
        if (presenceStanza == null) {
            processSendFailed(mService, intent, "unsupported_presence");
        } else {
            presenceStanza.setAccountId(connection.getAccountId());
            boolean sendResult = connection.sendPacket(presenceStanza, useRmq);

            if (!sendResult) {
                processSendFailed(mService, intent, "no_connection");
            }
        }
    }
    
    /**
     * The whole serialized IQ is forwarded, and its element name and namespace choose the
     * receivers registered for stanza type "iq".
     */
    private void onIqStanzaReceived(ExtensibleIQ iqStanza) {
        String from = iqStanza.getFrom();
        String element = iqStanza.getElementName();
        String namespace = iqStanza.getNamespace();
        String message = iqStanza.toXML();

        log("onIqStanzaReceived: element=" + element + ", ns=" + namespace);

        sendXmppReceiveIntent(from, element, namespace, message, "iq");
        
        
    }
    
    /*
     * Process an incoming presence and message
     */
    private void onStanzaReceived(Packet packet) {
        // Each RawXmlExtension is forwarded on its own with only its own XML, so a packet carrying
        // two raw extensions leads to two separate rounds of broadcasts; any packet that is not a
        // Message is labelled "presence".
        String from = packet.getFrom();
        
        Iterator extensions = packet.getExtensions();
        while (extensions.hasNext()) {
            PacketExtension extension = (PacketExtension)extensions.next();
            if (extension instanceof RawXmlExtension) {
                RawXmlExtension rawXmlExtension = (RawXmlExtension)extension;
                
                String element = rawXmlExtension.getElementName();
                String namespace = rawXmlExtension.getNamespace();
                String xml = rawXmlExtension.toXML();
                String type = (packet instanceof Message) ? "message" 
                                                          : "presence";

                log("onStanzaReceived: element=" + element + ", ns=" + namespace
                        + ", type=" + type);

                sendXmppReceiveIntent(from, element, namespace, xml, type);
                
            }
        }
        
    }
    
    /*
     * Add <from> to the intent key values 
     */
    private void sendXmppReceiveIntent(String from, String element, String namespace, String xml,
            String type) {
        RawStanzaProvidersManager providersMgr = mService.getRawStanzaProvidersManager();
        
        // Receivers are looked up by stanza type, element and namespace; with no match the stanza
        // is dropped and only a debug line is logged.
        ArrayList<RawStanzaProvidersManager.ParserInfo> parserList = providersMgr.getParserList(type, element, namespace);
        if (parserList == null || parserList.size() == 0) {
            log("sendXmppReceiveIntent: cannot find a ParserInfo for element <" + element + ", " 
                    + namespace + ">, stanzaType=" + type);
            return;
        }
        
        // The base intent carries the sender, account id, XML and stanza type; the receiving
        // component is set per receiver in sentIntent.
        Intent intent = new Intent("com.google.android.gtalkservice.intent.RECEIVE_XMPP");
        intent.putExtra("from", from);
        intent.putExtra("accountId", mConnectionContext.getGtalkAccountId());
        intent.putExtra("message", xml);
        intent.putExtra("stanzaType", type);
        
        // An IQ is delivered to the first registered parser only.
        if (type.equalsIgnoreCase("iq")) {
            // for IQ, send the rawXml to the first one only
            RawStanzaProvidersManager.ParserInfo parserInfo = parserList.get(0);
            
            log("sendXmppReceiveIntent: element=" + element 
                    + ", ns=" + namespace 
                    + ", stanzaType=" + type
                    + ", component=" + parserInfo.intentReceiverInfo);

            sentIntent(intent, parserInfo.intentReceiverInfo);
        } else {
            // for non-IQ, send the rawXml to every parser
            for (RawStanzaProvidersManager.ParserInfo parserInfo : parserList) {
                // A fresh copy is made for each parser because sentIntent sets the component on
                // the intent it is given, which would otherwise carry over to the next receiver.
                Intent intentCopy = new Intent(intent);
                
                log("sendXmppReceiveIntent: element=" + element 
                        + ", ns=" + namespace 
                        + ", stanzaType=" + type
                        + ", component=" + parserInfo.intentReceiverInfo);

                sentIntent(intentCopy, parserInfo.intentReceiverInfo);
            }
        }
        
    }
    
    /**
     * The intent is made explicit to the parser's component, and the broadcast also requires the
     * receiver to hold the SEND_RECEIVE permission.
     */
    private void sentIntent(Intent intent, ComponentName componentName) {
        intent.setComponent(componentName);
        
        mService.sendBroadcast(intent, "com.google.android.xmpp.permission.SEND_RECEIVE");
    }
    
    /*
     * Process an IQ result by creating the corresponding intent for the app which
     * initiated the query
     */
    private void processResponse(IQ originalStanza, IQ response, Intent sendXmppIntent) {
        // Without the sending app's package there is no target to reply to, so the response is
        // dropped. The broadcast carries both the response XML and the original stanza XML, is
        // tagged with the package as a category, and requires a permission built from it:
        // "com.example.app" gives "com.example.app.permission.RECEIVE_XMPP".
        String appPackage = getAppPackage(sendXmppIntent);
        if (originalStanza == null || response == null || appPackage == null) {
            Log.w("GTalkService", "processResponse, original=" + originalStanza + ", reponse=" + response + ", appPackage=" + appPackage + ", bail");
            return;
        }
        
        Intent intent = new Intent("com.google.android.gtalkservice.intent.RECEIVE_IQ_RESPONSE");
        
        intent.putExtra("from", response.getFrom());
        intent.putExtra("accountId", mConnectionContext.getGtalkAccountId());
        intent.putExtra("message", response.toXML());
        intent.putExtra("originalStanza", originalStanza.toXML());
        
        intent.addCategory(appPackage);
        String receiverPermission = appPackage + ".permission.RECEIVE_XMPP";

        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            log("processResponse, send intent broadcast with category=" + appPackage 
                    + ", permission=" + receiverPermission);
        }
        
        mService.sendBroadcast(intent, receiverPermission);
    }
    
    /**
     * Static so it can be called with any Context. The original send intent is attached under
     * "intent" together with the error code, and the category and permission are derived from the
     * app package the same way as in processResponse.
     */
    public static void processSendFailed(Context context, Intent sendXmppIntent, String error) {
        String appPackage = getAppPackage(sendXmppIntent);
        if (appPackage == null) {
            Log.e("GTalkService", "[RawStanzaSendReceiveMgr] " 
                    + "processSendFailed:app not found in the sendXmppIntent");
            return;
        }
        Intent intent = new Intent("com.google.android.gtalkservice.intent.SEND_XMPP_FAILED");
        
        intent.putExtra("error", error);
        intent.putExtra("intent", sendXmppIntent);
        
        intent.addCategory(appPackage);
        String receiverPermission = appPackage + ".permission.RECEIVE_XMPP";
        
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            Log.d("GTalkService", "[RawStanzaSendReceiveMgr] processSendFailed: " +
                    "send intent broadcast with category=" + appPackage 
                    + ", permission=" + receiverPermission);
        }
        
        context.sendBroadcast(intent, receiverPermission);

    }
    
    /**
     * The package comes from the PendingIntent in the "app" extra; a missing extra or any other
     * Parcelable type gives null, which makes both processResponse and processSendFailed bail out.
     */
    private static String getAppPackage(Intent sendXmppIntent) {
        Parcelable parcelable = sendXmppIntent.getParcelableExtra("app");
        if (parcelable != null && parcelable instanceof PendingIntent) {
            PendingIntent appPI = (PendingIntent)parcelable;
            
            return appPI.getTargetPackage();
        }
        
        return null;
    }
    
    /**
     * Messages are built by callers even when debug logging is off; this only suppresses the
     * output.
     */
    private static void log(String msg) {
        if (Log.isLoggable("GTalkService", Log.DEBUG)) {
            Log.d("GTalkService", "[RawStanzaSendReceiveMgr] " + msg);
        }
    }
        
    /**
     * ExtensibleIQ is tested first and sent to onIqStanzaReceived; Message and Presence go to
     * onStanzaReceived, and any other packet type is ignored.
     */
    private class RawXmlPacketListener implements PacketListener {
        
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof ExtensibleIQ) {
                onIqStanzaReceived((ExtensibleIQ)packet);
            } else if (packet instanceof Message || packet instanceof Presence) {
                // we don't check the account id before processing the packet.
                onStanzaReceived(packet);
            }
        }
    }
}
