/*
 * Persisted single string key that HibernateUtil saves, deletes and finds, and that is encrypted
 * in place with a key fetched from GenericUtils. encryptObject and decryptObject fetch that key on
 * every call and skip a null field. searchByNaturalKeys looks up by the field as currently held,
 * so its result depends on which of the two ran last.
 */
package com.garlevel.mcap.core.external.basic.entities.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.GenericUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class PasswordProtectedKey.
 */
public class PasswordProtectedKey extends Resource implements Saveable {

	private String key;

	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Sets the key.
	 *
	 * @param key the new key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/* (non-Javadoc)
	 * @see com.garlevel.mcap.core.external.basic.interfaces.Saveable#encryptObject()
	 */
	@Override
	public void encryptObject() throws Exception {
		String _key = GenericUtils.getEncryptionKey();
		if (getKey() != null) {
			// The field becomes bytes through the platform default charset and is encrypted with
			// the fetched key. The result is turned back into a String with that same default
			// charset.
			this.key = new String(EncryptionUtils.encrypt(_key, getKey().getBytes()));
		}
	}

	/* (non-Javadoc)
	 * @see com.garlevel.mcap.core.external.basic.interfaces.Saveable#decryptObject()
	 */
	@Override
	public void decryptObject() throws Exception {
		String _key = GenericUtils.getEncryptionKey();
		if (getKey() != null) {
			// Reverses encryptObject, using the same default-charset conversions on both sides of
			// EncryptionUtils.decrypt.
			this.key = new String(EncryptionUtils.decrypt(_key, getKey().getBytes()));
		}
	}

	/* (non-Javadoc)
	 * @see com.garlevel.mcap.core.external.basic.interfaces.Saveable#saveOrUpdate()
	 */
	@Override
	public void saveOrUpdate() throws Exception {
		HibernateUtil.saveOrUpdate(this);
	}

	/* (non-Javadoc)
	 * @see com.garlevel.mcap.core.external.basic.interfaces.Saveable#delete()
	 */
	@Override
	public void delete() throws Exception {
		HibernateUtil.delete(this);
	}

	/* (non-Javadoc)
	 * @see com.garlevel.mcap.core.external.basic.interfaces.Saveable#search()
	 */
	@Override
	public List<PasswordProtectedKey> search() throws Exception {
		return HibernateUtil.search(this);
	}

	/* (non-Javadoc)
	 * @see com.garlevel.mcap.core.external.basic.interfaces.Saveable#searchByNaturalKeys()
	 */
	@Override
	public PasswordProtectedKey searchByNaturalKeys() throws Exception {
		Map<String, Object> naturalKeysMap = new HashMap<>();
		naturalKeysMap.put("key", getKey());
		return HibernateUtil.searchByNaturalKeys(this, naturalKeysMap);
	}

}
