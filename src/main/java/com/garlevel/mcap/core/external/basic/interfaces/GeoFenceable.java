package com.garlevel.mcap.core.external.basic.interfaces;

import com.garlevel.mcap.core.external.location.concrete.GeoFence;

/**
 * Implementations decide whether the caller's location falls outside the given geofence.
 */
public interface GeoFenceable {

	/**
	 * This API would check whether the location of the caller is outside the allowed bounds
	 * 
	 * @param geofence
	 *            object holding details of the range permitted
	 * @return whether the geofence is breached
	 * @throws Exception
	 *             in case some error occurs
	 */
	boolean isGeoFenceBreached(GeoFence geofence) throws Exception;

}
