package com.google.android.gtalkservice;

parcelable GroupChatInvitation;
