package com.google.android.gtalkservice;

parcelable ConnectionError;
