package com.evranix.server.protocols;

parcelable ProtectionEvent;
