package com.google.android.gtalkservice;

interface ISessionStanzaListener {
    long getAccountId();
    void onStanzaReceived(String from, String xml);
    void onStanzaResponse(String from, String requestXml, String responseXml);
}
