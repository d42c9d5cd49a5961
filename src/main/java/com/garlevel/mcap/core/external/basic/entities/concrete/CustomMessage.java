/*
 * Persistent holder for a single message string that hands save, delete and example-based search
 * to HibernateUtil, passing itself as the entity.
 */
package com.garlevel.mcap.core.external.basic.entities.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.List;

/**
 * The Class CustomMessage.
 */
public class CustomMessage extends Resource implements Saveable{
	
	private String message;

	/* (non-Javadoc)
	 * @see com.garlevel.mcap.core.external.basic.interfaces.Saveable#saveOrUpdate()
	 */
	@Override
	public void saveOrUpdate() throws Exception {
		HibernateUtil.saveOrUpdate(this);
	}

	@Override
	public void delete() throws Exception {
		HibernateUtil.delete(this);
	}

	@Override
	public List<CustomMessage> search() throws Exception {
		return HibernateUtil.search(this);
	}

	@Override
	public <T extends Saveable> T searchByNaturalKeys() throws Exception {
		// Always returns null whatever the message holds, so no lookup by natural key takes place
		// for this type.
		return null;
	}

	/**
	 * Leaves message untouched, as does decryptObject, so it is stored and read back exactly as
	 * set.
	 */
	@Override
	public void encryptObject() throws Exception {
		
	}

	@Override
	public void decryptObject() throws Exception {
		
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
}
