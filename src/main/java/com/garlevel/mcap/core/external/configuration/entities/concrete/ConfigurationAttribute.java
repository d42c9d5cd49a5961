/*
 * Models one name and value pair that can be turned into JSON, stored, searched and deleted
 * through HibernateUtil, encrypted in place, and queried with JXPath. Each operation works on this
 * single object: JSON goes through JSONUtils, persistence passes the whole instance to
 * HibernateUtil, and encryption rewrites the two string fields through EncryptionUtils. The three
 * sets of attribute names are only stored and edited here, and the constructor seeds the excluded
 * set with id and version.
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
import java.util.List;
import java.util.Set;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.NodeList;

public class ConfigurationAttribute implements Saveable, JSONable, Searchable, Cloneable {

	private Long id;// PRIMARY KEY_COLUMNS
	private Long version;
	private String attributeName;
	private String attributeValue;

	/**
	 * These sets start empty, unlike in ConfigurationNode, but a setter can still make any of them
	 * null, which the add and reset methods handle.
	 */
	private Set<String> mandatoryAttributes = new HashSet<String>();
	private Set<String> includedAttributes = new HashSet<String>();
	private Set<String> excludedAttributes = new HashSet<String>();

	public ConfigurationAttribute() {
		super();
		// addToExcludedAttributes declares Exception, so it must be caught here; on failure the
		// object is still built, and the error is only logged and printed.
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

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	@Override
	public Set<String> getMandatoryAttributes() throws Exception {
		return mandatoryAttributes;
	}

	@Override
	public void setMandatoryAttributes(Set<String> mandatoryAttributes) throws Exception {
		// Keeps the caller's set itself, not a copy, so later adds and resets change that set for
		// the caller too.
		this.mandatoryAttributes = mandatoryAttributes;
	}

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
	public List<ConfigurationAttribute> search() throws Exception {
		// Passes this instance to HibernateUtil.search and returns its result cast to a list of
		// this type; the suppression covers that unchecked cast.
		return HibernateUtil.search(this);
	}

	/*
	 * Searching by natural keys is not supported; this always returns null.
	 */
	@Override
	public ConfigurationAttribute searchByNaturalKeys() throws Exception {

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
		// Rewrites each non-null field with its encrypted form in place, so a second call encrypts
		// again; the same number of decryptObject calls is needed to get the plain text back.
		if (getAttributeName() != null) {
			this.attributeName = EncryptionUtils.encrypt(getAttributeName());
		}
		if (getAttributeValue() != null) {
			this.attributeValue = EncryptionUtils.encrypt(getAttributeValue());
		}
	}

	@Override
	public void decryptObject() throws Exception {
		if (getAttributeName() != null) {
			this.attributeName = EncryptionUtils.decrypt(getAttributeName());
		}
		if (getAttributeValue() != null) {
			this.attributeValue = EncryptionUtils.decrypt(getAttributeValue());
		}
	}

	/**
	 * Creates the set first if a setter left it null, so the add never fails on a null set.
	 */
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
	 * Object.clone copies fields by reference, so the copy shares the three name sets with the
	 * original; ConfigurationNode, in the same package, calls this when it deep-copies its
	 * attributes.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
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
		// Each match becomes a list element; for example, the expression attributeName yields a
		// one-element list holding this object's name.
		return context.selectNodes(expressionToBeUsedForRetrieval);
	}
}
