/*
 * A Resource that points at another stored object by class name and id, with plain accessors and
 * no persistence methods of its own.
 */
package com.garlevel.mcap.core.external.resources.concrete;

import com.garlevel.mcap.core.external.resources.abstracted.Resource;

/**
 * 
 * <PRE>
 * Representation of ServerObjectReference
 *
 * </PRE>
 */
public class ServerObjectReference extends Resource{
String objectClassName;
Long objectId;

public String getObjectClassName() {
	return objectClassName;
}
public void setObjectClassName(final String objectClassName) {
	this.objectClassName = objectClassName;
}
public Long getObjectId() {
	return objectId;
}
public void setObjectId(final Long objectId) {
	this.objectId = objectId;
}






}
