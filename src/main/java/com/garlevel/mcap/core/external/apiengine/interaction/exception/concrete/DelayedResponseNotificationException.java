/*
 * Checked exception that carries only a message and adds nothing to Exception.
 */
package com.garlevel.mcap.core.external.apiengine.interaction.exception.concrete;

@SuppressWarnings("serial")
public class DelayedResponseNotificationException extends Exception {

	public DelayedResponseNotificationException(String exception) {
		super(exception);
	}
}
