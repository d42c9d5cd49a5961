/*
 * Base class for scheduled jobs. Each run does subclass work inside one Hibernate session that is
 * opened and committed around it, using a Configuration that must be set before scheduling.
 */
package com.garlevel.mcap.core.external.jobhook;

import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

public abstract class AbstractJob implements Runnable {

	private Configuration configuration;
	
	@Override
	public void run() {
		// Errors are logged and swallowed here. An exception that escaped run would cancel every
		// later run under scheduleWithFixedDelay.
		try {
			HibernateUtil.startSession();
			executionProcess(configuration);
			HibernateUtil.commitSession();
		} catch(Exception e) {
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
			e.printStackTrace();
		}
	}


	public abstract void executionProcess(Configuration configuration) throws Exception;

	public Configuration getConfiguration() {
		return this.configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}
}
