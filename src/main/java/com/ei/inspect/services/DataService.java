/*
 * Read-only JPQL lookups over buildings and reservations through an injected EntityManager.
 * Building searches match by sanitation account, by owner or resident surname, or by house-number
 * prefix of the first street line. Reservation queries keep only start times after the moment of
 * the call, ordered earliest first.
 */
package com.ei.inspect.services;

import com.ei.inspect.data.Building;
import com.ei.reservation.data.ReservedTime;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.persistence.EntityManager;

public class DataService {

	@Resource
	protected EntityManager entityManager;
	
	public List<Building> getBuildingsBySanitationAccount(String acctNumber) {
		return entityManager.createQuery("select b from Building b where b.sanitationAccount = :acct", Building.class)
				.setParameter("acct", acctNumber).getResultList();
	}
	
	public List<Building> getBuildingsByName(String lastName) {
		// Lower-cases both sides, so surname matching ignores case; a null lastName throws before
		// the query runs.
		return entityManager.createQuery("select b from Building b where lower(b.ownerContact.lastName) = :name "
				+ "or lower(b.residentContact.lastName) = :name", Building.class)
				.setParameter("name", lastName.toLowerCase()).getResultList();
	}
	
	public List<Building> getBuildingsByHouseNumber(String houseNumber) {
		// The trailing space makes "12" match "12 Main St" but not "123 Main St"; any % or _ in
		// the input acts as a wildcard.
		return entityManager.createQuery("select b from Building b where b.buildingLocation.street1 like :prefix", Building.class)
				.setParameter("prefix", houseNumber + " %").getResultList();
	}
	
	public List<Building> getAllBuildings() {
		return entityManager.createQuery("select b from Building b order by b.id", Building.class).getResultList();
	}
	
	public Map<Integer, ReservedTime> findFutureReservationsForBuildings() {
		Map<Integer, ReservedTime> earliest = new HashMap<Integer, ReservedTime>();
		// Results are sorted by start ascending, so putIfAbsent keeps only each building's
		// earliest future reservation, keyed by building id.
		for(ReservedTime rt : entityManager.createQuery("select r from ReservedTime r where r.periodStart > :now "
				+ "order by r.periodStart", ReservedTime.class).setParameter("now", new Date()).getResultList()) {
			earliest.putIfAbsent(rt.getBuilding().getId(), rt);
		}
		return earliest;
	}
	
	public List<ReservedTime> findFutureReservationsForBuilding(Integer buildingId) {
		return entityManager.createQuery("select r from ReservedTime r where r.building.id = :id and r.periodStart > :now "
				+ "order by r.periodStart", ReservedTime.class)
				.setParameter("id", buildingId).setParameter("now", new Date()).getResultList();
	}
}
