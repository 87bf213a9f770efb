package com.google.android.gsf.gtalkservice.extensions;

import org.jivesoftware.smack.packet.IQ;

/**
 * An IQ whose child element is kept as raw XML: one another app sends, or one that arrives
 * without a provider that knows it.
 */
public class ExtensibleIQ extends IQ {
    private String mElementName;
    private String mNamespace;
    private String mExtension;

    public void setExtension(String extension) {
        mExtension = extension;
    }

    public String getElementName() {
        return mElementName;
    }

    public void setElementName(String elementName) {
        mElementName = elementName;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }

    @Override
    public String getChildElementXML() {
        return mExtension;
    }
}
