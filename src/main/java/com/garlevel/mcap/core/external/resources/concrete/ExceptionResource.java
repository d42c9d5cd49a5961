/*
 * Stores the details of a failure: the exception message with everything up to its first colon cut
 * off, plus an optional ordered set of stack trace entries. Persistence goes through
 * HibernateUtil, and encryption changes only the text, using a key from GenericUtils. Equality and
 * hashing look only at the text and the trace items.
 */
package com.garlevel.mcap.core.external.resources.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.GenericUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * <PRE>
 * Resource carrying the basic information about a failure: the exception 
 * text, without any prefix up to the first ':', and optional stack trace items.
 * </PRE>
 */

public class ExceptionResource extends Resource implements Saveable{
	private String			exceptionText;
	private Set<String>		stackTraceItems;

	public ExceptionResource() {
		super();
	}

	/**
	 * Only the part after the first colon is kept, and it is not trimmed: "java.io.IOException:
	 * disk full" becomes " disk full", and "a:b:c" becomes "b:c". A null message, or one with no
	 * colon, is stored as it is. Stack trace items are not filled from the exception.
	 */
	public ExceptionResource(final Exception e) {
		super();
		String errorMessage = e.getMessage();
		if(errorMessage!=null && errorMessage.contains(":")){
			errorMessage = errorMessage.substring(errorMessage.indexOf(':')+1);
		}
		setExceptionText(errorMessage);
	}

	public String getExceptionText() {
		return this.exceptionText;
	}

	public void setExceptionText(final String exceptionText) {
		this.exceptionText = exceptionText;
	}

	public Set<String> getStackTraceItems() {
		return this.stackTraceItems;
	}

	public void setStackTraceItems(final Set<String> stackTraceItems) {
		this.stackTraceItems = stackTraceItems;
	}

	@Override
	public List<ExceptionResource> search() throws Exception {
		return HibernateUtil.search(this);
	}

	@Override
	public ExceptionResource searchByNaturalKeys() throws Exception {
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
		// Replaces the text in place with its encrypted form and leaves a null text as it is. Each
		// call encrypts again, so pair every call with one decryptObject.
		final String key=GenericUtils.getEncryptionKey();
		if(getExceptionText()!=null){
			this.exceptionText=new String(EncryptionUtils.encrypt(key,getExceptionText().getBytes()));
		}
	}

	@Override
	public void decryptObject() throws Exception {
		final String key=GenericUtils.getEncryptionKey();
		if(getExceptionText()!=null){
			this.exceptionText=new String(EncryptionUtils.decrypt(key,getExceptionText().getBytes()));
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((this.exceptionText == null) ? 0 : this.exceptionText.hashCode());
		result = (prime * result) + ((this.stackTraceItems == null) ? 0 : this.stackTraceItems.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		final ExceptionResource other = (ExceptionResource) obj;
		if(this.exceptionText == null) {
			if(other.exceptionText != null) {
				return false;
			}
		} else if(!this.exceptionText.equals(other.exceptionText)) {
			return false;
		}
		if(this.stackTraceItems == null) {
			if(other.stackTraceItems != null) {
				return false;
			}
		} else if(!this.stackTraceItems.equals(other.stackTraceItems)) {
			return false;
		}
		return true;
	}

	public void addToStackTraceItems(final String stackTraceItem) {
		if(getStackTraceItems()==null){
			// A LinkedHashSet keeps the items in insertion order and ignores a repeated item.
			this.stackTraceItems = new LinkedHashSet<>();
		}
		getStackTraceItems().add(stackTraceItem);
	}
}
