package com.garlevel.mcap.core.external.basic.interfaces;

import com.garlevel.mcap.core.external.apiengine.concrete.APIContextBuilder;

/**
 * Implementations build the API context that later API calls run over.
 */
public interface ContextBuilder {

	/**
	 * constructs the API context over which all various api calls would be made
	 * 
	 * @param contextBuilder
	 *            builder used to construct the API context
	 */
	public void buildContext(APIContextBuilder contextBuilder) throws Exception;

}
