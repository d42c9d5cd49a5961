/*
 * One piece of a larger object. It holds text data plus what is needed to put the pieces back:
 * part number, total part count, byte count, begin and end indexes, and the size and name of the
 * whole object. The text is stored with newlines removed, and getBlobStream builds a Blob from it
 * on demand. Natural-key lookup through HibernateUtil combines the given object id, the original
 * object name and the part number, so each part of one object is found on its own.
 */
package com.garlevel.mcap.core.external.resources.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialException;

/**
 * 
 * <PRE>
 * Representation of Part of an Object
 * 
 * A Part holds one piece of a larger object together with the attributes needed 
 * to put the pieces back together: the part number, the total number of parts, 
 * the byte range of this part and the size and name of the original object.
 *
 * </PRE>
 */

public class Part extends Resource implements Saveable{
	private  String targetClass;
	private  String partData;  //this variable saves text part in database
	/**
	 * Both flags start false and are only stored and returned here.
	 */
	private boolean partStatus =false;
	private boolean partDelay =false;
	
	public String getPartData() throws SerialException, SQLException {
		return partData;
	}

	/**
	 * Every "\n" is removed, so "ab\ncd" is stored as "abcd". Carriage returns stay, so "ab\r\ncd"
	 * becomes "ab\rcd".
	 */
	public void setPartData(String partData) throws SerialException, SQLException {
		//Remove all the \n while saving the text in to database as parts
		this.partData = partData.replaceAll("\n", "");
	}

	//fields of the part
	private  Integer partNumber;
	private  Integer totalNumberOfParts;
	private  Integer totalBytesInThisPart;
	private  Integer byteArrayBeginIndex;
	private  Integer byteArrayEndIndex;
	
	/**
	 * The Resource constructor runs first, so id, version and blobStream all start excluded. A
	 * failure is logged, and construction still completes.
	 */
	public Part() {
		super();
		try{
			addToExcludedAttributes("blobStream");
		}catch(final Exception e){
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, "couldn't blobStream as excluded attributes");
			e.printStackTrace();
		}
		
	}
	public String getTargetClass() {
		return targetClass;
	}
	public void setTargetClass(final String targetClass) {
		this.targetClass = targetClass;
	}
	
	public Integer getPartNumber() {
		return partNumber;
	}
	public void setPartNumber(final Integer partNumber) {
		this.partNumber = partNumber;
	}
	public Integer getTotalNumberOfParts() {
		return totalNumberOfParts;
	}
	public void setTotalNumberOfParts(final Integer totalNumberOfParts) {
		this.totalNumberOfParts = totalNumberOfParts;
	}
	public Integer getTotalBytesInThisPart() {
		return totalBytesInThisPart;
	}
	public void setTotalBytesInThisPart(final Integer totalBytesInThisPart) {
		this.totalBytesInThisPart = totalBytesInThisPart;
	}
	public Integer getByteArrayBeginIndex() {
		return byteArrayBeginIndex;
	}
	public void setByteArrayBeginIndex(final Integer byteArrayBeginIndex) {
		this.byteArrayBeginIndex = byteArrayBeginIndex;
	}
	public Integer getByteArrayEndIndex() {
		return byteArrayEndIndex;
	}
	public void setByteArrayEndIndex(final Integer byteArrayEndIndex) {
		this.byteArrayEndIndex = byteArrayEndIndex;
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
	public List<Part> search() throws Exception {
		return HibernateUtil.search(this);
	}
	@Override
	public Part searchByNaturalKeys() throws Exception {
		// The three keys together pick one part: the same object id and name with a different
		// partNumber select a different row.
		final Map<String,Object> naturalKeysMap = new HashMap<String,Object>();
		naturalKeysMap.put("givenObjectID", getGivenObjectID());
		naturalKeysMap.put("originalObjectName", getOriginalObjectName());
		naturalKeysMap.put("partNumber", getPartNumber());
		return HibernateUtil.searchByNaturalKeys(this, naturalKeysMap);
	}
	@Override
	public void encryptObject() throws Exception {
		
		
	}
	@Override
	public void decryptObject() throws Exception {
		
		
	}
	private String	givenObjectID;

	public String getGivenObjectID() {
		return givenObjectID;
	}

	public void setGivenObjectID(final String givenObjectID) {
		this.givenObjectID = givenObjectID;
	}
	private Long totalSize;
	private String originalObjectName;
	
	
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

	private Blob	blobStream;	

	/**
	 * When partData is set, every call builds a new SerialBlob from its bytes and ignores any Blob
	 * given to setBlobStream. The stored Blob is returned only while partData is null.
	 */
	public Blob getBlobStream() throws SerialException, SQLException {
		if(partData!=null){
			final Blob blob = new SerialBlob(partData.getBytes());
			return blob;
		}
		return blobStream;
	}

	/**
	 * Stores the Blob without touching partData, so getBlobStream returns it only while partData
	 * is null.
	 */
	public void setBlobStream(final Blob bs) {
		this.blobStream = bs;
	}

	public boolean isPartDelay() {
		return partDelay;
	}

	public void setPartDelay(final boolean partDelay) {
		this.partDelay = partDelay;
	}

	public boolean isPartStatus() {
		return partStatus;
	}

	public void setPartStatus(final boolean partStatus) {
		this.partStatus = partStatus;
	}
	
	
 
	
}
