/*
 * Gives API code one interface to three stores of attributes: a shared application-wide map, a
 * single APISession for the current user, and a map for one request. Each getter and setter
 * forwards straight to its store, with no copying or checking of keys. Per-user values go through
 * APISession, so each write there is merged and persisted.
 */
package com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete;

import com.garlevel.mcap.core.external.apiengine.abstracted.APIScopes;

import java.util.HashMap;
import java.util.Map;

public class APIScopesAsyncModeDataSession extends APIScopes {

	Map<String, Object> applications; //TODO: there is a possible race condition issue here
	APISession session;
	Map<String, Object> requests;
	
	/**
	 * Any null argument throws before a field is set. The two maps are kept by reference, so puts
	 * made here are visible to whoever owns them.
	 */
	public APIScopesAsyncModeDataSession(HashMap<String,Object> applications,APISession session,HashMap<String,Object> requests) throws Exception
	{
		super();
		
		if(applications==null)
		{
			throw new Exception("applications cannot be null");
		}
		
		if(session==null)
		{
			throw new Exception("session cannot be null");
		}
		
		if(requests==null)
		{
			throw new Exception("requests cannot be null");
		}
		
		this.applications=applications;
		this.session=session;
		this.requests=requests;
	}
	
	@Override
	public Object getAcrossUsersAttributes(String key) throws Exception {
		return this.applications.get(key);
	}

	@Override
	public Object getAttributeForSingleRequest(String key) throws Exception {
		return this.requests.get(key);		
	}

	@Override
	public Object getAttributeForSingleUser(String key) throws Exception {
		return session.getAttribute(key);
	}

	@Override
	public void setAcrossUsersAttributes(String key, Object value)
			throws Exception {
		this.applications.put(key, value);	
	}

	@Override
	public void setAttributeForSingleRequest(String key, Object value)
			throws Exception {
		this.requests.put(key, value);
	}

	@Override
	public void setAttributeForSingleUser(String key, Object value)
			throws Exception {
		// A null value makes APISession drop the key instead of storing it.
		session.setAttribute(key, value);
	}
}
