/*
 * Reads a solution's configuration XML through XPath queries and uses it to build an API context.
 * The solution version, abstraction name and comma-separated list of active identifiers come from
 * fixed paths. Each identifier's element names an implementation class, which is created by
 * reflection and registered with the context builder. When that element carries a Config block,
 * its AssociatedJobs entries are created as AbstractJob instances and scheduled to repeat.
 * Subclasses supply how the configuration and its checksum are loaded; buildContext loads them on
 * first use.
 */
package com.garlevel.mcap.core.external.factory.entities.asbtracted;

import com.garlevel.mcap.core.external.apiengine.concrete.APIContextBuilder;
import com.garlevel.mcap.core.external.basic.interfaces.AbstractedFunctionality;
import com.garlevel.mcap.core.external.basic.interfaces.Configurable;
import com.garlevel.mcap.core.external.basic.interfaces.ContextBuilder;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.jobhook.AbstractJob;
import com.garlevel.mcap.core.external.utils.GenericUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Factory implements Configurable, ContextBuilder{


	/**
	 * Set together with the checksum on the first buildContext call, then reused; every XPath
	 * helper below reads this field and needs it to be non-null.
	 */
	private Configuration configuration;
	private String configurationCheckSum;


	

	/**
	 * Takes the first node matched by the version-attribute path and trims it; when nothing
	 * matches, item(0) is null and the call fails with a NullPointerException.
	 */
	public String getSolutionVersion() throws Exception {

		String solutionVersion = null;
		String xPath = "./*/*/@version";
		solutionVersion = configuration.searchObjectGraph(xPath, configuration.getConfigurationXmlText()).item(0).getNodeValue().trim();
		return solutionVersion;
	}


	public String getAbstractionName() throws Exception {
		
		String abstractionName = null;
		String xPath = "./*/*/*";
		abstractionName = configuration.searchObjectGraph(xPath, configuration.getConfigurationXmlText()).item(0).getNodeName().trim();
		return abstractionName;
	}

	
	
	/**
	 * Splits the currentlyUsed attribute on commas without trimming, so "A, B" gives "A" and " B";
	 * StringTokenizer drops empty tokens, so "A,,B" gives "A" and "B", and repeated names are
	 * kept.
	 */
	public List<String> getIdentifiers() throws Exception {
		
		List<String> identifiers = new ArrayList<String>();
		String xPath = "./*/*/@currentlyUsed";
		String implementations = configuration.searchObjectGraph(xPath, configuration.getConfigurationXmlText()).item(0).getNodeValue();
		StringTokenizer stringTokenizer = new StringTokenizer(implementations, ",");
		while(stringTokenizer.hasMoreElements()) {
			String implementation = (String)stringTokenizer.nextElement();
			identifiers.add(implementation);
		}
		return identifiers;
	}


	/**
	 * Inserts the identifier into a name-attribute predicate, reads the text of the matching
	 * Implementation child as a class name, and creates it through its no-argument constructor.
	 */
	protected AbstractedFunctionality getAbstractedFunctionalityInstance(String identifier) throws Exception {
		
		AbstractedFunctionality abstractedFunctionality = null;
		String xPath = "./*/*/*[@name=\"" + identifier + "\"]/Implementation";
		String identifierClassName = configuration.searchObjectGraph(xPath, configuration.getConfigurationXmlText()).item(0)
				.getTextContent();
		abstractedFunctionality = (AbstractedFunctionality)Class.forName(identifierClassName).newInstance();	
		return abstractedFunctionality;
	}

	
	
	
	@Override
	public Configuration getConfiguration() {
		return this.configuration;
	}

	@Override
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		
	}

	@Override
	public String getConfigurationCheckSum() {
		return this.configurationCheckSum;
	}

	@Override
	public void setConfigurationCheckSum(String checkSum) {
		this.configurationCheckSum = checkSum;
		
	}

	@Override
	public abstract Configuration loadConfigurationFromXML() throws Exception;
	
	
	@Override
	public abstract Configuration loadConfigurationFromXML(String xmlFile) throws Exception;
	

	@Override
	public abstract String generateCheckSumForXML() throws Exception;
	
	
	@Override
	public  abstract String generateCheckSumForXML(String xmlText) throws Exception;


	@Override
	public abstract boolean isConfigurationSaveable() throws Exception;

	@Override
	public  boolean checkIfConfigurationFileHasChanged() throws Exception{
		return GenericUtils.checkIfChange(this);
	}

	@Override
	public abstract int configurationRefreshInterval() throws Exception;


	@Override
	public abstract boolean isPropogationToDevicesRequired() throws Exception;


	@Override
	public abstract Configurable buildConfigurable() throws Exception;
	
	
	@Override
	public  abstract ArrayList targetDestinations() throws Exception; 

	
	/**
	 * Returns null by default, not an empty list, so callers must check for null.
	 */
	@Override
	public ArrayList<Saveable> getSaveablesBuiltFromConfiguration() throws Exception {
		return null;
	}


	/**
	 * For each active identifier, registers its implementation with the context builder, then
	 * starts any jobs configured for it.
	 */
	@Override
	public void buildContext(APIContextBuilder apiContextBuilder) throws Exception {
		
		Configuration configuredConfiguration = null;
		// Loads only on the first call; later calls reuse the stored configuration and checksum.
		// Each call still schedules every job again.
		if(this.getConfiguration() == null) {
			this.setConfiguration(this.loadConfigurationFromXML());
			this.setConfigurationCheckSum(this.generateCheckSumForXML());
		}
		
		List<String> identifiers = this.getIdentifiers();
		for(String identifier : identifiers) {
			
			AbstractedFunctionality abstractedFunctionality = this.getAbstractedFunctionalityInstance(identifier);
			// The version and abstraction name are read again for every identifier and are the
			// same for all of them.
			apiContextBuilder.addAbstractedFunctionality(this.getSolutionVersion(), this.getAbstractionName(), identifier, abstractedFunctionality);
			String xPath = "./*/*/*[@name=\"" + identifier + "\"]";
			NodeList implementationConfigurationNodes = configuration.searchObjectGraph(xPath, configuration.getConfigurationXmlText());
			Node implementationConfigurationNode = implementationConfigurationNodes.item(0);
			// An identifier whose element has no child nodes stops the whole build with an
			// exception; identifiers earlier in the list stay registered.
			if(implementationConfigurationNode.getChildNodes().getLength() == 0)
			{
				throw new Exception("no such identifier");
			}
			if(implementationConfigurationNode.getChildNodes().getLength() == 0)
			{
				System.out.println("^^^^" + implementationConfigurationNode.getChildNodes().getLength());
			}
			xPath = "./Config";
			// Searched relative to the identifier's own element, so only its direct Config child
			// counts.
			NodeList configNodes = configuration.searchObjectGraph(xPath, (Element)implementationConfigurationNode);
			if(configNodes.getLength() > 0)
			{
				Node configNode = configNodes.item(0);
				// One Configuration is built per identifier and shared by all of that identifier's
				// jobs; it holds the serialized Config element as trimmed text.
				configuredConfiguration = new Configuration();
				String congfigXmlContent = "";
				if(configNode != null) {
					congfigXmlContent = GenericUtils.nodeToString(configNode);
				}
				
				configuredConfiguration.setConfigurationXmlText(congfigXmlContent.trim());
			
				xPath = "./AssociatedJobs";
				// Jobs are read only inside the Config branch, so an identifier with
				// AssociatedJobs but no Config schedules nothing.
				NodeList associatedJobNodes = configuration.searchObjectGraph(xPath, (Element)implementationConfigurationNode);
				if(associatedJobNodes.getLength() > 0)
				{
					Node associatedJobNode = associatedJobNodes.item(0);
					xPath = "./JobDetails";
					NodeList jobNodes = configuration.searchObjectGraph(xPath, (Element)associatedJobNode);
					Node currentJobNode = null;
					for(int i= 0; i < jobNodes.getLength(); i++)
					{
						currentJobNode = jobNodes.item(i);
						if(currentJobNode != null)
						{
							// A missing jobName or startTimeDelay attribute fails with a
							// NullPointerException; a non-numeric delay throws
							// NumberFormatException.
							String jobName = currentJobNode.getAttributes().getNamedItem("jobName").getNodeValue().trim();
							Long timeDelay = Long.parseLong(currentJobNode.getAttributes().getNamedItem("startTimeDelay").getNodeValue().trim());
							Class<?> clazz = Class.forName(jobName);
							AbstractJob abstractJob = (AbstractJob)clazz.newInstance();
							abstractJob.setConfiguration(configuredConfiguration);
							// Each job gets its own single-thread scheduler, so a slow job never
							// delays another.
							ScheduledExecutorService jobExecuterForObservingStates = Executors.newSingleThreadScheduledExecutor();
							// The initial delay is 0, so startTimeDelay is the gap between the end
							// of one run and the start of the next, not a start delay. With
							// "5000", the job runs at once, then 5 s after each run finishes. A
							// delay of zero or less makes scheduleWithFixedDelay throw
							// IllegalArgumentException.
							jobExecuterForObservingStates.scheduleWithFixedDelay(abstractJob, 0L, timeDelay, TimeUnit.MILLISECONDS);
							
						}
					}
				}
			}
		}
	}
}
