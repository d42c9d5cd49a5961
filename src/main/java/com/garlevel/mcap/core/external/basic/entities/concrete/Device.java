/*
 * Persisted record of a client device and the app it runs, keyed by its udid and third-party
 * token. Persistence calls pass the entity to HibernateUtil. encryptObject and decryptObject
 * rewrite the identifying text fields in place through EncryptionUtils, so an instance holds
 * either plain or encrypted values depending on which ran last. Equality and hashing use the same
 * two fields as the natural-key search.
 */
package com.garlevel.mcap.core.external.basic.entities.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.location.concrete.GeoLocation;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class Device.
 */
public class Device extends Resource implements Saveable {

	private String deviceName;
	private String deviceOS;
	private String manufacturer;
	private String udid;
	private String thirdPartyToken;
	private GeoLocation geoLocation;
	private String appId;
	/**
	 * Boxed flag that starts false; the setter can still make it null.
	 */
	private Boolean authenticated=false;

	private String appName;

	/**
	 * Gets the device name.
	 *
	 * @return the device name
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Sets the device name.
	 *
	 * @param deviceName the new device name
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Gets the device os.
	 *
	 * @return the device os
	 */
	public String getDeviceOS() {
		return deviceOS;
	}

	/**
	 * Sets the device os.
	 *
	 * @param deviceOS the new device os
	 */
	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getUdid() {
		return udid;
	}

	public void setUdid(String udid) {
		this.udid = udid;
	}

	public String getThirdPartyToken() {
		return thirdPartyToken;
	}

	public void setThirdPartyToken(String thirdPartyToken) {
		this.thirdPartyToken = thirdPartyToken;
	}

	public GeoLocation getGeoLocation() {
		return geoLocation;
	}

	public void setGeoLocation(GeoLocation geoLocation) {
		this.geoLocation = geoLocation;
	}

	/* (non-Javadoc)
	 * @see com.garlevel.mcap.core.external.basic.interfaces.Saveable#search()
	 */
	@Override
	public List<Device> search() throws Exception {
		return HibernateUtil.search(this);
	}

	/* (non-Javadoc)
	 * @see com.garlevel.mcap.core.external.basic.interfaces.Saveable#searchByNaturalKeys()
	 */
	@Override
	public Device searchByNaturalKeys() throws Exception {
		// Builds the lookup from udid and thirdPartyToken as currently held, encrypted or not; a
		// null field is still added to the map as a null value.
		Map<String, Object> naturalKeysMap = new HashMap<>();
		naturalKeysMap.put("udid", getUdid());
		naturalKeysMap.put("thirdPartyToken", getThirdPartyToken());
		return HibernateUtil.searchByNaturalKeys(this, naturalKeysMap);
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
	 * @see com.garlevel.mcap.core.external.basic.interfaces.Saveable#encryptObject()
	 */
	@Override
	public void encryptObject() throws Exception {
		// Replaces each non-null field with its ciphertext and skips null ones; appId, appName,
		// geoLocation and authenticated are never touched. Each call encrypts the current value
		// again, so two calls need two decryptObject calls to get plain text back.
		if (getDeviceName() != null) {
			deviceName = EncryptionUtils.encrypt(getDeviceName());
		}
		if (getDeviceOS() != null) {
			deviceOS = EncryptionUtils.encrypt(getDeviceOS());
		}
		if (getManufacturer() != null) {
			manufacturer = EncryptionUtils.encrypt(getManufacturer());
		}
		if (getUdid() != null) {
			udid = EncryptionUtils.encrypt(getUdid());
		}
		if (getThirdPartyToken() != null) {
			thirdPartyToken = EncryptionUtils.encrypt(getThirdPartyToken());
		}
	}

	/* (non-Javadoc)
	 * @see com.garlevel.mcap.core.external.basic.interfaces.Saveable#decryptObject()
	 */
	@Override
	public void decryptObject() throws Exception {
		// Mirrors encryptObject over the same five fields, decrypting each only when non-null.
		if (getDeviceName() != null) {
			deviceName = EncryptionUtils.decrypt(getDeviceName());
		}
		if (getDeviceOS() != null) {
			deviceOS = EncryptionUtils.decrypt(getDeviceOS());
		}
		if (getManufacturer() != null) {
			manufacturer = EncryptionUtils.decrypt(getManufacturer());
		}
		if (getUdid() != null) {
			udid = EncryptionUtils.decrypt(getUdid());
		}
		if (getThirdPartyToken() != null) {
			thirdPartyToken = EncryptionUtils.decrypt(getThirdPartyToken());
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Folds thirdPartyToken then udid with prime 31, with null counting as 0; if both are null
		// the result is 31 * (31 * 1 + 0) + 0 = 961. Because encryptObject rewrites both fields,
		// the hash changes with it, so a Device should not be encrypted or decrypted while stored
		// in a hash-based collection.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((thirdPartyToken == null) ? 0 : thirdPartyToken.hashCode());
		result = prime * result + ((udid == null) ? 0 : udid.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a Device even with
		// the same keys.
		if (getClass() != obj.getClass())
			return false;
		Device other = (Device) obj;
		// Two nulls count as a match for each key; name, OS and the other fields play no part.
		if (thirdPartyToken == null) {
			if (other.thirdPartyToken != null)
				return false;
		} else if (!thirdPartyToken.equals(other.thirdPartyToken))
			return false;
		if (udid == null) {
			if (other.udid != null)
				return false;
		} else if (!udid.equals(other.udid))
			return false;
		return true;
	}

	/**
	 * @return the appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @param appId the appId to set
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @return the authenticated
	 */
	public Boolean getAuthenticated() {
		return authenticated;
	}

	/**
	 * @param authenticated the authenticated to set
	 */
	public void setAuthenticated(Boolean authenticated) {
		this.authenticated = authenticated;
	}

}
