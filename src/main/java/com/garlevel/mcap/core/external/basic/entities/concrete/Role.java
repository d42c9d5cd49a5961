/*
 * Named role that links sets of users, groups and organizations and is persisted through
 * HibernateUtil. encryptObject and decryptObject cascade: the role name is transformed first, then
 * every organization, group and user in the sets has its own method called. One call therefore
 * rewrites the whole graph reachable from the role. Identity rests on roleName alone.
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

public class Role extends Resource implements Saveable  {
	
	private String roleName;
	/**
	 * Each set starts empty, but the setters accept null, which is why the add and encrypt methods
	 * check for null first.
	 */
	private Set<User> users = new HashSet<>();
	private Set<Group> groups = new HashSet<>();
	private Set<Organization> organizations = new HashSet<>();
	
	public String getRoleName() {
		return roleName;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	public Set<User> getUsers() {
		return users;
	}
	public void setUsers(Set<User> users) {
		this.users = users;
	}
	public Set<Group> getGroups() {
		return groups;
	}
	public void setGroups(Set<Group> groups) {
		this.groups = groups;
	}
	public Set<Organization> getOrganizations() {
		return organizations;
	}
	public void setOrganizations(Set<Organization> organizations) {
		this.organizations = organizations;
	}
	@Override
	public List<Role> search() throws Exception {
		return HibernateUtil.search(this);
	}
	@Override
	public Role searchByNaturalKeys() throws Exception {
		Map<String, Object> naturalKeysMap = new HashMap<>();
		// Looks up by roleName as currently held, encrypted or plain.
		naturalKeysMap.put("roleName", getRoleName());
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
		if(getRoleName() != null) {
			roleName  = EncryptionUtils.encrypt(getRoleName());
		}
		if(getOrganizations() != null) {
			for(Organization organization : organizations) {
				organization.encryptObject();
			}
		}
		if(getGroups() != null) {
			for(Group group : groups) {
				group.encryptObject();
			}
		}
		if(getUsers() != null) {
			for(User user : users) {
				user.encryptObject();
			}
		}
	}
	@Override
	public void decryptObject() throws Exception {
			if(getRoleName() != null) {
				roleName  = EncryptionUtils.decrypt(getRoleName());
			}
			if(getOrganizations() != null) {
				for(Organization organization : organizations) {
					organization.decryptObject();
				}
			}
			if(getGroups() != null) {
				for(Group group : groups) {
					group.decryptObject();
				}
			}
			if(getUsers() != null) {
				for(User user : users) {
					user.decryptObject();
				}
			}
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash uses roleName only, so encrypting changes it; a Role kept in a hash set must not be
		// encrypted or decrypted while inside it.
		result = prime * result + ((roleName == null) ? 0 : roleName.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Role other = (Role) obj;
		if (roleName == null) {
			if (other.roleName != null)
				return false;
		} else if (!roleName.equals(other.roleName))
			return false;
		return true;
	}
	public void addToUsers(User user) throws Exception{
		// Creates the set on demand when a setter left it null; adding a user already present, as
		// judged by its equals, leaves the set unchanged.
		if(getUsers() == null) {
			users  = new HashSet<>();
		}
		getUsers().add(user);
	}
	public void addToGroups(Group group) throws Exception{
		if(getGroups() == null) {
			groups  = new HashSet<>();
		}
		getGroups().add(group);
	}
	public void addToOrganizations(Organization organization)  throws Exception{
		if(getOrganizations() == null) {
			organizations  = new HashSet<>();
		}
		getOrganizations().add(organization);
	}	
}
