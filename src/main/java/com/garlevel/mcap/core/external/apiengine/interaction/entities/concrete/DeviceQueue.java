/*
 * Keeps a single persisted queue row that holds a set of API responses. The static addToQueue and
 * removeFromQueue methods find that row through HibernateUtil, create it on first use, attach or
 * detach a response, and save the row again. Both refuse a response with no organization.
 * Encrypting or decrypting the queue is delegated to each response it holds.
 */
package com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeviceQueue implements Saveable{
	private Long id;
	
	private Long version;
	
	/**
	 * As a set, adding a response that is already present changes nothing; membership depends on
	 * APIResponse's equals and hashCode.
	 */
	private Set<APIResponse> apiResponses = new HashSet<>();

	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id	= id;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public Set<APIResponse> getApiResponses() {
		// Replaces a null set, which the setter can leave behind, so callers always get a set they
		// can modify.
		if(apiResponses == null) {
			apiResponses = new HashSet<>();
		}
		return apiResponses;
	}

	public void setApiResponses(Set<APIResponse> apiResponses) {
		this.apiResponses = apiResponses;
	}

	@Override
	public List<DeviceQueue> search() throws Exception {
		return HibernateUtil.search(this);
	}

	@Override
	public DeviceQueue searchByNaturalKeys() throws Exception {
		return null;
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
		// getApiResponses runs first and replaces a null set, so the loop over the field never
		// sees null.
		if(this.getApiResponses() != null) {
			for (APIResponse response : this.apiResponses) {
				response.encryptObject();
			}
		}
	}

	@Override
	public void decryptObject() throws Exception {
		if(this.getApiResponses() != null) {
			for (APIResponse response : this.apiResponses) {
				response.decryptObject();
			}
		}		
	}
	
	/**
	 * Checks for a non-null organization before any database access. If no queue row exists, one
	 * is saved and the search is repeated; any row count other than exactly one then throws. The
	 * response is swapped for the object HibernateUtil.load returns before it is added, so the set
	 * holds that instance, and the queue is saved after the change.
	 */
	public static void addToQueue(APIResponse response) throws Exception {
		if(response.getOrganization() == null) {
			throw new Exception("Organization cannot be null for APIResponse");
		}
		List resultList = HibernateUtil.search(DeviceQueue.class);
		if(resultList.size() == 0) {
			DeviceQueue deviceQueue = new DeviceQueue();			
			LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "going to create DeviceQueue");
			deviceQueue.saveOrUpdate();
			resultList = HibernateUtil.search(DeviceQueue.class);
		}
		if(resultList.size() == 1) {
			for (Iterator iterator = resultList.iterator(); iterator.hasNext();) {
				DeviceQueue queue = (DeviceQueue) iterator.next();
				Set<APIResponse> responses = queue.getApiResponses();
				response = HibernateUtil.load(response);
				responses.add(response);
				LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "adding Response(" + response.getId() + ") to DeviceQueue");
				queue.saveOrUpdate();
			}
		}
		else {
			throw new Exception("Device Queue can't have more than one instance");
		}
	}
	
	public void cleanUpQueue() throws Exception {
	}
	
	/**
	 * Uses the same lookup and creation rules as addToQueue but removes the loaded response from
	 * the set; removing a response that is absent still saves the queue.
	 */
	public static void removeFromQueue(APIResponse response) throws Exception {
		if(response.getOrganization() == null) {
			throw new Exception("Organization cannot be null for APIResponse");
		}
		List resultList = HibernateUtil.search(DeviceQueue.class);
		if(resultList.size() == 0) {
			DeviceQueue deviceQueue = new DeviceQueue();			
			LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "going to create DeviceQueue");
			deviceQueue.saveOrUpdate();
			resultList = HibernateUtil.search(DeviceQueue.class);
		}
		if(resultList.size() == 1) {
			for (Iterator iterator = resultList.iterator(); iterator.hasNext();) {
				DeviceQueue queue = (DeviceQueue) iterator.next();
				Set<APIResponse> responses = queue.getApiResponses();
				response = HibernateUtil.load(response);
				responses.remove(response);
				LogMe.logMe(LogMe.LOG_LEVEL_DEBUG, "removing Response(" + response.getId() + ") to DeviceQueue");
				queue.saveOrUpdate();
			}
		}
		else {
			throw new Exception("Device Queue can't have more than one instance");
		}
	}
}
