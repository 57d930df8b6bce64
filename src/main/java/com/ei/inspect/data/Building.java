/*
 * JPA entity for an inspected building: account, parcel and construction details, long free-text
 * notes, two addresses and two contacts owned through cascading one-to-one links, and its
 * inspections. The inspection list is the inverse side mapped by the inspection's building field.
 * The ordering helpers sort a copy by inspection date, so the mapped list itself is left in its
 * loaded order.
 */
package com.ei.inspect.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Building {

	@Id
	@GeneratedValue
	protected Integer id;
	
	protected String sanitationAccount;
	
	@Temporal(TemporalType.DATE)
	protected Date constructed;
	
	protected String buildingType;
	
	/**
	 * The free-text fields get 4000-character columns instead of the provider's default length.
	 */
	@Column(length = 4000)
	protected String backupHistory;
	
	@Column(length = 4000)
	protected String specialInstructions;
	
	@Column(length = 4000)
	protected String inspectorNotes;
	
	protected Boolean exteriorGradeTowardsBuilding;
	protected Boolean basement;
	protected String primaryParcelNumber;
	protected String secondaryParcelNumber;
	protected String sector;
	
	/**
	 * Each address and contact is created with the building, so its getters return non-null on a
	 * newly constructed instance, and CascadeType.ALL persists and removes it along with the
	 * building.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	protected Address buildingLocation = new Address();
	
	@OneToOne(cascade = CascadeType.ALL)
	protected Address ownerAddress = new Address();
	
	@OneToOne(cascade = CascadeType.ALL)
	protected Contact ownerContact = new Contact();
	
	@OneToOne(cascade = CascadeType.ALL)
	protected Contact residentContact = new Contact();
	
	/**
	 * This is the inverse side, so adding to this list alone stores nothing; the link is written
	 * from Inspection's building field.
	 */
	@OneToMany(mappedBy = "building")
	protected List<Inspection> inspections = new ArrayList<Inspection>();
	
	public List<Inspection> getOrderedInspections() {
		List<Inspection> ordered = new ArrayList<Inspection>(inspections);
		// Sorts oldest first; every inspection needs a non-null date, or the comparator throws
		// NullPointerException.
		ordered.sort(Comparator.comparing(Inspection::getInspectionDate));
		return ordered;
	}
	
	public Inspection getLastInspection() {
		List<Inspection> ordered = getOrderedInspections();
		// After the ascending sort, the last element is the newest, for example the one dated
		// latest out of three; with no inspections, the result is null.
		return ordered.isEmpty() ? null : ordered.get(ordered.size() - 1);
	}

	public Integer getId() {
		return id;
	}

	public String getSanitationAccount() {
		return sanitationAccount;
	}

	public Date getConstructed() {
		return constructed;
	}

	public String getBuildingType() {
		return buildingType;
	}

	public String getBackupHistory() {
		return backupHistory;
	}

	public String getSpecialInstructions() {
		return specialInstructions;
	}

	public String getInspectorNotes() {
		return inspectorNotes;
	}

	public Boolean getExteriorGradeTowardsBuilding() {
		return exteriorGradeTowardsBuilding;
	}

	public Boolean getBasement() {
		return basement;
	}

	public Address getBuildingLocation() {
		return buildingLocation;
	}

	public Address getOwnerAddress() {
		return ownerAddress;
	}

	public Contact getOwnerContact() {
		return ownerContact;
	}

	public Contact getResidentContact() {
		return residentContact;
	}

	public List<Inspection> getInspections() {
		return inspections;
	}
}
