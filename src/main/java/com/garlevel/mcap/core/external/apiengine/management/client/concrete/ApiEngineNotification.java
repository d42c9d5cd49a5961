/*
 * Client side of JMX monitoring: connect opens an RMI connection to a remote MBean server,
 * registers a listener and returns a typed proxy to the monitoring bean. Incoming notifications
 * are logged and queued in a shared static list, and waitForNotification blocks until one with a
 * given message arrives, then takes it out. The listener and the waiters meet on the lock object
 * of the static self instance, so connect must run before either is used.
 */
package com.garlevel.mcap.core.external.apiengine.management.client.concrete;

import com.garlevel.mcap.core.external.logging.concrete.LogMe;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class ApiEngineNotification implements NotificationListener{

	/**
	 * Set by connect to the listener it registers; handleNotification and every waiter use this
	 * instance's lock rather than their own.
	 */
	public static ApiEngineNotification self = null;
	/**
	 * Received notifications not yet claimed by a waiter, shared across all instances.
	 */
	public static Vector<Notification> notifications = new Vector<>();
	
	
	Object waitingPoint = new Object();
	
	@Override
	public void handleNotification(Notification notification, Object handback) {

		LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "Received notification:");
		LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "	ClassName: " + notification.getClass().getName());
		LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "	Source: " + notification.getSource());
		LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "	Type: " + notification.getType());
		LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "	Message: " + notification.getMessage());
		if (notification instanceof AttributeChangeNotification) {
			AttributeChangeNotification acn = (AttributeChangeNotification) notification;
			LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "	AttributeName: " + acn.getAttributeName());
			LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "	AttributeType: " + acn.getAttributeType());
			LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "	NewValue: " + acn.getNewValue());
			LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "	OldValue: " + acn.getOldValue());
		}
		// Stored under the waiters' lock before waking them, so a waiter rescanning the list finds it.
		synchronized (self.waitingPoint) {
			notifications.add(notification);
			self.waitingPoint.notify();
		}
	}

	/**
	 * Compares each message exactly against the trimmed argument, then removes and returns the
	 * first match in arrival order. A null argument matches nothing, so the call never returns. An
	 * interrupt is printed and the wait resumes.
	 */
	public static Notification waitForNotification(String notification) throws Exception{
		
		System.out.println("Going to wait for Notificaiton(" + notification + ")");
		while (true) {
			// The scan and the wait are under the lock handleNotification adds under, so no
			// notification is added mid-scan or lands unseen before the wait.
			synchronized (self.waitingPoint) {
				Notification selectedNotification = null;
				for (Notification notificationObject : notifications) {
					if(notification != null && notificationObject.getMessage().equals(notification.trim())) {
						selectedNotification = notificationObject;
						break;
					}
				}
				if(selectedNotification != null) {
					notifications.remove(selectedNotification);
					return selectedNotification;
				}
				else {
					try {
						// The notify call in handleNotification wakes one waiter, which rescans
						// the whole list on the next pass of the loop.
						self.waitingPoint.wait();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	public static ApiEngineMonitoringMXBean connect(String hostName, String portNum) throws Exception{
		
		  JMXServiceURL u = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"+hostName+":"+portNum+"/jmxrmi");
		  JMXConnector jmxc = JMXConnectorFactory.connect(u);
		  LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "jmxc => "+ jmxc);
		    // Get an MBeanServerConnection from JMXConnector
		  MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
		    
		    // Show basic information
		   LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "\nDomains:");
		    String[] domains = mbsc.getDomains();
		    Arrays.sort(domains);
		    for(String domain : domains) {
		    	LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "	Domain = " + domain);
		    }

		    LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "\nMBeanServer default domain = " + mbsc.getDefaultDomain());

		    LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "\nMBean count = " + mbsc.getMBeanCount());


		    // Query MBean names
		    LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "\nQuery MBeanServer MBeans:");
		    // Copied into a TreeSet so the logged names appear in sorted order.
		    Set<ObjectName> names = new TreeSet<ObjectName>(mbsc.queryNames(null, null));
		    for(ObjectName name : names) {
		    	LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "	ObjectName = " + name);
		    }

		    ObjectName mbeanName = new ObjectName("com.garlevel.mcap.core.internal.apiengine.management.concrete:type=ApiEngineMonitoring");
		    
		
		    // self is assigned before the listener is added, because a notification delivered
		    // right after registration dereferences self.
		    self = new ApiEngineNotification();
		    
		    System.out.println("\nAdd notification listener...");
		    // A null filter and a null handback pass every notification the bean emits to
		    // handleNotification.
		    mbsc.addNotificationListener(mbeanName, self, null, null);

		    // The final true makes the proxy also implement NotificationEmitter.
		    ApiEngineMonitoringMXBean mbeanProxy = JMX.newMBeanProxy(mbsc, mbeanName, ApiEngineMonitoringMXBean.class, true);
		    
		    return mbeanProxy;
	}
	
	/**
	 * Connects to a local port, waits for one named notification, then blocks forever; if connect
	 * fails, the error is logged and main returns.
	 */
	public static void main(String[] args) {
			try {
				ApiEngineMonitoringMXBean proxy = connect("localhost" , "3333");
				proxy.enableNotification();
				waitForNotification("CheckIfConfigurationFilesHaveChanged-Start");
				LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "CheckIfConfigurationFilesHaveChanged-Start notification arrived");
			} 
			catch (Exception e) {
				LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
				e.printStackTrace();
				// without a connection there is nothing to be called back by
				if (self == null) return;
			}
		    // Wait until we are called back
			while (true) {
				try {
					synchronized (self.waitingPoint) {
						self.waitingPoint.wait();
					}					
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
	}
}
