package com.garlevel.mcap.core.external.basic.interfaces;

import java.util.List;

/**
 * Persistent entity contract; encryptObject and decryptObject transform field values in place, so
 * calls must be paired to recover plain values.
 */
public interface Saveable {

	Long getId();

	void setId(Long id);

	void saveOrUpdate() throws Exception;

	void delete() throws Exception;

	<T extends Saveable> List<T> search() throws Exception;

	<T extends Saveable> T searchByNaturalKeys() throws Exception;

	Long getVersion();

	/**
	 * Goes through each attribute of the object, setting the non-null attributes to encrypted ones.
	 * @throws Exception 
	 * */

	void encryptObject() throws Exception;

	/**
	 * Goes through each attribute of the object, setting the non-null attributes to decrypted ones.
	 * @throws Exception 
	 * */

	void decryptObject() throws Exception;

}
