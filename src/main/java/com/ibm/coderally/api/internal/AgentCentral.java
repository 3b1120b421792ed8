package com.ibm.coderally.api.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The AgentCentral is a singleton class that houses all of the agents,
 * keyed by their lower-case UUID.
 */
public class AgentCentral {

	// ====== Singleton ======
	
	/**
	 * This is a singleton class. Retrieve a copy of this class by calling the {@link #getInstance()} call
	 */
	private AgentCentral() {	
	}
	
	/**
	 * Retrieves a singleton of this class
	 * 
	 * @return
	 * 		AgentCentral object
	 */
	public static AgentCentral getInstance() {
		return instance;
	}

	// ====== Variables ======
	
	/**
	 * Singleton instance of this class
	 */
	private static AgentCentral instance = new AgentCentral();
	
	/**
	 * Data lock to make this function atomic
	 */
	Object dataLock = new Object();	
	
	/**
	 * Maps UUIDs into agents associated with them.
	 */
	Map<String, Agent> uuidToAgent = new HashMap<String, Agent>();

	/**
	 * Number of nanos an agent is considered OK before it needs to be recreated.
 	 */
	private long settingPurgeOldAgentsTimeInNanos = TimeUnit.NANOSECONDS.convert(60, TimeUnit.MINUTES);
	
	// ====== Functions ======
		
	/**
	 * Looks for and retrieves an agent by their UUID. If not found, this call
	 * creates it. Agents older than the purge time are removed first.
	 * 
	 * @param uuid
	 * 		String object containing the UUID that the agent connects on
	 * 
	 * @return
	 * 		The Agent associated with the connection.
	 */
	public Agent findOrCreateAgent(String uuid) {
	
		// Keys are lower-cased so UUIDs differing only in case share one agent; a null uuid throws
		// NullPointerException before the lock is taken.
		String lowerUUID = uuid.toLowerCase();
		
		synchronized (dataLock) {
			long currTimeInNano = System.nanoTime();	
			
			// Remove any stale agents from the list.
			Iterator<Map.Entry<String, Agent>> it = uuidToAgent.entrySet().iterator();
			// Purging runs on every lookup, so a UUID seen before may come back as a fresh Agent
			// in PRE_RACE with no listeners.
			while (it.hasNext()) {
				
				// Grab the entry and time inside it
			    Map.Entry<String, Agent> e = it.next();
			    Agent a = e.getValue();
			    
			    // Find out if we should be ignoring this object
			    if (currTimeInNano - a.getAgentCreationTimeInNano() >= settingPurgeOldAgentsTimeInNanos) {
			    	it.remove(); // avoids a ConcurrentModificationException
			    }
			}
		
			// Look for a UUID matching this in our current hashtable
			Agent a = uuidToAgent.get(lowerUUID);
	
			// If we don't have anything in the hash, create it
			if (a == null) {
				a = new Agent(lowerUUID);
				uuidToAgent.put(lowerUUID, a);
				
				// Time stamp our agent creation
				a.setAgentCreationTimeInNano(System.nanoTime());
			}
			
			return a;
		}		
	}

	/**
	 * Set the setting purge old agents time.
	 * 
	 * @param settingPurgeOldAgentsTimeInMinutes
	 * 			The time in minutes to consider the agent "current". After this 
	 * time has elapsed the agent will be dropped
	 * 
	 */
	public void setSettingPurgeOldAgentsTimeInMinutes(long settingPurgeOldAgentsTimeInMinutes) {
		synchronized (dataLock) {
			// Takes effect on the next findOrCreateAgent call. Zero or a negative value drops
			// every stored agent on each lookup; convert saturates at Long.MAX_VALUE on overflow.
			this.settingPurgeOldAgentsTimeInNanos = TimeUnit.NANOSECONDS.convert(settingPurgeOldAgentsTimeInMinutes, TimeUnit.MINUTES);
		}
	}	
}
