/*
 * Holds content as a byte array that can also be read and written as a string or as a JDBC Blob.
 * The bytes and a stored Blob can exist side by side: reads prefer the bytes and fall back to the
 * Blob, while setStream fills both. Persistence goes through HibernateUtil. Encryption rewrites
 * the bytes through EncryptionUtils.
 */
package com.garlevel.mcap.core.external.resources.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialException;

/**
 * <PRE>
 * 
 * This is a concrete implementation of Resource which implements 
 * the saveable interface.
 * It is capable of providing search and saveOrUpdate facility.
 * The content is held as a byte stream and exposed as a BLOB.
 * 
 * </PRE>
 */

public class StreamedResource extends Resource implements Saveable {
	private byte[]	stream;
	
	private Blob blobStream;

	/**
	 * Resource's constructor runs implicitly before this body, so id and version are excluded
	 * along with blobStream in this constructor and in every other one.
	 */
	public StreamedResource() {
		try{
			addToExcludedAttributes("blobStream");
		}catch(final Exception e){
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, "couldn't blobStream as excluded attributes");
			e.printStackTrace();
		}
	}

	public StreamedResource(final byte[] image) {
		this.stream = image;
		try{
			addToExcludedAttributes("blobStream");
		}catch(final Exception e){
			LogMe.logMe(LogMe.LOG_LEVEL_INFO, "couldn't blobStream as excluded attributes");
			e.printStackTrace();
		}
	}

	/**
	 * Encodes the string with the platform default charset; the next constructor takes an explicit
	 * charset.
	 */
	public StreamedResource(final String image) {
		this.stream = image.getBytes();
		try{
			addToExcludedAttributes("blobStream");
		}catch(final Exception e){
			LogMe.logMe(LogMe.LOG_LEVEL_INFO, "couldn't set blobStream as excluded attributes");
			e.printStackTrace();
		}
	}

	public StreamedResource(final String image, final Charset charset) {
		this.stream = image.getBytes(charset);
		try{
			addToExcludedAttributes("blobStream");
		}catch(final Exception e){
			LogMe.logMe(LogMe.LOG_LEVEL_INFO, "couldn't set blobStream as excluded attributes");
			e.printStackTrace();
		}
	}

	/**
	 * Whenever the bytes are present, each call builds a new SerialBlob from them. The stored Blob
	 * is returned only while stream is null.
	 */
	public Blob getBlobStream() throws SerialException, SQLException {
		if(stream!=null){
			final Blob blob = new SerialBlob(stream);
			return blob;
		}
		return this.blobStream;
	}

	public void setBlobStream(final Blob bs) {
		this.blobStream = bs;
	}

	/**
	 * Keeps the bytes and also a SerialBlob built from them, so after this call both forms hold
	 * the same content.
	 */
	public void setStream(final byte[] stream) throws Exception {
		this.stream = stream;
		final Blob blob = new SerialBlob(stream);
		setBlobStream(blob);
	}

	public byte[] getStream() throws Exception {
		// Blob positions start at 1, so this reads from the first byte. The read length is the
		// Blob length cast to int.
		if((this.stream == null) && (this.blobStream != null)){
			return this.blobStream.getBytes(1, (int) this.blobStream.length());
		}
		return this.stream;
	}
	
	public void setStringImage(final String stringImage) throws Exception{
		if(stringImage!=null){
			final byte[] stream = stringImage.getBytes();
			setStream(stream);
		}
	}

	public String getStringImage() throws Exception {
		final byte[] stream = getStream();
		if(stream!=null) {
			return new String(stream);
		}
		return null;
	}

	@Override
	public List<StreamedResource> search() throws Exception {
		return HibernateUtil.search(this);
	}

	@Override
	public StreamedResource searchByNaturalKeys() throws Exception {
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
		// Reads through getStream, so content held only as a Blob is encrypted too, and the result
		// is stored as bytes in stream. With neither bytes nor a Blob, nothing changes.
		if(getStream()!=null){
			this.stream=EncryptionUtils.encrypt(new String(getStream(), StandardCharsets.ISO_8859_1)).getBytes();
		}
	}

	@Override
	public void decryptObject() throws Exception {
		if(getStream()!=null){
			this.stream=EncryptionUtils.decrypt(new String(getStream())).getBytes(StandardCharsets.ISO_8859_1);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + Arrays.hashCode(this.stream);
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
		final StreamedResource other = (StreamedResource) obj;
		if(!Arrays.equals(this.stream, other.stream)) {
			return false;
		}
		return true;
	}
	private String path;

	public String getPath() {
		return this.path;
	}

	public void setPath(final String path) {
		this.path = path;
	}
}
