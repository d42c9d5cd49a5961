/*
 * Starts the monitoring JMX connector server inside this JVM on a free port and connects the
 * ApiEngineNotification client to it. The test turns notifications on and waits for the message
 * that marks the start of a configuration-file check, then turns them off. The server is stopped
 * in finally even if the wait fails.
 */
package com.garlevel.mcap.core.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.garlevel.mcap.core.external.apiengine.management.client.concrete.ApiEngineMonitoringMXBean;
import com.garlevel.mcap.core.external.apiengine.management.client.concrete.ApiEngineNotification;

import java.net.ServerSocket;
import java.time.Duration;

import javax.management.Notification;
import javax.management.remote.JMXConnectorServer;

import monitoring.ApiEngineMonitoringServer;

import org.junit.jupiter.api.Test;

/**
 * ApiEngineNotification against the monitoring stand-in, started in-process on a free port.
 */
public class MonitoringTest {

	@Test
	public void clientReceivesTheConfigurationCheckNotification() throws Exception {
		// This is the same config path the other test classes use.
		System.setProperty("configfilepath", "examples/config");
		int port;
		// Port 0 asks the operating system for any free port. The socket is closed at once so that
		// the server can bind to that port number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		JMXConnectorServer server = ApiEngineMonitoringServer.start(port, 200L);
		try {
			ApiEngineMonitoringMXBean proxy = ApiEngineNotification.connect("localhost", String.valueOf(port));
			proxy.enableNotification();
			// A preemptive 30-second timeout turns a notification that never arrives into a failed
			// test instead of a hung build.
			Notification notification = assertTimeoutPreemptively(Duration.ofSeconds(30),
					() -> ApiEngineNotification.waitForNotification("CheckIfConfigurationFilesHaveChanged-Start"));
			assertEquals("CheckIfConfigurationFilesHaveChanged-Start", notification.getMessage());
			proxy.disableNotification();
		} finally {
			server.stop();
		}
	}
}
