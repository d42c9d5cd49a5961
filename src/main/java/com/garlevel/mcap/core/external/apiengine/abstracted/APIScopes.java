package com.garlevel.mcap.core.external.apiengine.abstracted;

/**
 * An instance of this class is used to expose different scopes
 * to the abstraction infrastructue so that different abstractions
 * utilize these scopes for storing and fetching data from multiple APIs simultaneously
 * 
 * this class should be extended by available mcap infrastructures
 * 
 * you cannot assume anything about the lifetime of these scopes.
 * so for example, all across API call data is not guaranteed to remain across API calls.
 * all users data is not guaranteed to remain across users etc.
 */
public abstract class APIScopes {

	public abstract void setAcrossUsersAttributes(String key,Object value) throws Exception;
	public abstract Object getAcrossUsersAttributes(String key) throws Exception;
	
	public abstract void setAttributeForSingleUser(String key,Object value) throws Exception;
	public abstract Object getAttributeForSingleUser(String key) throws Exception;
	
	public abstract void setAttributeForSingleRequest(String key,Object value) throws Exception;
	public abstract Object getAttributeForSingleRequest(String key) throws Exception;
	
}
