package com.evranix.server.protocols.wfd;

parcelable AuthenticationParameters;
