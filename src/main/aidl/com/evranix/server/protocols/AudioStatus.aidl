package com.evranix.server.protocols;

parcelable AudioStatus;
