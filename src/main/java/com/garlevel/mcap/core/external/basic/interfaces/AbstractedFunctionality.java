package com.garlevel.mcap.core.external.basic.interfaces;

import com.garlevel.mcap.core.external.apiengine.concrete.APICallContext;
import com.garlevel.mcap.core.external.configuration.entities.concrete.Configuration;

/**
 * Contract for a functionality abstraction that holds its own configuration and the API call
 * context it is used through; every accessor may throw.
 */
public interface AbstractedFunctionality {

	/**
	 * @throws Exception
	 * @return The unique identifier for the functionality abstraction used, can be the classname of the abstraction
	 * */
	String getIdentifier() throws Exception;

	/**
	 * @return the default configuration required for the functionality requested
	 * */
	Configuration getConfiguration() throws Exception;

	/**
	 * @param configuration
	 *            : the default configuration required for the functionality requested
	 * */
	void setConfiguration(Configuration configuration) throws Exception;

	/**
	 * @return gets the version of the solution
	 * @throws Exception
	 */
	String getSolutionVersion() throws Exception;

	/**
	 * Retrieves the name of the abstraction
	 * 
	 * @throws Exception
	 */
	String getAbstractionName() throws Exception;

	/**
	 * @return the API call context through which the inheriting classes are used
	 */
	APICallContext getAPICallContext() throws Exception;

	/**
	 * sets the API call context through which the inheriting classes are used
	 * 
	 * @param apiCallContext
	 *            the API call context
	 */
	void setAPICallContext(APICallContext apiCallContext) throws Exception;
}
