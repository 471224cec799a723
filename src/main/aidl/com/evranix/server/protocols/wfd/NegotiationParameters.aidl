package com.evranix.server.protocols.wfd;

parcelable NegotiationParameters;
