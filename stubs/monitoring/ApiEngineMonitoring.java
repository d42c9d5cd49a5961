/*
 * Stand-in of the host server's API engine monitoring bean (the server is not part of this
 * library and cannot be had here). While notifications are on, it makes the server's periodic
 * configuration-file check for real with the library's classes: the Organization loaded from the
 * configuration directory is asked checkIfConfigurationFileHasChanged, and reloads its
 * configuration when it has. Each check is announced as it starts with a notification whose
 * message is "CheckIfConfigurationFilesHaveChanged-Start". Members no client here calls stay plain.
 */
package monitoring;

import com.garlevel.mcap.core.external.apiengine.management.client.concrete.ApiEngineMonitoringMXBean;
import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class ApiEngineMonitoring extends NotificationBroadcasterSupport implements ApiEngineMonitoringMXBean {

	public static final String CHECK_STARTED = "CheckIfConfigurationFilesHaveChanged-Start";

	private final Organization organization;
	private final long checkIntervalMillis;
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "configuration-check");
		thread.setDaemon(true);
		return thread;
	});
	private final AtomicLong sequenceNumber = new AtomicLong();
	private ScheduledFuture<?> checks;
	private long organizationId;

	public ApiEngineMonitoring(Organization organization, long checkIntervalMillis) {
		this.organization = organization;
		this.checkIntervalMillis = checkIntervalMillis;
	}

	void checkIfConfigurationFilesHaveChanged() {
		sendNotification(new Notification("ApiEngineMonitoring.CheckIfConfigurationFilesHaveChanged", this, sequenceNumber.incrementAndGet(), System.currentTimeMillis(), CHECK_STARTED));
		try {
			if (organization.checkIfConfigurationFileHasChanged()) {
				organization.setConfiguration(organization.loadConfigurationFromXML());
				LogMe.logMe(LogMe.LOG_LEVEL_INFO, "configuration of organization (" + organization.getOrgName() + ") changed and was reloaded");
			} else {
				LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "configuration of organization (" + organization.getOrgName() + ") unchanged");
			}
		} catch (Exception e) {
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
		}
	}

	@Override
	public synchronized void enableNotification() {
		if (checks == null) {
			checks = scheduler.scheduleWithFixedDelay(this::checkIfConfigurationFilesHaveChanged, 0L, checkIntervalMillis, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public synchronized void disableNotification() {
		if (checks != null) {
			checks.cancel(false);
			checks = null;
		}
	}

	@Override
	public String[] listActiveOrganizations() {
		return new String[] {organization.getOrgName()};
	}

	@Override
	public String[] listAllAbstractedFunctionalities(String organizationName) {
		return new String[0];
	}

	@Override
	public String getLogsForResponseId(long responseId) {
		return null;
	}

	@Override
	public String getExceptionTraceForResponseId(long responseId) {
		return null;
	}

	@Override
	public String[] getAllResponsesForCorrelationId(String correlationKey) {
		return new String[0];
	}

	@Override
	public Long[] getAllResourceIdForResourceName(String resourceName) {
		return new Long[0];
	}

	@Override
	public String getResponseForId(long responseId) {
		return null;
	}

	@Override
	public long getOrganizationId() {
		return organizationId;
	}

	@Override
	public void setOrganizationId(long organizationId) {
		this.organizationId = organizationId;
	}

	@Override
	public double getSynchronousResponseLatency() {
		return 0;
	}

	@Override
	public Double numberOfSynchronousResponsePerSecond(long seconds) {
		return 0.0;
	}
}
