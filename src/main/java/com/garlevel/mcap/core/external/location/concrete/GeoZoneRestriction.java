/*
 * Persistent circular zone of a GeoFence: a named centre in degrees and a radius with its unit.
 * Search, save and delete go through HibernateUtil. encryptObject and decryptObject rewrite the
 * zone's own text fields in place; the numbers stay plain.
 */
package com.garlevel.mcap.core.external.location.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.EncryptionUtils;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.List;
import java.util.Objects;

public class GeoZoneRestriction extends Resource implements Saveable {

	private String zoneName;
	private double latitude;
	private double longitude;
	private double radius;
	/**
	 * Stored as free text next to radius. Nothing here converts the radius by it.
	 */
	private String radiusUnit;

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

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

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public String getRadiusUnit() {
		return radiusUnit;
	}

	public void setRadiusUnit(String radiusUnit) {
		this.radiusUnit = radiusUnit;
	}

	@Override
	public List<GeoZoneRestriction> search() throws Exception {
		return HibernateUtil.search(this);
	}

	@Override
	public GeoZoneRestriction searchByNaturalKeys() throws Exception {
		// Always null, because the zone has no natural key.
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
		// Only the two text fields change, each skipped when null. With no flag kept, repeated
		// calls encrypt again.
		if (getZoneName() != null) {
			zoneName = EncryptionUtils.encrypt(getZoneName());
		}
		if (getRadiusUnit() != null) {
			radiusUnit = EncryptionUtils.encrypt(getRadiusUnit());
		}
	}

	@Override
	public void decryptObject() throws Exception {
		// Each non-null text field must hold cipher text from encryptObject under the same key.
		if (getZoneName() != null) {
			zoneName = EncryptionUtils.decrypt(getZoneName());
		}
		if (getRadiusUnit() != null) {
			radiusUnit = EncryptionUtils.decrypt(getRadiusUnit());
		}
	}

	@Override
	public int hashCode() {
		// All five fields feed the hash, with the doubles boxed by Objects.hash. Equal zones hash
		// alike, and encrypting the text fields changes the hash.
		return Objects.hash(zoneName, latitude, longitude, radius, radiusUnit);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeoZoneRestriction other = (GeoZoneRestriction) obj;
		// Double.compare keeps equals consistent with the boxed-double hash: NaN equals NaN, while
		// 0.0 and -0.0 differ. A zone of radius 5.0 "km" and one of 5.0 "mi" differ only through
		// radiusUnit.
		return Objects.equals(zoneName, other.zoneName) && Double.compare(latitude, other.latitude) == 0
				&& Double.compare(longitude, other.longitude) == 0 && Double.compare(radius, other.radius) == 0
				&& Objects.equals(radiusUnit, other.radiusUnit);
	}
}
