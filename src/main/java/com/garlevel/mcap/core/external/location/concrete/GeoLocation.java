/*
 * Persistent point on the earth, in degrees, as sent by a client with its request or device.
 * Search, save and delete go through HibernateUtil. It holds no text, so there is nothing to
 * encrypt, and it has no natural keys.
 */
package com.garlevel.mcap.core.external.location.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.List;

public class GeoLocation extends Resource implements Saveable {

	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public List<GeoLocation> search() throws Exception {
		return HibernateUtil.search(this);
	}

	@Override
	public GeoLocation searchByNaturalKeys() throws Exception {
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
	}

	@Override
	public void decryptObject() throws Exception {
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Double.hashCode(latitude);
		result = prime * result + Double.hashCode(longitude);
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
		GeoLocation other = (GeoLocation) obj;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}
}
