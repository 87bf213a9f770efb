package com.google.android.gsf;

parcelable GoogleLoginCredentialsResult;
