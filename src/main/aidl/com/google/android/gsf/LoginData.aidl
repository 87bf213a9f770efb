package com.google.android.gsf;

parcelable LoginData;
