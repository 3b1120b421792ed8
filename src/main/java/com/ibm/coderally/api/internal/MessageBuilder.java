package com.ibm.coderally.api.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an agent message: its name alone, or its name, a space and a JSON object of its
 * string fields.
 */
public class MessageBuilder {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private String name;
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	private MessageBuilder() {
	}

	public static MessageBuilder newMessage() {
		return new MessageBuilder();
	}

	public MessageBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public MessageBuilder addField(String key, String value) {
		fields.put(key, value);
		return this;
	}

	public String build() {
		if (fields.isEmpty()) {
			return name;
		}
		try {
			return name + " " + MAPPER.writeValueAsString(fields);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
