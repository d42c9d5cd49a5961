/*
 * Persisted configuration: the XML text it was read from, searched with XPath through the
 * searchObjectGraph overloads it inherits from Resource, and the ConfigurationNode tree that the
 * SAX handlers build from that text. Persistence calls pass the entity to HibernateUtil.
 * encryptObject and decryptObject are passed on to the node tree; the XML text stays plain, since
 * the organization's data encryption key is read from it.
 */
package com.garlevel.mcap.core.external.configuration.entities.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.List;

public class Configuration extends Resource implements Saveable {

	private String configurationXmlText;
	private ConfigurationNode configuratioNode;

	public String getConfigurationXmlText() {
		return configurationXmlText;
	}

	public void setConfigurationXmlText(String configurationXmlText) {
		this.configurationXmlText = configurationXmlText;
	}

	public ConfigurationNode getConfiguratioNode() {
		return configuratioNode;
	}

	public void setConfiguratioNode(ConfigurationNode configuratioNode) {
		this.configuratioNode = configuratioNode;
	}

	@Override
	public List<Configuration> search() throws Exception {
		return HibernateUtil.search(this);
	}

	@Override
	public Configuration searchByNaturalKeys() throws Exception {
		return null;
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
		if (getConfiguratioNode() != null) {
			configuratioNode.encryptObject();
		}
	}

	@Override
	public void decryptObject() throws Exception {
		if (getConfiguratioNode() != null) {
			configuratioNode.decryptObject();
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((configurationXmlText == null) ? 0 : configurationXmlText.hashCode());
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
		Configuration other = (Configuration) obj;
		if (configurationXmlText == null) {
			if (other.configurationXmlText != null)
				return false;
		} else if (!configurationXmlText.equals(other.configurationXmlText))
			return false;
		return true;
	}
}
