package com.evranix.server.protocols;

parcelable MuxerStats;
