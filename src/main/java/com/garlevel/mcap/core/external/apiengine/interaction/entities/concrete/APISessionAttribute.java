/*
 * Holds one named value for persistence, keeping the value as Kryo-serialized bytes plus the name
 * of its runtime class so it can be rebuilt on read. setValue fills both fields and getValue
 * reverses it, while the stream and valueClass setters let the persistence layer restore them
 * directly. Equality, hashing and the natural-key lookup rest on key alone. Saving, deleting and
 * searching go through HibernateUtil.
 */
package com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.logging.concrete.LogMe;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APISessionAttribute implements Saveable{
	private Long id;
	
	private Long version;
	
	private String key;
	
	/**
	 * Serialized form of the value; null means no value, whatever valueClass still holds.
	 */
	private byte[] stream;
	
	/**
	 * Fully qualified class name written by setValue and loaded with Class.forName on read, so
	 * that class must be on the reader's classpath.
	 */
	private String valueClass;
	
	
	public APISessionAttribute() {
		super();
	}
	
	/**
	 * Failures while serializing the value are logged and thrown, so no attribute is made without
	 * its value.
	 */
	public APISessionAttribute(String key, Object value) throws Exception {
		super();
		try {
			this.key = key;
			setValue(value);
		}
		catch (Exception e) {
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
			e.printStackTrace();
			throw e;
		}
	}
	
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
	

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	

	public byte[] getStream() {
		return stream;
	}

	public void setStream(byte[] stream) {
		this.stream = stream;
	}

	public String getValueClass() {
		return valueClass;
	}

	public void setValueClass(String valueClass) {
		this.valueClass = valueClass;
	}

	
	/**
	 * Rebuilds the value with a fresh Kryo instance, reading the bytes as valueClass; for example,
	 * after setValue("abc") it reads a String back. Returns null without consulting valueClass
	 * when stream is null, and throws ClassNotFoundException if the recorded class cannot be
	 * loaded.
	 */
	public Object getValue() throws Exception {
		Object toReturn = null;
		if(stream != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(stream);
			Kryo kryo = new Kryo();
			Input input = new Input(bais);
			toReturn = kryo.readObjectOrNull(input, Class.forName(valueClass));
			input.close();
		}
		return toReturn;
	}
	
	/**
	 * Writes with writeObjectOrNull so that getValue's readObjectOrNull matches the format. A null
	 * value clears only stream and leaves valueClass as it was, which getValue then ignores.
	 */
	public void setValue(Object value) throws Exception{
		if(value != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			Kryo kryo = new Kryo();
			Output output = new Output(baos);
			kryo.writeObjectOrNull(output, value, value.getClass());
			output.close();
			this.stream = baos.toByteArray();
			this.valueClass = value.getClass().getName();
		}
		else {
			this.stream = null;
		}
	}
	
	public void saveOrUpdate() throws Exception {
		HibernateUtil.saveOrUpdate(this);
	}

	public void delete() throws Exception {
		HibernateUtil.delete(this);
	}

	@Override
	public List<APISessionAttribute> search() throws Exception {
		return HibernateUtil.search(this);
	}

	@Override
	public APISessionAttribute searchByNaturalKeys() throws Exception {
		Map<String, Object> naturalKeysMap = new HashMap<>();
		naturalKeysMap.put("key", this.getKey());
		return HibernateUtil.searchByNaturalKeys(this, naturalKeysMap);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		try {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof APISessionAttribute))
				return false;
			APISessionAttribute other = (APISessionAttribute) obj;
			if (key == null) {
				if (other.key != null)
					return false;
			} else if (!key.equals(other.key))
				return false;
			return true;
		}
		catch (Exception e) {
			LogMe.logMe(LogMe.LOG_LEVEL_ERROR, e);
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void encryptObject() throws Exception {
	}

	@Override
	public void decryptObject() throws Exception {
	}

}
