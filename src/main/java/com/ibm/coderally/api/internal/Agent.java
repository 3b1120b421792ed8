package com.ibm.coderally.api.internal;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The Agent class represents an agent that is controlling one of the vehicles. 
 * This class also contains the data representing this Agent and the listeners
 * notified of messages to and from it.
 */
public class Agent {

	public enum RaceStatus {
		PRE_RACE,		RACE_STARTED, RACE_FINISHED
	}
	
	/**
	 * Guards both listener lists and raceStatus writes; getAgentLock returns this same object, so
	 * outside code can synchronize with them.
	 */
	Object lock = new Object();
	
	// Identifier related information
	String uuid;
	
	/**
	 * The Agent creation time. {@link AgentCentral} drops agents that are older
	 * than its purge time.
	 */
	long agentCreationTimeInNano;
	
	/**
	 * Race status of this agent. Will move from PRE_RACE to RACE_STARTED to RACE_FINISHED
	 * throughout the race.
	 */
	public RaceStatus raceStatus; 
	
	/**
	 * Last rejoin number received for this agent
	 */
	int lastRejoinNum = -1; 
	
	/**
	 * This list holds all MessageToAgent listeners.
	 */
	List<MessageToAgentListener> messageToAgentListeners = new LinkedList<MessageToAgentListener>();
	
	/**
	 * This list holds all listeners notified of messages received from the agent.
	 */
	List<MessageFromAgentListener> messageFromAgentListeners = new LinkedList<MessageFromAgentListener>();

	/**
	 * This is the default constructor of the Agent
	 * 
	 * @param uuid - UUID the Agent connects on
	 */
	public Agent(String uuid) {
		this.uuid = uuid;
		this.raceStatus = RaceStatus.PRE_RACE;
	}
	
	// ====== Identifiers vs data ======
	
	/**
	 * Get the UUID used to connect to this agent
	 * 
	 * @return
	 * 		String:	The UUID used to connect to this agent
	 */
	public String getUuid() {
		return uuid;
	}

	// ====== Message handlers ======
	/**
	 * Add a message to Agent listener. It is called for each message written
	 * to the agent.
	 * 
	 * @param listener	- listener to add
	 */
	public void addMessageToAgentListener(MessageToAgentListener listener) {
		synchronized(lock) {
			messageToAgentListeners.add(listener);
		}
	}
	
	/**
	 * Add a message from Agent listener. It is called for each message received
	 * from the agent.
	 * 
	 * @param listener	- listener to add
	 */
	public void addMessageFromAgentListener(MessageFromAgentListener listener) {
		synchronized(lock) {
			messageFromAgentListeners.add(listener);
		}
		
	}
	
	/**
	 * Removes all message to Agent listeners.
	 */
	public void clearMessageToAgentListener() {
		// Only the to-agent list is cleared; listeners for messages from the agent stay
		// registered.
		synchronized(lock) {
			messageToAgentListeners.clear();
		}
	}	
	
	/**
	 * Called to send any data to the agent. 
	 * @param message
	 */
	public void writeMessageToAgent(String message) {
		
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// clear listeners, or block, without deadlocking or disturbing this iteration.
		ArrayList<MessageToAgentListener> listeners = new ArrayList<MessageToAgentListener>();
		synchronized(lock) {
			listeners.addAll(messageToAgentListeners);
		}
		
		for(MessageToAgentListener listener : listeners) {
			// A throwing listener is logged and skipped so the remaining listeners still receive
			// the message.
			try {
				listener.onWroteMessageToAgent(message);
			}
			catch (Throwable t) {
				System.err.println("WriteMessageListener threw an exception: ");
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Called when data is received from the agent. 
	 * @param msg
	 */
	public void receiveMessageFromAgent(String msg) {
		
		// Same copy-then-call pattern as writeMessageToAgent: the lock is held only while copying.
		ArrayList<MessageFromAgentListener> listeners = new ArrayList<MessageFromAgentListener>();
		synchronized(lock) {			
			listeners.addAll(messageFromAgentListeners);
		}
		
		for(MessageFromAgentListener listener : listeners) {
			try {					
				listener.onMessageReceived(msg);
			}
			catch (Throwable t) {
				System.err.println("AgentListener threw an exception: ");
				t.printStackTrace();
			}
		}
	}

	// ====== Network item ======
	
	/**
	 * The creation time of the agent. The {@link AgentCentral} class uses it to
	 * tell if this agent should be recreated.
	 * 
	 * @param agentCreationTime The creation time of the agent 
	 */
	public void setAgentCreationTimeInNano(long agentCreationTime) {
		this.agentCreationTimeInNano = agentCreationTime;
	}

	
	/**
	 *  Get the creation time of the agent 
	 * @return
	 * 		long with the time in nano seconds
	 */
	public long getAgentCreationTimeInNano() {
		return agentCreationTimeInNano;
	}

	public RaceStatus getRaceStatus() {
		return raceStatus;
	}

	public void setRaceStatus(RaceStatus raceStatus) {
		synchronized(lock) {
			this.raceStatus = raceStatus;
		}
	}

	public int getLastRejoinNum() {
		return lastRejoinNum;
	}

	public void setLastRejoinNum(int lastRejoinNum) {
		this.lastRejoinNum = lastRejoinNum;
	}
	
	public Object getAgentLock() {
		return lock;
	}
	
	/**
	 * Returns the message to Agent listeners
	 * 
	 * @return the live list of listeners
	 */
	public List<MessageToAgentListener> debugGetMessageToAgentListeners() {
		// Callers must hold getAgentLock() while iterating, since add and clear change this list
		// under that lock.
		return messageToAgentListeners;
	}
	
}
