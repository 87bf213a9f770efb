/*
 * Mirrors the server's off-the-record list for one chat account into the contacts table. init must
 * run first, because it supplies the resolver and the connection context. initConnection then
 * registers this object for that account's incoming OtrQuery packets. Local changes are sent to
 * the server and applied here at once, through the same processPacket path that handles server
 * pushes.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ContentResolver;

import com.google.android.gsf.TalkContract;
import com.google.android.gsf.gtalkservice.extensions.OtrQuery;
import com.google.android.gsf.gtalkservice.service.GTalkService;

import java.util.ArrayList;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Keeps the off-the-record settings of the account's contacts (the google:nosave query) in step
 * with the server: each contact's otr column, and the etag of the list for the next login.
 */
public class OtrManager implements PacketListener {
    private ContentResolver mResolver;
    private GTalkConnectionContext mConnectionContext;

    public void init(GTalkService service, ContentResolver resolver,
            GTalkConnectionContext connectionContext) {
        mResolver = resolver;
        mConnectionContext = connectionContext;
    }

    /** Takes the server's answers to queryStatus and the changes it pushes. */
    public void initConnection(XMPPConnection connection) {
        // Only OtrQuery packets that also pass the account filter get through, so the cast in
        // processPacket holds for every packet delivered this way.
        connection.addPacketListener(this, new AndFilter(new PacketTypeFilter(OtrQuery.class),
                mConnectionContext.getGTalkConnectionAccountIdFilter()));
    }

    /** The etag of the stored list, or null. */
    public String getOtrEtag() {
        return TalkContract.ContactsEtag.getOtrEtag(mResolver,
                mConnectionContext.getGtalkAccountId());
    }

    public void queryStatus() {
        mConnectionContext.getGTalkConnection().sendPacket(new OtrQuery(), false);
    }

    public void goOffRecordWithContact(ArrayList<String> contacts, boolean offRecord) {
        OtrQuery query = new OtrQuery();
        query.setType(IQ.Type.SET);
        for (String contact : contacts) {
            query.getItems().put(contact, offRecord);
        }
        mConnectionContext.getGTalkConnection().sendPacket(query);
        // Applies the change locally right away, without waiting for the server's reply.
        processPacket(query);
    }

    public void goOffRecordInRoom(String room, boolean offRecord) {
        ArrayList<String> contacts = new ArrayList<String>();
        contacts.add(room);
        goOffRecordWithContact(contacts, offRecord);
    }

    public void processPacket(Packet packet) {
        OtrQuery query = (OtrQuery) packet;
        // Error replies carry no list to apply and are ignored.
        if (query.getType() == IQ.Type.ERROR) {
            return;
        }
        String accountId = String.valueOf(mConnectionContext.getGtalkAccountId());
        // Each item sets one contact's otr column to 1 for off the record or 0 otherwise, matching
        // rows by account id and username.
        for (Map.Entry<String, Boolean> item : query.getItems().entrySet()) {
            DatabaseHelper.updateOtrForContacts(mResolver, item.getValue() ? 1 : 0,
                    "account=? AND username=?", new String[] { accountId, item.getKey() });
        }
        // The etag is stored only when the packet carries one, so a packet without it keeps the
        // stored value.
        if (query.getEtag() != null) {
            DatabaseHelper.setOtrEtag(mResolver, mConnectionContext.getGtalkAccountId(),
                    query.getEtag());
        }
    }
}
