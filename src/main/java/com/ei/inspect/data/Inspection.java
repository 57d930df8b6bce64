/*
 * JPA entity for one inspection of a building: when it happened, its outcome, the date by which a
 * violation must be fixed, the state of four drainage items, free-text comments, the inspector, a
 * diagram, two signatures and the names of its pictures. Rows are linked to their building only
 * through the many-to-one field, which setBuilding fills. The tests build instances with the
 * setters, persist them through an EntityManager, and read them back through the report pages.
 */
package com.ei.inspect.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Inspection {

	/**
	 * Filled in by the persistence provider on persist, so getId gives null for an inspection that
	 * has not been saved yet.
	 */
	@Id
	@GeneratedValue
	protected Integer id;
	
	/**
	 * A many-to-one side always owns the relation in JPA, so the building link stored in the
	 * database comes from this field alone.
	 */
	@ManyToOne
	protected Building building;
	
	protected Date inspectionDate;
	protected InspectionResult inspectionResult;
	/**
	 * The tests treat a failed inspection whose fix-by day has passed as past due; a later passing
	 * inspection takes it off that list.
	 */
	protected Date violationFixByDate;
	/**
	 * These four are also stored by ordinal; the reports print IMPROPER as "yes" and an unset
	 * value as "no".
	 */
	protected PlumbingStatus roofDrain;
	protected PlumbingStatus sump;
	protected PlumbingStatus footingDrain;
	protected PlumbingStatus seepageCollection;
	
	/**
	 * Widens the column past the JPA default of 255 characters so long comments fit.
	 */
	@Column(length = 4000)
	protected String comments;
	
	protected String inspector;
	protected String diagram;
	protected String residentSignature;
	protected String inspectorSignature;
	
	/**
	 * Kept in a separate collection table keyed by the inspection. The list starts empty, so add
	 * works at once on a new instance; the test stores a file name found under
	 * static_content/inspection-img in the app root.
	 */
	@ElementCollection
	protected List<String> pictures = new ArrayList<String>();

	public Integer getId() {
		return id;
	}

	public void setBuilding(Building building) {
		this.building = building;
	}

	public Date getInspectionDate() {
		return inspectionDate;
	}

	public void setInspectionDate(Date inspectionDate) {
		this.inspectionDate = inspectionDate;
	}

	public InspectionResult getInspectionResult() {
		return inspectionResult;
	}

	public void setInspectionResult(InspectionResult inspectionResult) {
		this.inspectionResult = inspectionResult;
	}

	public Date getViolationFixByDate() {
		return violationFixByDate;
	}

	public void setViolationFixByDate(Date violationFixByDate) {
		this.violationFixByDate = violationFixByDate;
	}

	public PlumbingStatus getRoofDrain() {
		return roofDrain;
	}

	public void setRoofDrain(PlumbingStatus roofDrain) {
		this.roofDrain = roofDrain;
	}

	public PlumbingStatus getSump() {
		return sump;
	}

	public void setSump(PlumbingStatus sump) {
		this.sump = sump;
	}

	public PlumbingStatus getFootingDrain() {
		return footingDrain;
	}

	public PlumbingStatus getSeepageCollection() {
		return seepageCollection;
	}

	public void setSeepageCollection(PlumbingStatus seepageCollection) {
		this.seepageCollection = seepageCollection;
	}

	public String getComments() {
		return comments;
	}

	public String getInspector() {
		return inspector;
	}

	public String getDiagram() {
		return diagram;
	}

	public String getResidentSignature() {
		return residentSignature;
	}

	public String getInspectorSignature() {
		return inspectorSignature;
	}

	/**
	 * Returns the entity's own list, so adding to it changes what is persisted, as the tests do
	 * before saving.
	 */
	public List<String> getPictures() {
		return pictures;
	}
}
