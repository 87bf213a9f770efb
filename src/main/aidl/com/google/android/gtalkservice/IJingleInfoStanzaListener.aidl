package com.google.android.gtalkservice;

interface IJingleInfoStanzaListener {
}
