package com.ibm.coderally.api.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads the messages that MessageBuilder writes.
 */
public class AgentUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private AgentUtils() {
	}

	/** The named field of the message, or null when it has no such field. */
	public static String extractField(String name, String message) {
		int space = message.indexOf(' ');
		if (space == -1) {
			return null;
		}
		try {
			JsonNode field = MAPPER.readTree(message.substring(space + 1)).get(name);
			return field == null ? null : field.asText();
		} catch (IOException e) {
			throw new IllegalArgumentException("Malformed agent message: " + message, e);
		}
	}
}
