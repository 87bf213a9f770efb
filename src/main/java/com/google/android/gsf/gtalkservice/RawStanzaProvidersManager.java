/*
 * Finds broadcast receivers for the RECEIVE_XMPP action, reads each one's xmppstanzafilter XML
 * meta-data, and indexes the elements it declares by stanza type, element name and namespace.
 * searchProvidersFromIntent drives the scan. getActivityMetaData parses each receiver's filter
 * into ParserInfo entries. addParserInfo then files each entry under a generateMapKey key, keeps
 * each key's list in descending receiver priority, and registers a shared raw IQ or extension
 * provider with the ProviderManager for that element and namespace. getParserList looks up the
 * receivers for a stanza by the same key form.
 */
package com.google.android.gsf.gtalkservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.provider.RawXmlExtensionProvider;
import org.jivesoftware.smack.provider.RawXmlIQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Scans broadcast receivers for the RECEIVE_XMPP intent and installs raw IQ
 * and extension packet providers for the stanzas they declare.
 */
public class RawStanzaProvidersManager {

    private Context mContext;
    private ProviderManager mProviderManager;
    private RawXmlIQProvider mRawXmlIqProvider;
    private RawXmlExtensionProvider mRawXmlExtensionProvider;
    /**
     * Keys are type:element:namespace strings from generateMapKey; each list holds matching
     * receivers, highest priority first.
     */
    private Map<String, ArrayList<ParserInfo>> mParserInfoMap;

    /**
     * One declared stanza filter from one receiver. When the filter has no type, the same instance
     * sits in the iq, message and presence lists. Its priority is filled in from the resolve info
     * after parsing.
     */
    public static class ParserInfo {
        /* package */String elementName;
        /* package */String nameSpace;
        /* package */String type;
        /* package */ComponentName intentReceiverInfo;
        /* package */boolean isReceiverEnabled;
        /* package */int priority;

        public ParserInfo(String elementName, String nameSpace, String type,
                ComponentName intentReceiverInfo, boolean isReceiverEnabled) {
            this.elementName = elementName;
            this.nameSpace = nameSpace;
            this.type = type;
            this.intentReceiverInfo = intentReceiverInfo;
            this.isReceiverEnabled = isReceiverEnabled;
        }
    }

    public RawStanzaProvidersManager(Context context,
            ProviderManager providerManager) {
        // One provider instance of each kind serves every element and namespace registered below.
        mRawXmlIqProvider = new RawXmlIQProvider();
        mRawXmlExtensionProvider = new RawXmlExtensionProvider();
        mContext = context;
        mProviderManager = providerManager;
        mParserInfoMap = new HashMap<String, ArrayList<ParserInfo>>();
    }

    /**
     * Example: type iq, element query and namespace ns give iq:query:ns. The type must be non-null
     * because the StringBuilder constructor rejects null; a null element or namespace is appended
     * as the text null.
     */
    public static String generateMapKey(String type, String elementName,
            String namespace) {
        StringBuilder buf = new StringBuilder(type);
        buf.append(':');
        buf.append(elementName);
        buf.append(':');
        buf.append(namespace);
        return buf.toString();
    }

    /**
     * Returns null, not an empty list, when nothing is registered for the combination; otherwise
     * it returns the stored list itself.
     */
    public ArrayList<ParserInfo> getParserList(String type,
            String elementName, String namespace) {
        return mParserInfoMap.get(generateMapKey(type, elementName, namespace));
    }

    public void searchProvidersFromIntent() {
        logd("searchProvidersFromIntent");
        PackageManager pm = mContext.getPackageManager();

        Intent intent = new Intent();
        intent.setAction("com.google.android.gtalkservice.intent.RECEIVE_XMPP");
        // include disabled components and their meta data
        int flags = PackageManager.GET_META_DATA
                | PackageManager.GET_DISABLED_COMPONENTS;
        List<ResolveInfo> infos = pm.queryBroadcastReceivers(intent, flags);
        if (infos == null || infos.size() == 0) {
            logd("no intent receivers found");
            return;
        }

        for (ResolveInfo info : infos) {
            ActivityInfo ai = info.activityInfo;
            ArrayList<ParserInfo> parserInfos = getActivityMetaData(mContext,
                    ai);
            if (parserInfos == null || parserInfos.size() == 0) {
                Log.w("GTalkService",
                        "[RawStanzaProvidersMgr] parserInfos null or empty");
                continue;
            }

            for (ParserInfo parserInfo : parserInfos) {
                // Priority comes from the receiver's intent filter, so it is assigned here rather
                // than during XML parsing.
                parserInfo.priority = info.priority;
                String elementName = parserInfo.elementName;
                String namespace = parserInfo.nameSpace;
                String type = parserInfo.type;
                // A missing type attribute parses as null, which isEmpty also treats as untyped.
                if (TextUtils.isEmpty(type)) {
                    // empty type means it looks at all packet types
                    addParserInfo(parserInfo, generateMapKey("iq",
                            elementName, namespace), elementName, namespace,
                            "iq");
                    addParserInfo(parserInfo, generateMapKey("message",
                            elementName, namespace), elementName, namespace,
                            "message");
                    addParserInfo(parserInfo, generateMapKey("presence",
                            elementName, namespace), elementName, namespace,
                            "presence");
                } else {
                    // explicit stanza type
                    addParserInfo(parserInfo, generateMapKey(type, elementName,
                            namespace), elementName, namespace, type);
                }
            }
        }
    }

    private void addParserInfo(ParserInfo parserInfo, String key,
            String elementName, String namespace, String stanzaType) {
        if (Log.isLoggable("GTalkService", 3)) {
            logd("addParserInfo: elem=" + elementName + ", ns=" + namespace
                    + ", type=" + stanzaType + ", priority="
                    + parserInfo.priority + ", intentReceiverInfo="
                    + parserInfo.intentReceiverInfo);
        }
        ArrayList<ParserInfo> list = mParserInfoMap.get(key);
        if (list == null) {
            list = new ArrayList<ParserInfo>();
            mParserInfoMap.put(key, list);
        }

        addToSortedList(list, parserInfo);

        // Any type other than iq, matched without regard to case, gets an extension provider; this
        // includes message, presence and any unexpected value.
        if ("iq".equalsIgnoreCase(stanzaType)) {
            // add iq provider
            if (Log.isLoggable("GTalkService", 3)) {
                Log.d("GTalkService",
                        "addParserInfo: add IQ provider for " + elementName
                                + ", " + namespace);
            }
            mProviderManager.addRawXmlIqProvider(elementName, namespace,
                    mRawXmlIqProvider);
        } else {
            // add extension provider
            if (Log.isLoggable("GTalkService", 3)) {
                Log.d("GTalkService",
                        "addParserInfo: add extension provider for "
                                + elementName + ", " + namespace);
            }
            mProviderManager.addRawXmlExtensionProvider(elementName, namespace,
                    mRawXmlExtensionProvider);
        }
    }

    /**
     * Maintains a list of parsers sorted in decreasing order of priority.
     */
    private void addToSortedList(ArrayList<ParserInfo> list,
            ParserInfo parserInfo) {
        // decreasing order of priority
        int i = 0;
        int size = list.size();
        while (i < size) {
            ParserInfo cur = list.get(i);
            if (parserInfo.priority > cur.priority) {
                break;
            }
            i += 1;
        }
        list.add(i, parserInfo);
    }

    private ArrayList<ParserInfo> getActivityMetaData(Context context,
            ActivityInfo ai) {
        // Null when the receiver has no android.app.xmppstanzafilter meta-data entry, in which
        // case the caller skips it.
        XmlResourceParser xml = ai.loadXmlMetaData(
                context.getPackageManager(),
                "android.app.xmppstanzafilter");
        if (xml == null) {
            Log.e("GTalkService",
                    "[RawStanzaProvidersMgr] cannot find xml meta data");
            return null;
        }

        boolean enabled = ai.isEnabled();
        if (!enabled) {
            logd("--- getActivityMetaData: ai=" + ai + ", enabled=" + enabled);
        }
        ComponentName cName = new ComponentName(ai.packageName, ai.name);
        ArrayList<ParserInfo> parserInfos = getActivityMetaData(xml, cName,
                enabled);

        // Both parse exceptions are caught inside the helper, so the parser is still closed when
        // parsing fails.
        xml.close();
        return parserInfos;
    }

    /**
     * Each start tag inside an xmppstanzafilter element becomes one entry, built from its name,
     * the namespace the parser reports and its optional type attribute. Example: a filter holding
     * a query tag with type iq and an x tag without type yields two entries, the second untyped.
     * Depth is not tracked, so nested tags count too; tags outside any filter are ignored.
     */
    private static ArrayList<ParserInfo> getActivityMetaData(XmlPullParser xml,
            ComponentName cName, boolean enabled) {
        final String tagName = "xmppstanzafilter";
        ArrayList<ParserInfo> result = new ArrayList<ParserInfo>();
        try {
            boolean insideTopElement = false;
            int eventType = xml.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Read on every event. For text events these are null, and only the tag branches
                // use them.
                String name = xml.getName();
                String namespace = xml.getNamespace();

                if (eventType == XmlPullParser.START_TAG) {
                    if (tagName.equalsIgnoreCase(name)) {
                        // toplevel node, just ignore it
                        insideTopElement = true;
                    } else if (insideTopElement) {
                        String type = xml.getAttributeValue(null, "type");
                        ParserInfo parserInfo = new ParserInfo(name, namespace,
                                type, cName, enabled);
                        result.add(parserInfo);
                    }
                } else if (eventType == XmlPullParser.END_TAG
                        && tagName.equalsIgnoreCase(name)) {
                    // Closing the filter resets the flag, so several filter blocks in one file
                    // each contribute their children.
                    insideTopElement = false;
                }
                eventType = xml.next();
            }
        } catch (XmlPullParserException e) {
            Log.w("GTalkService",
                    "Reading xmpp stanza metadata for "
                            + cName.flattenToShortString() + e);
            // A parse error discards the entries already read, so the caller logs and skips the
            // whole receiver.
            result = null;
        } catch (IOException e) {
            Log.w("GTalkService",
                    "Reading xmpp stanza metadata for "
                            + cName.flattenToShortString() + e);
            result = null;
        }
        return result;
    }

    public void dump(PrintWriter out) {
        out.println("RawStanzaProviders:");
        int index = 0;
        // The index runs across all keys, so an untyped filter is printed three times, once per
        // stanza type.
        for (ArrayList<ParserInfo> list : mParserInfoMap.values()) {
            for (ParserInfo info : list) {
                out.println("[" + index + "] <" + info.elementName + ", "
                        + info.nameSpace + ">, type=" + info.type + ", "
                        + info.intentReceiverInfo);
                index += 1;
            }
        }
    }

    private void logd(String msg) {
        Log.d("GTalkService", "[RawStanzaProvidersMgr] " + msg);
    }

}
