/*
 * Declares the contract for holding a Configuration with a checksum, loading it from XML at a
 * default or given path, checking whether that file changed, and building Saveable objects from
 * it.
 */
package com.garlevel.mcap.core.external.basic.interfaces;

import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;

import java.util.ArrayList;

public interface Configurable {

	Configuration getConfiguration();

	void setConfiguration(Configuration configuration);

	String getConfigurationCheckSum();

	void setConfigurationCheckSum(String checksum);

	Configuration loadConfigurationFromXML() throws Exception;

	Configuration loadConfigurationFromXML(String configurationPath) throws Exception;

	String generateCheckSumForXML() throws Exception;

	String generateCheckSumForXML(String configurationPath) throws Exception;

	boolean isConfigurationSaveable() throws Exception;

	boolean isPropogationToDevicesRequired() throws Exception;

	boolean checkIfConfigurationFileHasChanged() throws Exception;

	int configurationRefreshInterval() throws Exception;

	/**
	 * The raw ArrayList gives no element type, so callers must cast what they read from it.
	 */
	ArrayList targetDestinations() throws Exception;

	Configurable buildConfigurable() throws Exception;

	ArrayList<Saveable> getSaveablesBuiltFromConfiguration() throws Exception;

}
