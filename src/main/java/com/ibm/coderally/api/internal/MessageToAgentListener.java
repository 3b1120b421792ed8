package com.ibm.coderally.api.internal;

/**
 * Hears each message written to an agent; the game server carries it over the network.
 */
public interface MessageToAgentListener {
	void onWroteMessageToAgent(String message);

	/** Names this listener in diagnostics. */
	String getDebugId();
}
