/*
 * Models a node in a tree of configuration items: a name, its inner text, an ordered set of
 * ConfigurationAttribute objects and an ordered set of child nodes. Persistence and JSON pass the
 * whole node to HibernateUtil and JSONUtils. Encryption, decryption and cloning walk the tree
 * depth first, handling this node's own strings, then its attributes, then each child in turn. The
 * searchObjectGraph overload that takes only an expression lets JXPath navigate the same tree in
 * memory.
 */
package com.garlevel.mcap.core.external.configuration.entities.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.JSONable;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.basic.interfaces.Searchable;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;
import com.garlevel.mcap.core.external.utils.JSONUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.NodeList;

public class ConfigurationNode implements JSONable, Saveable, Searchable, Cloneable {

	private Long id;// PRIMARY KEY_COLUMNS
	private Long version;
	private String configNodeName;
	private String textWithinNode;
	/**
	 * LinkedHashSet keeps insertion order. Neither this class nor ConfigurationAttribute overrides
	 * equals, so the same instance added twice is held once, but two distinct objects with equal
	 * values are both kept.
	 */
	private Set<ConfigurationAttribute> attributes = new LinkedHashSet<ConfigurationAttribute>();
	private Set<ConfigurationNode> childConfigurationItems = new LinkedHashSet<ConfigurationNode>();

	/**
	 * Unlike in ConfigurationAttribute, these start null; the constructor creates only the
	 * excluded set, so getMandatoryAttributes and getIncludedAttributes return null until
	 * something is set or added.
	 */
	private Set<String> mandatoryAttributes;
	private Set<String> includedAttributes;
	private Set<String> excludedAttributes;

	public ConfigurationNode() {
		super();
		// The add calls declare Exception, so failures are caught, logged and printed, and the
		// node is still built.
		try {
			addToExcludedAttributes("id");
			addToExcludedAttributes("version");
		} catch (Exception e) {
			LogMe.logMe(LogMe.LOG_LEVEL_INFO, "couldn't set id and version as excluded attributes");
			e.printStackTrace();
		}
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public String getConfigNodeName() {
		return configNodeName;
	}

	public void setConfigNodeName(String configNodeName) {
		this.configNodeName = configNodeName;
	}

	public String getTextWithinNode() {
		return textWithinNode;
	}

	public void setTextWithinNode(String textWithinNode) {
		this.textWithinNode = textWithinNode;
	}

	public Set<ConfigurationAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Stores the given reference as is; null is allowed, since encryption, decryption and clone
	 * skip a null set and addToAttributes recreates it.
	 */
	public void setAttributes(Set<ConfigurationAttribute> attributes) {
		this.attributes = attributes;
	}

	public Set<ConfigurationNode> getChildConfigurationItems() {
		return childConfigurationItems;
	}

	public void setChildConfigurationItems(Set<ConfigurationNode> childConfigurationItems) {
		this.childConfigurationItems = childConfigurationItems;
	}

	@Override
	public Set<String> getMandatoryAttributes() throws Exception {
		return mandatoryAttributes;
	}

	@Override
	public void setMandatoryAttributes(Set<String> mandatoryAttributes) throws Exception {
		this.mandatoryAttributes = mandatoryAttributes;
	}

	/**
	 * Clears the existing set in place and does nothing when it is null.
	 */
	@Override
	public void resetMandatoryAttributes() throws Exception {
		if (getMandatoryAttributes() != null) {
			getMandatoryAttributes().clear();
		}
	}

	@Override
	public Set<String> getIncludedAttributes() throws Exception {
		return includedAttributes;
	}

	@Override
	public void setIncludedAttributes(Set<String> includedAttributes) throws Exception {
		this.includedAttributes = includedAttributes;
	}

	@Override
	public void resetIncludedAttributes() throws Exception {
		if (getIncludedAttributes() != null) {
			getIncludedAttributes().clear();
		}
	}

	@Override
	public Set<String> getExcludedAttributes() throws Exception {
		return excludedAttributes;
	}

	@Override
	public void setExcludedAttributes(Set<String> excludedAttributes) throws Exception {
		this.excludedAttributes = excludedAttributes;
	}

	@Override
	public void resetExcludedAttributes() throws Exception {
		if (getExcludedAttributes() != null) {
			getExcludedAttributes().clear();
		}
	}

	@Override
	public void fromJson(String json) throws Exception {
		JSONUtils.fromJSON(json, this);
	}

	@Override
	public String toJson() throws Exception {
		return JSONUtils.toJSON(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ConfigurationNode> search() throws Exception {
		// Passes this node to HibernateUtil.search and returns its result cast to a list of nodes;
		// the suppression covers that unchecked cast.
		return HibernateUtil.search(this);
	}

	/*
	 * Searching by natural keys is not supported; this always returns null.
	 */
	@Override
	public ConfigurationNode searchByNaturalKeys() throws Exception {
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

	/**
	 * Rewrites the fields in place and recurses into every attribute and child, so one call on the
	 * root encrypts the whole tree; a second call would encrypt it again.
	 */
	@Override
	public void encryptObject() throws Exception {
		if (getConfigNodeName() != null) {
			this.configNodeName = EncryptionUtils.encrypt(getConfigNodeName());
		}
		if (getTextWithinNode() != null) {
			this.textWithinNode = EncryptionUtils.encrypt(getTextWithinNode());
		}
		if (getAttributes() != null) {
			for (ConfigurationAttribute attribute : getAttributes()) {
				attribute.encryptObject();
			}
		}
		if (getChildConfigurationItems() != null) {
			for (ConfigurationNode childNode : getChildConfigurationItems()) {
				childNode.encryptObject();
			}
		}
	}

	/**
	 * Mirrors encryptObject in the same order, so it restores plain text only if it runs once for
	 * each earlier encryption.
	 */
	@Override
	public void decryptObject() throws Exception {
		if (getConfigNodeName() != null) {
			this.configNodeName = EncryptionUtils.decrypt(getConfigNodeName());
		}
		if (getTextWithinNode() != null) {
			this.textWithinNode = EncryptionUtils.decrypt(getTextWithinNode());
		}
		if (getAttributes() != null) {
			for (ConfigurationAttribute attribute : getAttributes()) {
				attribute.decryptObject();
			}
		}
		if (getChildConfigurationItems() != null) {
			for (ConfigurationNode childNode : getChildConfigurationItems()) {
				childNode.decryptObject();
			}
		}
	}

	/**
	 * Recreates the set if a setter left it null, keeping insertion order like the field
	 * initializer.
	 */
	public void addToAttributes(ConfigurationAttribute resourceConfigurationAttributes) {

		if (attributes == null) {
			this.attributes = new LinkedHashSet<ConfigurationAttribute>();
		}
		attributes.add(resourceConfigurationAttributes);
	}

	public void addToChildConfigurationItems(ConfigurationNode resourceConfiguration) {

		if (childConfigurationItems == null) {
			this.childConfigurationItems = new LinkedHashSet<ConfigurationNode>();
		}
		childConfigurationItems.add(resourceConfiguration);
	}

	public void addToMandatoryAttributes(String mandatoryAttribute) throws Exception {

		if (getMandatoryAttributes() == null) {
			this.mandatoryAttributes = new HashSet<String>();
		}
		getMandatoryAttributes().add(mandatoryAttribute);
	}

	public void addToIncludedAttributes(String includedAttribute) throws Exception {

		if (getIncludedAttributes() == null) {
			this.includedAttributes = new HashSet<String>();
		}
		getIncludedAttributes().add(includedAttribute);
	}

	public void addToExcludedAttributes(String excludedAttribute) throws Exception {

		if (getExcludedAttributes() == null) {
			this.excludedAttributes = new HashSet<String>();
		}
		getExcludedAttributes().add(excludedAttribute);
	}

	/**
	 * super.clone copies every field by reference, including the three name sets, which stay
	 * shared; only the attribute and child sets are replaced with new sets of clones. For example,
	 * a node with two attributes and one child holding one attribute yields a copy with three new
	 * attribute objects and one new child node.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// deep copy: attributes and child nodes are cloned as well
		ConfigurationNode resourceConfiguration = (ConfigurationNode) super.clone();
		// A null set was already copied as null by super.clone, so it is left that way.
		if (this.attributes != null) {
			resourceConfiguration.setAttributes(new LinkedHashSet<ConfigurationAttribute>(this.attributes.size()));
			for (ConfigurationAttribute configurationAttribute : this.attributes) {
				resourceConfiguration.addToAttributes((ConfigurationAttribute) configurationAttribute.clone());
			}
		}
		if (this.childConfigurationItems != null) {
			resourceConfiguration.setChildConfigurationItems(new LinkedHashSet<ConfigurationNode>(this.childConfigurationItems.size()));
			for (ConfigurationNode configurationNode : this.childConfigurationItems) {
				// Each child's clone runs this same method, so the copy reaches every level of the
				// tree.
				resourceConfiguration.addToChildConfigurationItems((ConfigurationNode) configurationNode.clone());
			}
		}
		return resourceConfiguration;
	}

	/**
	 * Always returns null, whatever the arguments.
	 */
	@Override
	public NodeList searchObjectGraph(String expressionToBeUsedForRetrieval, String objectRepresentedInXml)
			throws Exception {
		// XML-based search is not supported
		return null;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<?> searchObjectGraph(String expressionToBeUsedForRetrieval) throws Exception {
		// evaluates the XPath expression against this object graph in memory
		JXPathContext context = JXPathContext.newContext(this);
		// JXPath steps through the sets by property name; for example,
		// childConfigurationItems/configNodeName returns the names of the direct children, and
		// attributes[attributeName='x']/attributeValue returns the values of attributes named x.
		return context.selectNodes(expressionToBeUsedForRetrieval);
	}
}
