/*
 * Named group of users that links sets of organizations, roles and users and is persisted through
 * HibernateUtil. encryptObject and decryptObject rewrite the group name only. Identity rests on
 * groupName alone, the natural key.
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

public class Group extends Resource implements Saveable {

	private String groupName;
	/**
	 * Each set starts empty, and the setters store the caller's set itself, so later changes made
	 * through that set show here.
	 */
	private Set<Organization> organizations = new HashSet<>();
	private Set<Role> roles = new HashSet<>();
	private Set<User> users = new HashSet<>();

	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public Set<Organization> getOrganizations() {
		return organizations;
	}
	public void setOrganizations(Set<Organization> organizations) {
		this.organizations = organizations;
	}
	public Set<Role> getRoles() {
		return roles;
	}
	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}
	public Set<User> getUsers() {
		return users;
	}
	public void setUsers(Set<User> users) {
		this.users = users;
	}
	@Override
	public List<Group> search() throws Exception {
		return HibernateUtil.search(this);
	}
	@Override
	public Group searchByNaturalKeys() throws Exception {
		// The lookup key is whatever groupName holds at call time, plain text or, after
		// encryptObject, cipher text.
		Map<String, Object> naturalKeysMap = new HashMap<>();
		naturalKeysMap.put("groupName", getGroupName());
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
		// A null name is skipped. No flag records the state, so each call encrypts again, and
		// encrypt and decrypt calls must come in pairs to get the plain name back.
		if(getGroupName() != null) {
			groupName = EncryptionUtils.encrypt(getGroupName());
		}
	}
	@Override
	public void decryptObject() throws Exception {
		if(getGroupName() != null) {
			groupName = EncryptionUtils.decrypt(getGroupName());
		}
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only groupName feeds the hash, so a null name hashes to 31. Encrypting the name in place
		// changes the hash, and a Group already held in a HashSet is then not found by contains.
		result = prime * result + ((groupName == null) ? 0 : groupName.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used rather than instanceof, so a subclass instance is never equal to a
		// plain Group with the same name.
		if (getClass() != obj.getClass())
			return false;
		Group other = (Group) obj;
		if (groupName == null) {
			if (other.groupName != null)
				return false;
		} else if (!groupName.equals(other.groupName))
			return false;
		return true;
	}
}
