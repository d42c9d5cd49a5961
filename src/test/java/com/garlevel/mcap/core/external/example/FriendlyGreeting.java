/*
 * greet reads Salutation again on every call from whatever configuration setConfiguration last
 * stored, so a replaced configuration applies from the next greeting. The identifier, version and
 * abstraction name are fixed strings that callApi's arguments must match.
 */
package com.garlevel.mcap.core.external.example;

import com.garlevel.mcap.core.external.apiengine.concrete.APICallContext;
import com.garlevel.mcap.core.external.basic.entities.concrete.CustomMessage;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;

/**
 * The "friendly" implementation of Greeting: greets the given name with the Salutation of its own
 * Config block, handed in by callApi through setConfiguration.
 */
public class FriendlyGreeting implements Greeting {

	private Configuration configuration;
	private APICallContext apiCallContext;

	@Override
	public CustomMessage greet(CustomMessage name) throws Exception {
		// This throws NullPointerException until a configuration has been set. The text is
		// trimmed, so a Salutation of " Hello " and the name World give "Hello, World!".
		String salutation = configuration.searchObjectGraph("./*/Salutation", configuration.getConfigurationXmlText()).item(0).getTextContent().trim();
		CustomMessage greeting = new CustomMessage();
		greeting.setMessage(salutation + ", " + name.getMessage() + "!");
		return greeting;
	}

	@Override
	public String getIdentifier() throws Exception {
		return "friendly";
	}

	@Override
	public Configuration getConfiguration() throws Exception {
		return configuration;
	}

	@Override
	public void setConfiguration(Configuration configuration) throws Exception {
		this.configuration = configuration;
	}

	@Override
	public String getSolutionVersion() throws Exception {
		return "1.0";
	}

	@Override
	public String getAbstractionName() throws Exception {
		return "Greeting";
	}

	@Override
	public APICallContext getAPICallContext() throws Exception {
		return apiCallContext;
	}

	@Override
	public void setAPICallContext(APICallContext apiCallContext) throws Exception {
		this.apiCallContext = apiCallContext;
	}
}
