package com.evranix.server.protocols;

parcelable StreamEvent;
