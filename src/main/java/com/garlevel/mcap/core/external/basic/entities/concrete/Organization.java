/*
 * Persisted organization within which requests are made. Its configuration is read from
 * Organization.xml in the configuration directory, which the system property named by
 * MobileCaptureConstants.CONFIG_FILE_PATH_PROPERTY ("configfilepath") points to; the XML text is
 * kept in the Configuration, along with the tree OrganizationXMLHandler builds from it, and the
 * file's SHA-1 checksum is kept so a changed file can be found. The data encryption key of the
 * organization is the text of its DataEncryptionKey element. encryptObject and decryptObject
 * rewrite the organization's own text fields only. Identity rests on orgName, the natural key.
 */
package com.garlevel.mcap.core.external.basic.entities.concrete;

import com.garlevel.mcap.core.external.apiengine.concrete.APIContextBuilder;
import com.garlevel.mcap.core.external.basic.interfaces.Configurable;
import com.garlevel.mcap.core.external.basic.interfaces.ContextBuilder;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.GenericUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;
import com.garlevel.mcap.core.external.utils.MobileCaptureConstants;
import com.garlevel.mcap.core.external.utils.OrganizationXMLHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.NodeList;

public class Organization extends Resource implements Saveable, Configurable, ContextBuilder {

	private String orgName;
	private String description;
	/**
	 * Set only through setConfiguration. loadConfigurationFromXML returns a Configuration without
	 * storing it here.
	 */
	private Configuration configuration;
	/**
	 * SHA-1 of the configuration file, as last read by loadConfigurationFromXML or set by a
	 * caller. checkIfConfigurationFileHasChanged passes this whole organization to
	 * GenericUtils.checkIfChange.
	 */
	private String configurationCheckSum;
	/**
	 * The sets start empty, and the setters store the given set itself.
	 */
	private Set<Group> groups = new HashSet<>();
	private Set<Role> roles = new HashSet<>();
	private Set<User> users = new HashSet<>();

	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	@Override
	public Configuration getConfiguration() {
		return configuration;
	}
	@Override
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}
	@Override
	public String getConfigurationCheckSum() {
		return configurationCheckSum;
	}
	@Override
	public void setConfigurationCheckSum(String configurationCheckSum) {
		this.configurationCheckSum = configurationCheckSum;
	}
	public Set<Group> getGroups() {
		return groups;
	}
	public void setGroups(Set<Group> groups) {
		this.groups = groups;
	}
	public Set<Role> getRoles() {
		return roles;
	}
	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}
	public Set<User> getUsers() {
		return users;
	}
	public void setUsers(Set<User> users) {
		this.users = users;
	}

	/**
	 * The text of the DataEncryptionKey element of the organization's configuration.
	 */
	public String getDataEncryptionKey() throws Exception {
		// Throws rather than returning null when there is no configuration or it holds no XML
		// text.
		if(getConfiguration() == null || getConfiguration().getConfigurationXmlText() == null) {
			throw new Exception("organization has no configuration");
		}
		// The path matches DataEncryptionKey only at a fixed depth, three element steps below the
		// node the search starts from. An element at any other depth is not found.
		NodeList nodeList = configuration.searchObjectGraph("./*/*/DataEncryptionKey", configuration.getConfigurationXmlText());
		if(nodeList.getLength() == 0) {
			throw new Exception("no DataEncryptionKey in organization configuration");
		}
		// With several matches only the first in document order is used. Whitespace around the
		// text from the element's layout is trimmed, and inner whitespace is kept.
		return nodeList.item(0).getTextContent().trim();
	}

	private static String getConfigurationFilePath() throws Exception {
		String configurationDirectory = System.getProperty(MobileCaptureConstants.CONFIG_FILE_PATH_PROPERTY);
		// An empty or blank value fails just as a missing property does. The directory is trimmed
		// before use, so " /opt/cfg " gives /opt/cfg/Organization.xml.
		if(configurationDirectory == null || configurationDirectory.trim().isEmpty()) {
			throw new Exception("system property " + MobileCaptureConstants.CONFIG_FILE_PATH_PROPERTY + " (configuration directory) is not set");
		}
		return new File(configurationDirectory.trim(), MobileCaptureConstants.ORGANIZATION_CONFIG_FILE).getPath();
	}

	@Override
	public Configuration loadConfigurationFromXML() throws Exception {
		return loadConfigurationFromXML(getConfigurationFilePath());
	}

	/**
	 * Parses the file with OrganizationXMLHandler and returns the Configuration holding both the
	 * tree and the XML text; the file's checksum is recorded on this organization.
	 */
	@Override
	public Configuration loadConfigurationFromXML(String configurationPath) throws Exception {
		// The whole file is read into memory once, so the parsed tree and the stored text come
		// from the same bytes.
		byte[] xmlBytes = Files.readAllBytes(new File(configurationPath).toPath());
		OrganizationXMLHandler organizationXMLHandler = new OrganizationXMLHandler();
		// OrganizationXMLHandler builds the Configuration as SAX walks the bytes. A malformed file
		// makes parse throw before the checksum is recorded.
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xmlBytes), organizationXMLHandler);
		Configuration loadedConfiguration = organizationXMLHandler.getConfiguration();
		if(loadedConfiguration == null) {
			throw new Exception("no Organization element in " + configurationPath);
		}
		// The text is decoded as UTF-8 and trimmed. Configuration equality and hashing rest on
		// this exact text.
		loadedConfiguration.setConfigurationXmlText(new String(xmlBytes, StandardCharsets.UTF_8).trim());
		// The checksum comes from a second read of the file at configurationPath, not from
		// xmlBytes. It is stored on this organization, while the returned Configuration is not, so
		// the caller must set it.
		setConfigurationCheckSum(generateCheckSumForXML(configurationPath));
		return loadedConfiguration;
	}

	@Override
	public String generateCheckSumForXML() throws Exception {
		return generateCheckSumForXML(getConfigurationFilePath());
	}

	@Override
	public String generateCheckSumForXML(String configurationPath) throws Exception {
		// try-with-resources closes the stream even when hashing throws.
		try(InputStream inputStream = new FileInputStream(configurationPath)) {
			return GenericUtils.generateSHA1Checksum(inputStream);
		}
	}

	@Override
	public boolean isConfigurationSaveable() throws Exception {
		// Organization configuration may be persisted. It is never pushed to devices and has a
		// refresh interval of 0. It has no target destinations and builds no Saveables.
		return true;
	}
	@Override
	public boolean isPropogationToDevicesRequired() throws Exception {
		return false;
	}
	@Override
	public boolean checkIfConfigurationFileHasChanged() throws Exception {
		return GenericUtils.checkIfChange(this);
	}
	@Override
	public int configurationRefreshInterval() throws Exception {
		return 0;
	}
	@Override
	public ArrayList targetDestinations() throws Exception {
		return new ArrayList();
	}
	@Override
	public Configurable buildConfigurable() throws Exception {
		// The organization acts as its own Configurable, so the configuration hooks above are the
		// ones used.
		return this;
	}
	@Override
	public ArrayList<Saveable> getSaveablesBuiltFromConfiguration() throws Exception {
		return new ArrayList<Saveable>();
	}
	@Override
	public void buildContext(APIContextBuilder contextBuilder) throws Exception {
		// Adds only this organization to the builder.
		contextBuilder.addOrganization(this);
	}

	@Override
	public List<Organization> search() throws Exception {
		return HibernateUtil.search(this);
	}
	@Override
	public Organization searchByNaturalKeys() throws Exception {
		Map<String, Object> naturalKeysMap = new HashMap<>();
		// The lookup key is whatever orgName holds at call time, plain text or encrypted.
		naturalKeysMap.put("orgName", getOrgName());
		return HibernateUtil.searchByNaturalKeys(this, naturalKeysMap);
	}
	@Override
	public void saveOrUpdate() throws Exception {
		HibernateUtil.saveOrUpdate(this);
	}
	@Override
	public void delete() throws Exception {
		HibernateUtil.delete(this);
	}
	@Override
	public void encryptObject() throws Exception {
		// Each non-null field is transformed on every call, with no state kept. The configuration,
		// whose XML text holds the DataEncryptionKey, and the sets are left as they are.
		if(getOrgName() != null) {
			orgName = EncryptionUtils.encrypt(getOrgName());
		}
		if(getDescription() != null) {
			description = EncryptionUtils.encrypt(getDescription());
		}
	}
	@Override
	public void decryptObject() throws Exception {
		if(getOrgName() != null) {
			orgName = EncryptionUtils.decrypt(getOrgName());
		}
		if(getDescription() != null) {
			description = EncryptionUtils.decrypt(getDescription());
		}
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only orgName feeds the hash, so encryptObject changes it. An Organization held in a
		// HashSet, such as a Group's or User's organizations, is then not found by contains.
		result = prime * result + ((orgName == null) ? 0 : orgName.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Organization other = (Organization) obj;
		if (orgName == null) {
			if (other.orgName != null)
				return false;
		} else if (!orgName.equals(other.orgName))
			return false;
		return true;
	}
}
