/*
 * Header for an object split into Part pieces. It records a target class name, a given object id,
 * the total size and the original name, and it holds the list of parts plus a reference to a
 * Resource. Saving goes through HibernateUtil. Lookup by natural keys matches the given object id
 * together with the original object name.
 */
package com.garlevel.mcap.core.external.resources.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * <PRE>
 * Representation of MultiPart 
 * 
 * MultiPart basically represents an Object having list of Parts that are reference to the same Object
 *
 * </PRE>
 */

public class MultiPart extends Resource implements Saveable{
	
	private  String targetClass;
	private  String givenObjectId;
	private  Long totalSize;
	private  String originalObjectName;
	private  Resource reconstructedResourceReference;
	// list of parts holding part objects
	private List<Part> parts=new ArrayList<>();
	
	
	public String getTargetClass() {
		return targetClass;
	}
	public void setTargetClass(final String targetClass) {
		this.targetClass = targetClass;
	}
	public String getGivenObjectId() {
		return givenObjectId;
	}
	public void setGivenObjectId(final String givenObjectId) {
		this.givenObjectId = givenObjectId;
	}
	public Long getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(final Long totalSize) {
		this.totalSize = totalSize;
	}
	public String getOriginalObjectName() {
		return originalObjectName;
	}
	public void setOriginalObjectName(final String originalObjectName) {
		this.originalObjectName = originalObjectName;
	}
	/**
	 * Returns the live list, so parts added to it belong to this instance. The list starts empty
	 * and becomes null only if setParts is given null.
	 */
	public List<Part> getParts() {
		return parts;
	}
	public void setParts(final List<Part> parts) {
		this.parts = parts;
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
	public List<MultiPart> search() throws Exception {
		return HibernateUtil.search(this);
	}
	@Override
	public MultiPart searchByNaturalKeys() throws Exception {
		// Both keys go into the map even when their values are null.
		final Map<String,Object> naturalKeysMap = new HashMap<String,Object>();
		naturalKeysMap.put("givenObjectId", getGivenObjectId());
		naturalKeysMap.put("originalObjectName", getOriginalObjectName());
		return HibernateUtil.searchByNaturalKeys(this, naturalKeysMap);
	}
	@Override
	public void encryptObject() throws Exception {
		
	}
	@Override
	public void decryptObject() throws Exception {
		
	}
	public Resource getReconstructedResourceReference() {
		return reconstructedResourceReference;
	}
	public void setReconstructedResourceReference(final Resource reconstructedResourceReference) {
		this.reconstructedResourceReference = reconstructedResourceReference;
	}

    	
}
