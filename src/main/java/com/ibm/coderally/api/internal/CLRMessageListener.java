package com.ibm.coderally.api.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.ibm.coderally.api.internal.CarListenerRemoteAI.BuiltEvent;

class CLRMessageListener implements MessageFromAgentListener {	
	
	private final Object lock = new Object();	
	private final CarListenerRemoteAI parent;
	// The variable responseReceivedMap is synchronized by lock
	private final Map<BuiltEvent, Boolean> responseReceivedMap = new HashMap<BuiltEvent, Boolean>();

	public CLRMessageListener(CarListenerRemoteAI parent) {
		this.parent = parent;		
	}
	
	/**
	 * Adds an entry in the responseReceivedMap for the given event
	 * @param be
	 */
	public void preWaitForResponse(BuiltEvent be){		
		// Must run before the event is sent: onMessageReceived ignores responses whose key is not
		// already in the map.
		synchronized (lock) {
			responseReceivedMap.put(be, false);			
		}
	}
	
	/**
	 * Waits for a response to be received for the given key (BuiltEvent)
	 * @param be
	 */
	public boolean waitForResponse(BuiltEvent be) throws InterruptedException {
		
		boolean isResponseReceived = false;
		
		synchronized (lock) {			
			
			long startTimeInNano = System.nanoTime();
			long waitTimeInNano = TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS);
			
			// An interrupt ends the wait early and is thrown on to the caller.
			try {
				do {
					// Check to see if a response has been received
					isResponseReceived = responseReceivedMap.get(be);
					
					if (!isResponseReceived) {
						// The map is rechecked after every wake, covering spurious wakeups and
						// notifyAll for other keys; total waiting stays capped at one second.
						lock.wait(1000); // wait for up to one second
					}
					
				} while (System.nanoTime() - startTimeInNano < waitTimeInNano && !isResponseReceived);

			} catch (InterruptedException e) {
				throw e;
			} finally {
				// Always remove the entry so the map does not grow unbounded
				responseReceivedMap.remove(be);
			}
		}
		
		if (!isResponseReceived){
			System.err.println("[" + parent.raceId + "] No response received for event: " + be.event + " - " + be.responseId);
		}
		
		return isResponseReceived;
	}	
	
	@Override
	public void onMessageReceived(String msg) {

		// The trailing space keeps response messages, which continue with "-RESPONSE", out of this
		// branch. Messages matching no prefix are ignored.
		if (msg.startsWith("AGENT-LISTENER-API ")) {
			parent.handleMessageFromAgent(msg);

		} else if (msg.startsWith("AGENT-LISTENER-API-RESPONSE ")) {

			String event = AgentUtils.extractField("event", msg);
			Long responseId = null;

			// A malformed responseId is logged and left null; the key is still built and looked
			// up.
			try {
				responseId = Long.parseLong(AgentUtils.extractField(
						"responseId", msg));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Build a key to look up the pending response
			BuiltEvent be = new BuiltEvent();
			be.event = event;
			be.responseId = responseId;
			be.commandContents = null;

			synchronized(lock){
				// Only pending waits are marked, so late or unexpected responses never add
				// entries.
				if(responseReceivedMap.containsKey(be)){
					responseReceivedMap.put(be, true);
					lock.notifyAll();
				}
			}

		} else if (msg.startsWith("GET-RACE-FULL-DATA")) {
			parent.handleGetRaceFullData(msg);			
		}		
	}
}
