/*
 * Stand-in of the host server's JMX endpoint: an RMI registry and a JMX connector server on
 * localhost, with the monitoring stand-in registered under the name the server's bean has.
 * Usage: ApiEngineMonitoringServer [configuration directory] [port] [check interval in ms]
 */
package monitoring;

import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.utils.MobileCaptureConstants;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class ApiEngineMonitoringServer {

	public static final String OBJECT_NAME = "com.garlevel.mcap.core.internal.apiengine.management.concrete:type=ApiEngineMonitoring";

	public static JMXConnectorServer start(int port, long checkIntervalMillis) throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		Organization organization = new Organization();
		organization.setConfiguration(organization.loadConfigurationFromXML());
		organization.setOrgName(organization.getConfiguration().searchObjectGraph("./*/*/Name", organization.getConfiguration().getConfigurationXmlText()).item(0).getTextContent());

		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		mBeanServer.registerMBean(new ApiEngineMonitoring(organization, checkIntervalMillis), new ObjectName(OBJECT_NAME));
		LocateRegistry.createRegistry(port);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
		JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mBeanServer);
		connectorServer.start();
		return connectorServer;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty(MobileCaptureConstants.CONFIG_FILE_PATH_PROPERTY, args.length > 0 ? args[0] : "examples/config");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 3333;
		long checkIntervalMillis = args.length > 2 ? Long.parseLong(args[2]) : 5000L;
		JMXConnectorServer connectorServer = start(port, checkIntervalMillis);
		System.out.println("monitoring stand-in listening at " + connectorServer.getAddress() + ", checking every " + checkIntervalMillis + " ms once notifications are enabled");
		Thread.currentThread().join();
	}
}
