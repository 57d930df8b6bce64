/*
 * Web handlers that let administrators and staff search, create, view, edit and export building
 * records. Search and list requests query DataService and put the resulting list into the Location
 * for a template to render. Create and edit requests copy chosen request parameters, through
 * ParmManipulator, onto a Building or onto its location, owner or resident objects. Only creation
 * calls persist; the edit handlers change the object returned by find and then redirect or
 * re-render the building's edit page.
 */
package com.ei.inspect.handles;

import com.ei.inspect.confservices.InspectionReportService;
import com.ei.inspect.data.Building;
import com.ei.inspect.services.DataService;
import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.assumptions.oak.ParmManipulator;
import com.emergentideas.webhandle.assumptions.oak.RequestMessages;
import com.emergentideas.webhandle.output.NoResponse;
import com.emergentideas.webhandle.output.Show;
import com.emergentideas.webhandle.output.Template;
import com.emergentideas.webhandle.output.Wrap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.commons.lang.StringUtils;

/**
 * Each handler needs one of these two roles, and editBuilding narrows further which fields each
 * role may change.
 */
@RolesAllowed({"administrators", "staff"})
public class BuildingHandle {

	@Resource
	protected EntityManager entityManager;
	
	@Resource
	protected DataService dataService;
	
	@Resource
	protected InspectionReportService inspectionReportService;
	
	@Path("/building")
	@Template
	public Object getBuilding(Location location) {
		return "mgmt/building/building-main";
	}

	
	@Path("/building/search")
	@Template
	@Wrap("app_page")
	public Object getSearchResults(
			String acctNumber, 
			String lastName, 
			String houseNumber, 
			Location location,
			RequestMessages messages
			) {
		
		// found stays null when all three criteria are blank. Account number takes precedence over
		// last name, which takes precedence over house number, so a request with both acctNumber
		// and lastName searches by account only.
		List<Building> found = null;
		
		if(StringUtils.isNotBlank(acctNumber)) {
			found = dataService.getBuildingsBySanitationAccount(acctNumber);
		}
		else if (StringUtils.isNotBlank(lastName)) {
			found = dataService.getBuildingsByName(lastName);
		}
		else if (StringUtils.isNotBlank(houseNumber)) {
			found = dataService.getBuildingsByHouseNumber(houseNumber);
		}
		
		// Null means no search was made and the search form is shown. An empty list is a search
		// with no matches and still goes to the results template.
		if(found == null) {
			// we haven't searched
			return "mgmt/building/search-buildings";
		}
		
		location.put("buildings", found);
		
		return "mgmt/building/found";
	}
	
	@Path("/building/all")
	@Template
	public Object getAll(
			Location location,
			RequestMessages messages
			) {
		
		List<Building> found = dataService.getAllBuildings();
		location.put("buildings", found);
		
		return "mgmt/building/found";
	}
	
	@Path("/building/create")
	@Template
	@GET
	public Object getCreateBuildingForm(Location location) {
		return "mgmt/building/create";
	}
	
	@Path("/building/create")
	@Template
	@POST
	public Object createBuilding(
			ParmManipulator manip,
			Location location
			) {
		Building building = new Building();
		
		// Only the listed properties are copied from the request, so any other parameter, such as
		// id, is ignored for the building itself.
		manip.inject(building, "sanitationAccount", "constructed", "buildingType", "backupHistory", "specialInstructions",
				"inspectorNotes", "exteriorGradeTowardsBuilding", "basement", "primaryParcelNumber", "secondaryParcelNumber",
				"sector");
		
		// The nested location receives every parameter except "id", so its key is never taken from
		// the request.
		manip.injectExcept(building.getBuildingLocation(), "id");
		
		entityManager.persist(building);
		
		// The redirect target uses the id read after persist.
		return new Show("/building/" + building.getId());
	}
	
	@Path("/building/{id:\\d+}")
	@Template
	@GET
	@Wrap("app_page")
	public Object getEditBuildingForm(
			Integer id,
			Location location
			) {
		Building building = entityManager.find(Building.class, id);
		location.add(building);
		location.put("futureAppointments", dataService.findFutureReservationsForBuilding(id));
		return "mgmt/building/edit";
	}
	
	@Path("/building/{id:\\d+}/pdf")
	@GET
	public Object getPdf(
			Integer id,
			HttpServletResponse response
			) throws Exception {
		// Headers are added before anything is written to the output stream, because they cannot
		// change once the response is committed.
		response.addHeader("Content-Type", "application/pdf");
		response.addHeader("Content-Disposition", "attachment; filename=\"building.pdf\"");
		
		
		Building building = entityManager.find(Building.class, id);
		// The report service takes a list, so the single building is wrapped in one.
		List<Building> buildings = new ArrayList<Building>();
		buildings.add(building);
		inspectionReportService.generateReport(response.getOutputStream(), buildings, true);

		// The report has already been written straight to the response stream, so no template is
		// rendered.
		return new NoResponse();
	}
	
	@Path("/building/{id:\\d+}")
	@Template
	@POST
	@Wrap("app_page")
	public Object editBuilding(
			ParmManipulator manip,
			Integer id,
			Location location,
			RequestMessages messages,
			HttpServletRequest request,
			String exteriorGradeTowardsBuilding,
			String basement
			) {
		Building building = entityManager.find(Building.class, id);
		
		// Administrators are checked first, so a user holding both roles gets the wider
		// administrator field set. Staff may change only the instructions and notes.
		if(request.isUserInRole("administrators")) {
			manip.inject(building, "sanitationAccount", "constructed", "buildingType", "specialInstructions",
					"inspectorNotes");
			// A blank value leaves the stored value unchanged. For example, submitting basement as
			// "" keeps the current basement value rather than clearing it.
			if(StringUtils.isNotBlank(exteriorGradeTowardsBuilding)) {
				manip.inject(building, "exteriorGradeTowardsBuilding");
			}
			if(StringUtils.isNotBlank(basement)) {
				manip.inject(building, "basement");
			}
		}
		else if (request.isUserInRole("staff")) {
			manip.inject(building, "specialInstructions", "inspectorNotes");
		}
		
		
		// The success message is added before re-rendering. getEditBuildingForm is called directly
		// instead of redirecting, so it reloads the building and its future reservations into the
		// same Location.
		messages.getSuccessMessages().add("Building has been updated.");
		return getEditBuildingForm(id, location);
	}
	
	@Path("/building/{id:\\d+}/owner")
	@Template
	@GET
	@Wrap("app_page")
	public Object getEditBuildingOwnerForm(
			Integer id,
			Location location
			) {
		
		Building building = entityManager.find(Building.class, id);
		
		// These keys configure the shared edit-contact template. The owner form shows both the
		// contact and the address sections and posts back to the "owner" action.
		location.put("actionPostfix", "owner");
		location.put("buildingId", id);
		location.put("title", "Edit Owner");
		location.put("showContact", true);
		location.put("showAddress", true);
		
		location.add(building.getOwnerAddress());
		location.add(building.getOwnerContact());
		
		return "mgmt/building/edit-contact";
	}
	
	@Path("/building/{id:\\d+}/owner")
	@Template
	@POST
	public Object editBuildingOwner(
			ParmManipulator manip,
			Integer id,
			Location location
			) {
		
		Building building = entityManager.find(Building.class, id);
		
		// Both objects receive every parameter except "id", so a parameter name present on both
		// the address and the contact sets the same value on each.
		manip.injectExcept(building.getOwnerAddress(), "id");
		manip.injectExcept(building.getOwnerContact(), "id");
		
		return new Show("/building/" + id);
	}
	
	@Path("/building/{id:\\d+}/resident")
	@Template
	@GET
	@Wrap("app_page")
	public Object getEditBuildingResidentForm(
			Integer id,
			Location location
			) {
		
		Building building = entityManager.find(Building.class, id);
		
		location.put("title", "Edit Resident");
		location.put("actionPostfix", "resident");
		location.put("buildingId", id);
		
		location.put("showContact", true);
		// The resident form hides the address section, which matches the POST handler updating
		// only the resident contact.
		location.put("showAddress", false);
		
		location.add(building.getResidentContact());
		
		return "mgmt/building/edit-contact";
	}
	
	@Path("/building/{id:\\d+}/resident")
	@Template
	@POST
	public Object editBuildingResident(
			ParmManipulator manip,
			Integer id,
			Location location
			) {
		
		Building building = entityManager.find(Building.class, id);
		
		manip.injectExcept(building.getResidentContact(), "id");
		
		return new Show("/building/" + id);
	}
	
	@Path("/building/{id:\\d+}/building-location")
	@Template
	@GET
	@Wrap("app_page")
	public Object getEditBuildingLocationForm(
			Integer id,
			Location location
			) {
		
		Building building = entityManager.find(Building.class, id);
		
		location.put("actionPostfix", "building-location");
		location.put("buildingId", id);
		location.put("title", "Edit Building Location");
		location.put("showContact", false);
		location.put("showAddress", true);
		
		// The building is added alongside its location so the template can render the parcel and
		// sector fields next to the address.
		location.add(building);
		location.add(building.getBuildingLocation());
		
		return "mgmt/building/edit-contact-with-building-properties";
	}
	
	
	@Path("/building/{id:\\d+}/building-location")
	@Template
	@POST
	public Object editBuildingLocation(
			ParmManipulator manip,
			Integer id,
			Location location
			) {
		
		Building building = entityManager.find(Building.class, id);
		
		manip.injectExcept(building.getBuildingLocation(), "id");
		// Unlike the location, the building takes only these three fields here, matching what the
		// location form displays.
		manip.inject(building, "primaryParcelNumber", "secondaryParcelNumber", "sector");
		
		return new Show("/building/" + id);
	}
}
