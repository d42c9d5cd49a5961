/*
 * Persistent log record holding one text field. HibernateUtil stores and loads it, and the text
 * can be encrypted or decrypted in place with the key from GenericUtils.
 */
package com.garlevel.mcap.core.external.logging.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.GenericUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

@SuppressWarnings("unchecked")
public class LogEntry extends Resource implements Saveable{


	String logText;
	
	public LogEntry() {
	}
	
	public LogEntry(String logText)
	{
		this.logText = logText;
	}
	
	public String getLogText() {
		return this.logText;
	}
	
	public void setLogText(String logText) {
		this.logText = logText;
	}
	

	@Override
	public List<LogEntry> search() throws Exception {
		return HibernateUtil.search(this);
	}
	

	@Override
	public LogEntry searchByNaturalKeys() throws Exception {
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

	/**
	 * Replaces logText with its encrypted form: the text is encrypted as UTF-8 and the cipher text
	 * is Base64, so both survive the String on any platform. Each call encrypts the current value
	 * again, so two calls need two decrypts. Null text is left unchanged.
	 */
	@Override
	public void encryptObject() throws Exception {
		String key = GenericUtils.getEncryptionKey();
		if(this.getLogText() != null)
		{
			this.logText = new String(EncryptionUtils.encrypt(key, this.getLogText().getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
		}

	}

	@Override
	public void decryptObject() throws Exception {

		String key = GenericUtils.getEncryptionKey();
		if(this.getLogText() != null)
		{
			this.logText = new String(EncryptionUtils.decrypt(key, this.getLogText().getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Based only on logText, so encrypting or decrypting an entry changes its hash and its
	 * equality with other entries.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((logText == null) ? 0 : logText.hashCode());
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
		LogEntry other = (LogEntry) obj;
		if (logText == null) {
			if (other.logText != null)
				return false;
		} else if (!logText.equals(other.logText))
			return false;
		return true;
	}	
}
