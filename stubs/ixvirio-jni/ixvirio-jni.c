/* Stand-in for the hotspot client's native engine (libixvirio-jni); being written under its issue. */
