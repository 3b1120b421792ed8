/*
 * Checks that a field value with spaces, escaped quotes and a number comes back from extractField
 * unchanged, and that build puts the name and a space first.
 */
package com.ibm.coderally.api.internal;

import org.junit.Assert;
import org.junit.Test;

public class MessageBuilderTest {

	@Test
	public void jsonValueWithSpacesAndQuotesRoundTrips() {
		String json = "{\"name\": \"a \\\"quoted\\\" car\", \"x\": 1.5}";
		String msg = MessageBuilder.newMessage().setName("AGENT-LISTENER-API").addField("event", "setTarget")
				.addField("json", json).build();
		Assert.assertTrue(msg.startsWith("AGENT-LISTENER-API "));
		Assert.assertEquals("setTarget", AgentUtils.extractField("event", msg));
		Assert.assertEquals(json, AgentUtils.extractField("json", msg));
	}
}
