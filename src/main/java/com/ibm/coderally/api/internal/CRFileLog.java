package com.ibm.coderally.api.internal;

import java.io.FileWriter;

/**
 * Utility Class for logging to a file; logging is currently disabled
 */
public class CRFileLog {
      
    public static final boolean ENABLED     = false;

    private static FileWriter fw;
    private static Object lock = new Object(); 

    /**
     * Traces a message for an agent; currently does nothing
     * 
     * @param msg
     * @param agentId
     * @param timeSteps
     */
    public static void trace(String msg, int agentId, int timeSteps) {
    }

    /**
     * Prefixes the message with the time step and agent id and passes it to {@link #out(String)}
     * 
     * @param str
     * @param agentId
     * @param timesteps
     */
    public static void out(String str, int agentId, int timesteps) {
    	// Builds e.g. "[12] agent3 > msg" from timesteps 12 and agentId 3, then passes it to
    	// out(String), which currently discards it.
    	out("[" + timesteps + "] agent" + agentId +" > " + str);
    }
    
    public static void out(String str) {
    }   
}
