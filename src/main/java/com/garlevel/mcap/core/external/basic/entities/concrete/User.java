/*
 * Persisted account of a person who makes requests: credentials, the key protected by the
 * password, and the organizations, groups, roles and devices the user belongs to. Persistence
 * calls pass the entity to HibernateUtil. encryptObject and decryptObject rewrite the user's own
 * text fields in place and do not walk the sets. Identity rests on userName alone, the natural key.
 */
package com.garlevel.mcap.core.external.basic.entities.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class User extends Resource implements Saveable {

	private String userName;
	private String emailId;
	/**
	 * Held as given. encryptObject turns it into AES cipher text in Base64, and decryptObject
	 * brings back the plain password.
	 */
	private String password;
	private String authenticationToken;
	/**
	 * Not touched by encryptObject or decryptObject.
	 */
	private PasswordProtectedKey passwordProtectedKey;
	/**
	 * Each set starts empty. The setters store the given set itself and may store null, which
	 * addToDevices allows for.
	 */
	private Set<Organization> organizations = new HashSet<>();
	private Set<Group> groups = new HashSet<>();
	private Set<Role> roles = new HashSet<>();
	private Set<Device> devices = new HashSet<>();

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getEmailId() {
		return emailId;
	}
	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getAuthenticationToken() {
		return authenticationToken;
	}
	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}
	public PasswordProtectedKey getPasswordProtectedKey() {
		return passwordProtectedKey;
	}
	public void setPasswordProtectedKey(PasswordProtectedKey passwordProtectedKey) {
		this.passwordProtectedKey = passwordProtectedKey;
	}
	public Set<Organization> getOrganizations() {
		return organizations;
	}
	public void setOrganizations(Set<Organization> organizations) {
		this.organizations = organizations;
	}
	public Set<Group> getGroups() {
		return groups;
	}
	public void setGroups(Set<Group> groups) {
		this.groups = groups;
	}
	public Set<Role> getRoles() {
		return roles;
	}
	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}
	public Set<Device> getDevices() {
		return devices;
	}
	public void setDevices(Set<Device> devices) {
		this.devices = devices;
	}
	@Override
	public List<User> search() throws Exception {
		return HibernateUtil.search(this);
	}
	@Override
	public User searchByNaturalKeys() throws Exception {
		Map<String, Object> naturalKeysMap = new HashMap<>();
		// The lookup key is whatever userName holds at call time, plain text or encrypted.
		naturalKeysMap.put("userName", getUserName());
		return HibernateUtil.searchByNaturalKeys(this, naturalKeysMap);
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
		// Four fields are handled in this order, each skipped when null. The password-protected
		// key and the sets are not touched. Each call transforms again with no flag kept, so
		// encrypt and decrypt calls must come in pairs.
		if(getUserName() != null) {
			userName = EncryptionUtils.encrypt(getUserName());
		}
		if(getEmailId() != null) {
			emailId = EncryptionUtils.encrypt(getEmailId());
		}
		if(getPassword() != null) {
			password = EncryptionUtils.encrypt(getPassword());
		}
		if(getAuthenticationToken() != null) {
			authenticationToken = EncryptionUtils.encrypt(getAuthenticationToken());
		}
	}
	@Override
	public void decryptObject() throws Exception {
		// Each non-null field must hold cipher text that encryptObject made under the same key.
		if(getUserName() != null) {
			userName = EncryptionUtils.decrypt(getUserName());
		}
		if(getEmailId() != null) {
			emailId = EncryptionUtils.decrypt(getEmailId());
		}
		if(getPassword() != null) {
			password = EncryptionUtils.decrypt(getPassword());
		}
		if(getAuthenticationToken() != null) {
			authenticationToken = EncryptionUtils.decrypt(getAuthenticationToken());
		}
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only userName feeds the hash, so a null name hashes to 31. Encrypting the name changes
		// the hash of a User already held in a HashSet, so contains no longer finds it.
		result = prime * result + ((userName == null) ? 0 : userName.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used rather than instanceof, so users are equal only as exact User instances
		// with equal names.
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (userName == null) {
			if (other.userName != null)
				return false;
		} else if (!userName.equals(other.userName))
			return false;
		return true;
	}
	public void addToDevices(Device device) throws Exception{
		// setDevices may have stored null, so an empty set is made first.
		if(getDevices() == null) {
			devices  = new HashSet<>();
		}
		// A device equal to one already in the set is not added again.
		getDevices().add(device);
	}
}
