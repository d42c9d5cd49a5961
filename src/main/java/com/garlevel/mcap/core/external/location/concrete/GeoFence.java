/*
 * Persistent fence resource that holds a set of zone restrictions. Search, save and delete go
 * through HibernateUtil, and encryption and decryption are passed on to every zone.
 */
package com.garlevel.mcap.core.external.location.concrete;

import com.garlevel.mcap.core.external.basic.interfaces.Saveable;
import com.garlevel.mcap.core.external.resources.abstracted.Resource;
import com.garlevel.mcap.core.external.utils.HibernateUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class GeoFence extends Resource implements Saveable {

	
	private Set<GeoZoneRestriction> zones;
	
	
	public GeoFence() {}
	
	
	public void setZones(Set<GeoZoneRestriction> zones) {
		this.zones = zones;
	}
	
	public Set<GeoZoneRestriction> getZones() {
		return this.zones;
	}
	
	
	
	
	@Override
	public List<GeoFence> search() throws Exception {
		return HibernateUtil.search(this);
	}
	
	
	@Override
	public GeoFence searchByNaturalKeys() throws Exception {
		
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
		// A null zone set is skipped. Each zone encrypts itself in place, so the fence holds no
		// encrypted state of its own.
		if(this.getZones() != null) {
			for(GeoZoneRestriction zone : this.getZones())
				zone.encryptObject();
		}
		
		
		
	}

	@Override
	public void decryptObject() throws Exception {
		if(this.getZones() != null) {
			for(GeoZoneRestriction zone : this.getZones())
				zone.decryptObject();
		}
	}
	

	/**
	 * Equality and hash depend only on the zone set, so two fences with equal zones are equal.
	 * Changing the zones of a fence already held in a hash collection changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((zones == null) ? 0 : zones.hashCode());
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
		GeoFence other = (GeoFence) obj;
		if (zones == null) {
			if (other.zones != null)
				return false;
		} else if (!zones.equals(other.zones))
			return false;
		return true;
	}
	
	/**
	 * Creates the set on first use. A zone equal to one already present is ignored by the HashSet.
	 */
	public void addToZones(GeoZoneRestriction zone) {
		if(this.getZones() == null) {
			this.zones = new HashSet<GeoZoneRestriction>();
		}
		this.getZones().add(zone);
	}
}
