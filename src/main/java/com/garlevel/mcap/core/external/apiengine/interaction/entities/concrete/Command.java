/*
 * Persistent command made of a command string, a script and a parameter list, stored through
 * HibernateUtil. encryptObject and decryptObject transform all three text parts with
 * EncryptionUtils in place, so callers must pair them: calling either one twice in a row applies
 * that transform twice.
 */
package com.garlevel.mcap.core.external.apiengine.interaction.entities.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Command extends Resource implements Saveable{
	String command;
	List<String> parameters;
	String script;
	
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public List<String> getParameters() {
		return parameters;
	}

	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public List<Command> search() throws Exception {
		return HibernateUtil.search(this);
	}

	@Override
	public Command searchByNaturalKeys() throws Exception {
		// Always returns null, so commands have no natural-key lookup here.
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
		if(this.getCommand()!= null) {
			this.command = EncryptionUtils.encrypt(this.getCommand());
		}
		if(this.getScript()!= null) {
			this.script = EncryptionUtils.encrypt(this.getScript());
		}
		if(this.getParameters()!= null) {
			List<String> encryptedParameters = new ArrayList<>();
			Iterator<String> itr = this.getParameters().iterator();
			while(itr.hasNext()) {
				String parameter = itr.next(); 
				String encryptedParameter = EncryptionUtils.encrypt(parameter); 
				encryptedParameters.add(encryptedParameter);
			}
			this.setParameters(encryptedParameters);
		}
	}

	@Override
	public void decryptObject() throws Exception {
		if(this.getCommand()!= null) {
			this.command = EncryptionUtils.decrypt(this.getCommand());
		}
		if(this.getScript()!= null) {
			this.script = EncryptionUtils.decrypt(this.getScript());
		}
		if(this.getParameters()!= null) {
			List<String> decryptedParameters = new ArrayList<>();
			Iterator<String> itr = this.getParameters().iterator();
			while(itr.hasNext()) {
				String parameter = itr.next(); 
				String decryptedParameter = EncryptionUtils.decrypt(parameter); 
				decryptedParameters.add(decryptedParameter);
			}
			this.setParameters(decryptedParameters);
		}
	}
}
