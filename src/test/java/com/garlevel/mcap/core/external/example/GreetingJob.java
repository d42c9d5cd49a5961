package com.garlevel.mcap.core.external.example;

import com.garlevel.mcap.core.external.basic.entities.concrete.CustomMessage;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.jobhook.AbstractJob;

/**
 * The example solution's scheduled job: each run stores one CustomMessage in its own session.
 */
public class GreetingJob extends AbstractJob {

	@Override
	public void executionProcess(Configuration configuration) throws Exception {
		CustomMessage message = new CustomMessage();
		message.setMessage("job run with " + configuration.getConfigurationXmlText());
		message.saveOrUpdate();
		System.out.println("job: stored " + message.getMessage() + " as CustomMessage " + message.getId());
	}
}
