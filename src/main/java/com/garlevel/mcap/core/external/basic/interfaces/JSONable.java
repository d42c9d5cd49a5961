/*
 * Declares JSON conversion of an object plus three sets of attribute names (mandatory, included
 * and excluded), each with a getter, a replacing setter and a reset.
 */
package com.garlevel.mcap.core.external.basic.interfaces;

import java.util.Set;

public interface JSONable {

	public abstract String toJson() throws Exception;

	public abstract void fromJson(String json) throws Exception;

	public abstract Set<String> getMandatoryAttributes() throws Exception;

	public abstract void setMandatoryAttributes(Set<String> mandatoryAttributes) throws Exception;

	/**
	 * The implementations in this document clear the existing set in place and do nothing when it
	 * is null.
	 */
	public abstract void resetMandatoryAttributes() throws Exception;

	public abstract Set<String> getIncludedAttributes() throws Exception;

	public abstract void setIncludedAttributes(Set<String> includedAttributes) throws Exception;

	public abstract void resetIncludedAttributes() throws Exception;

	public abstract Set<String> getExcludedAttributes() throws Exception;

	public abstract void setExcludedAttributes(Set<String> excludedAttributes) throws Exception;

	public abstract void resetExcludedAttributes() throws Exception;

}
