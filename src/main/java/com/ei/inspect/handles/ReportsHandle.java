/*
 * Serves five admin-only downloads under /report, each a PDF or CSV built from every building that
 * DataService returns. Each handler sets the content type and attachment filename, has
 * InspectionReportService write the report straight into the servlet output stream, flushes it,
 * and returns NoResponse because the body is already written. Handlers share only the two injected
 * services and keep no per-request state.
 */
package com.ei.inspect.handles;

import com.ei.inspect.confservices.InspectionReportService;
import com.ei.inspect.services.DataService;
import com.emergentideas.webhandle.output.NoResponse;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;

/**
 * The role check covers every handler in the class, so each report path requires the
 * administrators role.
 */
@RolesAllowed({"administrators"})
@Path("/report")
public class ReportsHandle {

	// Injected by the container; when the class is constructed directly, both fields stay null.
	@Resource
	protected InspectionReportService inspectionReportService;
	
	@Resource
	protected DataService dataService;
	
	
	@Path("/all-pdfs")
	public Object getAllBuildingsPDF(HttpServletResponse response) throws Exception {
		// Headers come first because the response can commit once the body starts streaming, and
		// headers set after that do not reach the client.
		response.addHeader("Content-Type", "application/pdf");
		response.addHeader("Content-Disposition", "attachment; filename=\"all-buildings.pdf\"");

		
		inspectionReportService.generateReport(response.getOutputStream(), dataService.getAllBuildings(), false);
		// Pushes any buffered report bytes to the client before the handler returns.
		response.getOutputStream().flush();

		return new NoResponse();
	}
	
	@Path("/all-mailing-labels")
	public Object getAllBuildingsMailingLabels(HttpServletResponse response) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"mailing-labels.csv\"");

		
		inspectionReportService.writeMailingLabels(response.getOutputStream(), dataService.getAllBuildings());
		response.getOutputStream().flush();

		return new NoResponse();
	}
	
	@Path("/unresponsive-buildings")
	public Object getUnresponsiveBuildings(HttpServletResponse response) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"unresponsive-buildings.csv\"");

		
		// The handler passes every building and does no selection of its own.
		inspectionReportService.writeUnresponsive(response.getOutputStream(), dataService.getAllBuildings());
		response.getOutputStream().flush();

		return new NoResponse();
	}
	
	@Path("/violations-past-due")
	public Object getViolationsPastDueBuildings(HttpServletResponse response) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"violations-past-due.csv\"");

		
		inspectionReportService.writeViolationPastDue(response.getOutputStream(), dataService.getAllBuildings());
		response.getOutputStream().flush();

		return new NoResponse();
	}
	
	@Path("/follow-up-required")
	public Object getFollowUpRequiredBuildings(HttpServletResponse response) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"follow-up-required.csv\"");

		
		inspectionReportService.writeFollowUpRequired(response.getOutputStream(), dataService.getAllBuildings());
		response.getOutputStream().flush();

		return new NoResponse();
	}
	
	
}
