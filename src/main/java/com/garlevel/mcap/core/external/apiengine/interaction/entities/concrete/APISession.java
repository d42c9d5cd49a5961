/*
 * Persisted session record with a session id, last-hit time, checksum, organization and a set of
 * key/value attributes. Attribute reads and writes first merge this object through HibernateUtil
 * and work on the merged copy's set. Each change then calls saveOrUpdate on this object. Keys are
 * trimmed and a null key throws. The id and checksum can be encrypted and decrypted in place, and
 * the session is looked up by its session id.
 */
package com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete;

import com.garlevel.mcap.core.external.basic.entities.concrete.Organization;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
public class APISession implements Saveable {

	public APISession()
	{
		
	}

	private Long id;
	private Long version;
	private String sessionId;
	private Long lastHitTimeStamp;
	private String checkSum;
	
	private Organization organization;
	
	/**
	 * Holds the key/value attributes; setAttribute, getAttribute and removeAttribute go through
	 * the merged copy's set, not this field directly.
	 */
	Set<APISessionAttribute> sessionAttributes=new HashSet<APISessionAttribute>();
	
	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public void setId(Long id) {
		this.id=id;		
	}
	
	@Override
	public Long getVersion() {
		return this.version;
	}

	public void setVersion(Long version)
	{
		this.version = version;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Long getLastHitTimeStamp() {
		return lastHitTimeStamp;
	}

	public void setLastHitTimeStamp(Long lastHitTimeStamp) {
		this.lastHitTimeStamp = lastHitTimeStamp;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	/**
	 * @return the sessionAttributes
	 */
	public Set<APISessionAttribute> getSessionAttributes() {
		return sessionAttributes;
	}

	/**
	 * @param sessionAttributes the sessionAttributes to set
	 */
	public void setSessionAttributes(Set<APISessionAttribute> sessionAttributes) {
		this.sessionAttributes = sessionAttributes;
	}

	/**
	 * A null value removes the key. Otherwise a new attribute replaces any entry the merged set
	 * already holds for it, and the session is saved. For example, setAttribute(" page ", 3)
	 * stores 3 under "page".
	 */
	public void setAttribute(String key,Object value) throws Exception
	{
		if(key==null)
		{
			throw new Exception("key cannot be null");
		}
		
		// Trimming makes " page " and "page" name the same entry; getAttribute and removeAttribute
		// trim the same way.
		key=key.trim();
		
		if(value==null)
		{
			this.removeAttribute(key);
		}else
		{
			APISessionAttribute apiSessionAttribute=new APISessionAttribute(key, value);
			// merge returns the managed instance, and changes are made to its attribute set so the
			// save picks them up.
			APISession mergedSession = HibernateUtil.merge(this);
			
			if(!mergedSession.getSessionAttributes().contains(apiSessionAttribute)) //TODO: think of the peculiarity when a user would try to remove an element from a collection, without taking the object under the attached state using merge
			{
				mergedSession.getSessionAttributes().add(apiSessionAttribute);
				this.saveOrUpdate();
			}else
			{
				// removeAttribute merges again and saves on its own, so the old entry is gone
				// before the new one is added and saved.
				this.removeAttribute(key);
				mergedSession.getSessionAttributes().add(apiSessionAttribute);
				this.saveOrUpdate();
			}
		}
	}
	
	/**
	 * Scans the merged attribute set and returns the value of the first entry whose key equals the
	 * trimmed key, or null when none matches.
	 */
	public Object getAttribute(String key) throws Exception
	{
		if(key==null)
		{
			throw new Exception("key cannot be null");
		}
		
		key=key.trim();
		
		APISession mergedSession = HibernateUtil.merge(this);
		Collection<APISessionAttribute> sessionAttributes=mergedSession.getSessionAttributes();
		
		for (Iterator iterator = sessionAttributes.iterator(); iterator
				.hasNext();) {
			APISessionAttribute sessionAttribute = (APISessionAttribute) iterator.next();
			
			if(sessionAttribute.getKey().equals(key))
			{
				return sessionAttribute.getValue();
			}
		}
		
		return null;
	}
	
	public void removeAttribute(String key) throws Exception
	{
		if(key==null)
		{
			throw new Exception("key cannot be null");
		}
		
		key=key.trim();
		
		APISession mergedSession = HibernateUtil.merge(this);
		Collection<APISessionAttribute> sessionAttributes=mergedSession.getSessionAttributes();
		
		for (Iterator iterator = sessionAttributes.iterator(); iterator
				.hasNext();) {
			APISessionAttribute sessionAttribute = (APISessionAttribute) iterator.next();
			
			// Returning right after the removal keeps the iterator from advancing over the changed
			// collection; only the first matching entry is removed.
			if(sessionAttribute.getKey().equals(key))
			{
				sessionAttributes.remove(sessionAttribute);
				this.saveOrUpdate();
				return;
			}
		}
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
	public List<APISession> search() throws Exception {
		return HibernateUtil.search(this);
	}

	/**
	 * The session id is the only natural key used for the lookup.
	 */
	@Override
	public APISession searchByNaturalKeys() throws Exception {
		Map<String, Object> naturalKeysMap=new HashMap<String, Object>();
		naturalKeysMap.put("sessionId", this.getSessionId());		
		return HibernateUtil.searchByNaturalKeys(this, naturalKeysMap);
	}

	/**
	 * Replaces the session id and checksum with their encrypted forms and skips null fields. A
	 * second call encrypts the values again, so calls must pair with decryptObject.
	 */
	@Override
	public void encryptObject() throws Exception {
		if(getSessionId()!=null)
		sessionId=EncryptionUtils.encrypt(getSessionId());
		
		if(getCheckSum()!=null)
		checkSum=EncryptionUtils.encrypt(getCheckSum());
	}

	@Override
	public void decryptObject() throws Exception {
		if(getSessionId()!=null)
		sessionId=EncryptionUtils.decrypt(getSessionId());
		
		if(getCheckSum()!=null)
		checkSum=EncryptionUtils.decrypt(getCheckSum());		
	}

}
