/*
 * JPA entity for a reserved time slot: a start instant and the building it belongs to, owning the
 * many-to-one link that DataService filters by building id and start time.
 */
package com.ei.reservation.data;

import com.ei.inspect.data.Building;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class ReservedTime {

	@Id
	@GeneratedValue
	protected Integer id;
	
	protected Date periodStart;
	
	@ManyToOne
	protected Building building;

	public Date getPeriodStart() {
		return periodStart;
	}

	public void setPeriodStart(Date periodStart) {
		this.periodStart = periodStart;
	}

	public Building getBuilding() {
		return building;
	}

	public void setBuilding(Building building) {
		this.building = building;
	}
}
