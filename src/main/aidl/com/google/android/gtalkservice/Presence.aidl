package com.google.android.gtalkservice;

parcelable Presence;
