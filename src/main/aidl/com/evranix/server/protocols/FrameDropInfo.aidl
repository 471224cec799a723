package com.evranix.server.protocols;

parcelable FrameDropInfo;
