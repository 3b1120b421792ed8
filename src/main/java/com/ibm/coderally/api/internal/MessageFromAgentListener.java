package com.ibm.coderally.api.internal;

/**
 * Hears each message that an agent sends.
 */
public interface MessageFromAgentListener {
	void onMessageReceived(String message);
}
