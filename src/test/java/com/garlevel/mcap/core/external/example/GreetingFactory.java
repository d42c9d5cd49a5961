/*
 * Reads and checksums GreetingSolution.xml from the directory named by the configuration-path
 * system property, opening the file again on each call. The other Factory questions get fixed
 * answers: not saveable, a refresh interval of 0, no device propagation and no target
 * destinations.
 */
package com.garlevel.mcap.core.external.example;

import com.garlevel.mcap.core.external.basic.interfaces.Configurable;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.factory.entities.asbtracted.Factory;
import com.garlevel.mcap.core.external.utils.GenericUtils;
import com.garlevel.mcap.core.external.utils.MobileCaptureConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The example solution's Factory: its configuration is GreetingSolution.xml in the configuration
 * directory.
 */
public class GreetingFactory extends Factory {

	/**
	 * The property is read on each call, so the path follows later changes. With examples/config
	 * the path is examples/config/GreetingSolution.xml; if the property is unset, File treats the
	 * null parent as absent and gives GreetingSolution.xml in the working directory.
	 */
	private static String configurationFile() {
		return new File(System.getProperty(MobileCaptureConstants.CONFIG_FILE_PATH_PROPERTY), "GreetingSolution.xml").getPath();
	}

	@Override
	public Configuration loadConfigurationFromXML() throws Exception {
		return loadConfigurationFromXML(configurationFile());
	}

	@Override
	public Configuration loadConfigurationFromXML(String xmlFile) throws Exception {
		// try-with-resources closes the stream even when parsing throws. A missing file throws
		// FileNotFoundException.
		try (InputStream inputStream = new FileInputStream(xmlFile)) {
			return GenericUtils.getConfigurationFromInputStream(inputStream);
		}
	}

	@Override
	public String generateCheckSumForXML() throws Exception {
		return generateCheckSumForXML(configurationFile());
	}

	@Override
	public String generateCheckSumForXML(String xmlFile) throws Exception {
		try (InputStream inputStream = new FileInputStream(xmlFile)) {
			return GenericUtils.generateSHA1Checksum(inputStream);
		}
	}

	@Override
	public boolean isConfigurationSaveable() throws Exception {
		return false;
	}

	@Override
	public int configurationRefreshInterval() throws Exception {
		return 0;
	}

	@Override
	public boolean isPropogationToDevicesRequired() throws Exception {
		return false;
	}

	@Override
	public Configurable buildConfigurable() throws Exception {
		// The factory is itself the Configurable, so this instance is returned.
		return this;
	}

	@Override
	public ArrayList targetDestinations() throws Exception {
		return new ArrayList();
	}
}
