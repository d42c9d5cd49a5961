/*
 * Management interface of the API engine's monitoring bean, used as the type of the client proxy
 * that JMX.newMBeanProxy builds.
 */
package com.garlevel.mcap.core.external.apiengine.management.client.concrete;

public interface ApiEngineMonitoringMXBean{   
	
	public String[] listActiveOrganizations(); 
	
	public String[] listAllAbstractedFunctionalities(String organizationName); 
	
	
	public void enableNotification();
	
	public void disableNotification();
	
	public String getLogsForResponseId(long responseId);
	
	public String getExceptionTraceForResponseId(long responseId);
	
	public String[] getAllResponsesForCorrelationId(String correlationKey);
	
	
	public Long[] getAllResourceIdForResourceName(String resourceName);
	public String getResponseForId(long responseId);
	
	/**
	 * Under MXBean naming rules this getter and setter form a read-write OrganizationId attribute,
	 * while getSynchronousResponseLatency is read-only.
	 */
	public long  getOrganizationId() ;
	public void  setOrganizationId(long  organizationId);
	public double getSynchronousResponseLatency();
	public Double numberOfSynchronousResponsePerSecond(long seconds);
}
