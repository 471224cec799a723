package com.evranix.server.protocols;

parcelable HdcpEvent;
