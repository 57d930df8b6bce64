/*
 * Turns lists of buildings and their sump-pump inspections into two kinds of output: CSV exports
 * written with Commons CSV, and a printable PDF inspection report built with iText. Three of the
 * CSV exports ask the data service once for each building's future reservation and keep only
 * buildings that match a rule based on their inspections; the mailing-label export keeps every
 * building. The PDF path opens one letter-size document, writes one or more pages per building
 * from its ordered inspections, and closes the document at the end. Image files for diagrams,
 * pictures and signatures are read from a directory that init sets. The date formats in the fields
 * are shared by every method.
 */
package com.ei.inspect.confservices;

import com.ei.inspect.data.Address;
import com.ei.inspect.data.Building;
import com.ei.inspect.data.Inspection;
import com.ei.inspect.data.InspectionResult;
import com.ei.inspect.data.PlumbingStatus;
import com.ei.inspect.services.DataService;
import com.ei.reservation.data.ReservedTime;
import com.emergentideas.utils.DateUtils;
import com.emergentideas.utils.StringUtils;
import com.emergentideas.webhandle.Init;
import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.WebAppLocation;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Jpeg;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.codec.PngImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Marked as an injectable resource so the framework can create it, call init and fill dataService
 * before any report method runs.
 */
@Resource
public class InspectionReportService {
	
	/**
	 * Date with minute-level time and AM/PM, used for inspection and reservation times in both the
	 * CSV and PDF output.
	 */
	protected DateFormat simpleUsDate = DateUtils.newDateFormat("MM/dd/yyyy h:mm a");
	/**
	 * Date without a time, used only for the violation fix-by column of the past-due export.
	 */
	protected DateFormat simpleUsDateOnly = DateUtils.newDateFormat("MM/dd/yyyy");
	/**
	 * Four-digit year, used to print a building's construction date as a year only.
	 */
	protected DateFormat yearFormat = DateUtils.newDateFormat("yyyy");
	/**
	 * Base directory for diagram, picture and signature files; set by init and used as the parent
	 * of every image file name stored on an inspection.
	 */
	protected File imagesDirectory;
	
	/**
	 * Run by the framework at startup, so image lookups later resolve under the web app's root on
	 * disk, inside static_content/inspection-img.
	 */
	@Init
	public void init(Location location) {
		WebAppLocation wal = new WebAppLocation(location);
		File root = new File(wal.getAppRootLocationOnDisk());
		this.imagesDirectory = new File(root, "static_content/inspection-img");
	}
	
	/**
	 * Injected data service, used only to look up future reservations for the three filtered CSV
	 * exports.
	 */
	@Resource
	protected DataService dataService;

	
	/**
	 * Lists buildings that have no inspections at all, with any upcoming reservation time, the
	 * building street and the owner's name and mailing address. The caller owns the stream: it is
	 * flushed here but never closed.
	 */
	public void writeUnresponsive(OutputStream out, List<Building> buildings) throws Exception {
		// The writer uses the platform default charset, and only the flush at the end pushes its
		// buffered text into the caller's stream.
		OutputStreamWriter responseWriter = new OutputStreamWriter(out);
		
		try {
			// Map from building id to that building's next reservation; buildings with no entry
			// get an empty date column.
			Map<Integer, ReservedTime> futureReservations = dataService.findFutureReservationsForBuildings();
			
			// The header names the columns in the same order that each row list is filled below,
			// so adding or moving a column means changing both places.
			CSVFormat csvFileFormat = 
					CSVFormat.DEFAULT
					.withRecordSeparator("\n")
					.withHeader(
							"Sanitation Acct",
							"Future Inspection Date",
							"Building Street 1",
							"Building Street 2",
							"Owner Name",
							"Owner Street 1",
							"Owner Street 2",
							"Owner City",
							"Owner State",
							"Owner Zip",
							"Special instructions (not seen by resident)",
							"Resident notes (visible to resident)");
			CSVPrinter csvFilePrinter = new CSVPrinter(responseWriter, csvFileFormat);
			
			for(Building b : buildings) {
				// Any building with at least one inspection is left out; only never-inspected
				// buildings become rows.
				if(b.getInspections().size() > 0) {
					continue;
				}
				
				List<String> row = new ArrayList<String>();
				row.add(b.getSanitationAccount());
				
				String nextInspection = "";
				ReservedTime rt = futureReservations.get(b.getId());
				if(rt != null) {
					nextInspection = this.simpleUsDate.format(rt.getPeriodStart());
				}
				
				row.add(nextInspection);
				
				row.add(b.getBuildingLocation().getStreet1());
				row.add(b.getBuildingLocation().getStreet2());
				
				row.add(b.getOwnerContact().getNameAsSingleString());
				// Adds five columns here (street 1, street 2, city, state, zip), which match the
				// five Owner columns in the header.
				this.addAddressItems(row, b.getOwnerAddress());
				row.add(b.getInspectorNotes());
				row.add(b.getSpecialInstructions());
				
				csvFilePrinter.printRecord(row);
			}
			
		} catch (Exception e) {
			// The stack trace is printed and the exception rethrown, so the flush below is skipped
			// when a row fails.
			e.printStackTrace();
			throw e;
		}
		
		responseWriter.flush();
	}
	
	/**
	 * Lists buildings whose latest inspection did not pass and whose violation fix-by date has
	 * arrived or gone by. A building needs at least one inspection, a non-PASS last result and a
	 * fix-by date to be listed.
	 */
	public void writeViolationPastDue(OutputStream out, List<Building> buildings) throws Exception {
		OutputStreamWriter responseWriter = new OutputStreamWriter(out);
		
		try {
			// One timestamp taken before the loop, so every building is compared against the same
			// moment.
			long now = new Date().getTime();
			Map<Integer, ReservedTime> futureReservations = dataService.findFutureReservationsForBuildings();
			
			CSVFormat csvFileFormat = 
					CSVFormat.DEFAULT
					.withRecordSeparator("\n")
					.withHeader(
							"Sanitation Acct",
							"Future Inspection Date",
							"Last Inspection Date",
							"Violation Fix Date",
							"Building Street 1",
							"Building Street 2",
							"Owner Name",
							"Owner Street 1",
							"Owner Street 2",
							"Owner City",
							"Owner State",
							"Owner Zip",
							"Special instructions (not seen by resident)",
							"Resident notes (visible to resident)");
			CSVPrinter csvFilePrinter = new CSVPrinter(responseWriter, csvFileFormat);
			
			for(Building b : buildings) {
				// The size check has to come first so that getLastInspection is only called on
				// buildings that have inspections.
				if(b.getInspections().size() == 0) {
					continue;
				}
				Inspection insp = b.getLastInspection();
				if(insp.getInspectionResult() == InspectionResult.PASS) {
					continue;
				}
				
				if(insp.getViolationFixByDate() == null) {
					continue;
				}
				
				// Skips fix-by dates still in the future; a date equal to now or earlier is kept.
				// Example: a fix-by time one day before now gives now greater than it, so the row
				// is written; one day after now is skipped.
				if(now < insp.getViolationFixByDate().getTime()) {
					continue;
				}
				
				List<String> row = new ArrayList<String>();
				row.add(b.getSanitationAccount());
				
				String nextInspection = "";
				ReservedTime rt = futureReservations.get(b.getId());
				if(rt != null) {
					nextInspection = this.simpleUsDate.format(rt.getPeriodStart());
				}
				
				row.add(nextInspection);
				row.add(this.simpleUsDate.format(insp.getInspectionDate()));
				// Only the date part of the fix-by value is printed, while the inspection date
				// keeps its time of day.
				row.add(this.simpleUsDateOnly.format(insp.getViolationFixByDate()));
				
				row.add(b.getBuildingLocation().getStreet1());
				row.add(b.getBuildingLocation().getStreet2());
				
				row.add(b.getOwnerContact().getNameAsSingleString());
				this.addAddressItems(row, b.getOwnerAddress());
				row.add(b.getInspectorNotes());
				row.add(b.getSpecialInstructions());
				
				csvFilePrinter.printRecord(row);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		responseWriter.flush();
	}
	
	/**
	 * Lists buildings whose latest inspection result is FOLLOWUP, naming one plumbing item left
	 * undetermined and adding the inspection's comments and a per-inspection link built from its
	 * id.
	 */
	public void writeFollowUpRequired(OutputStream out, List<Building> buildings) throws Exception {
		OutputStreamWriter responseWriter = new OutputStreamWriter(out);
		
		try {
			Map<Integer, ReservedTime> futureReservations = dataService.findFutureReservationsForBuildings();
			
			CSVFormat csvFileFormat = 
					CSVFormat.DEFAULT
					.withRecordSeparator("\n")
					.withHeader(
							"Sanitation Acct",
							"Future Inspection Date",
							"Last Inspection Date",
							"Thing Undetermined",
							"Building Street 1",
							"Building Street 2",
							"Owner Name",
							"Owner Street 1",
							"Owner Street 2",
							"Owner City",
							"Owner State",
							"Owner Zip",
							"Inspection URL",
							"Inspection Notes",
							"Special instructions (not seen by resident)",
							"Resident notes (visible to resident)");
			CSVPrinter csvFilePrinter = new CSVPrinter(responseWriter, csvFileFormat);
			
			for(Building b : buildings) {
				if(b.getInspections().size() == 0) {
					continue;
				}
				Inspection insp = b.getLastInspection();
				// Any other result, including PASS, FAIL or a null result, leaves the building
				// out.
				if(insp.getInspectionResult() != InspectionResult.FOLLOWUP) {
					continue;
				}
				
				List<String> row = new ArrayList<String>();
				row.add(b.getSanitationAccount());
				
				String nextInspection = "";
				ReservedTime rt = futureReservations.get(b.getId());
				if(rt != null) {
					nextInspection = this.simpleUsDate.format(rt.getPeriodStart());
				}
				
				row.add(nextInspection);
				row.add(this.simpleUsDate.format(insp.getInspectionDate()));
				
				// Stays "no indication" when none of the four statuses below is UNDETERMINED.
				String thingUndetermined = "no indication";
				
				// Checks roof drain, sump, footing drain and seepage collection in that order, and
				// the first UNDETERMINED one is reported. Example: if both sump and footing drain
				// are UNDETERMINED, the column reads "sump".
				if(insp.getRoofDrain() == PlumbingStatus.UNDETERMINED) {
					thingUndetermined = "roof drain";
				} else if(insp.getSump() == PlumbingStatus.UNDETERMINED) {
					thingUndetermined = "sump";
				} else if(insp.getFootingDrain() == PlumbingStatus.UNDETERMINED) {
					thingUndetermined = "footing drain";
				} else if(insp.getSeepageCollection() == PlumbingStatus.UNDETERMINED) {
					thingUndetermined = "seepage collection";
				}
				
				row.add(thingUndetermined);
				
				row.add(b.getBuildingLocation().getStreet1());
				row.add(b.getBuildingLocation().getStreet2());
				
				row.add(b.getOwnerContact().getNameAsSingleString());
				this.addAddressItems(row, b.getOwnerAddress());
				// The link is the fixed prefix plus the inspection id, so inspection 42 gives a
				// URL ending in /inspection/42.
				row.add("http://sump-inspections.example/inspection/" + insp.getId());
				row.add(insp.getComments());
				row.add(b.getInspectorNotes());
				row.add(b.getSpecialInstructions());
				
				csvFilePrinter.printRecord(row);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		responseWriter.flush();
	}
	
	/**
	 * Writes owner mailing addresses for every building given, with no filtering and no
	 * reservation lookup, so it needs no call to the data service.
	 */
	public void writeMailingLabels(OutputStream out, List<Building> buildings) throws Exception {
		OutputStreamWriter responseWriter = new OutputStreamWriter(out);
		
		try {
			
			CSVFormat csvFileFormat = 
					CSVFormat.DEFAULT
					.withRecordSeparator("\n")
					.withHeader(
							"Sanitation Acct",
							"Building Street 1",
							"Building Street 2",
							"Owner Name",
							"Owner Street 1",
							"Owner Street 2",
							"Owner City",
							"Owner State",
							"Owner Zip");
			CSVPrinter csvFilePrinter = new CSVPrinter(responseWriter, csvFileFormat);
			
			for(Building b : buildings) {
				List<String> row = new ArrayList<String>();
				row.add(b.getSanitationAccount());
				
				row.add(b.getBuildingLocation().getStreet1());
				row.add(b.getBuildingLocation().getStreet2());
				
				row.add(b.getOwnerContact().getNameAsSingleString());
				this.addAddressItems(row, b.getOwnerAddress());
				
				csvFilePrinter.printRecord(row);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		responseWriter.flush();
	}
	
	/**
	 * Appends exactly five columns in the fixed order street 1, street 2, city, state, zip; every
	 * CSV header above depends on that order.
	 */
	public void addAddressItems(List<String> row, Address address) {
		row.add(address.getStreet1());
		row.add(address.getStreet2());
		row.add(address.getCity());
		row.add(address.getState());
		row.add(address.getZip());
	}
	
	/**
	 * Writes a letter-size PDF to os with each building's report and returns one list per
	 * building, in input order, holding the owner name and the five owner address parts. Buildings
	 * with no inspections still get an entry in the returned list but add nothing to the PDF.
	 */
	public List<List<String>> generateReport(OutputStream os, List<Building> buildings, boolean showPictures) throws Exception {
		List<List<String>> lResult = new ArrayList<List<String>>();
		
		// Step 1: Create a Document.
	     Document doc = new Document(PageSize.LETTER);
		// Step 2: Create a writer that listens to the document
	     PdfWriter.getInstance(doc, os);
	     
		// Step 3: Open the document
	     doc.open();
	     
	    // The document stays open across all buildings; each call to the per-building overload
	    // adds pages to the same document before the single close below.
	    for(Building b : buildings) {
	    	
		    // The list is attached to the result before it is filled, so the result keeps the same
		    // order as the input buildings.
		    List<String> lBuilding = new ArrayList<String>();
		    lResult.add(lBuilding);
		    Address addr = b.getOwnerAddress();
		    lBuilding.add(b.getOwnerContact().getNameAsSingleString());
		    lBuilding.add(addr.getStreet1());
		    lBuilding.add(addr.getStreet2());
		    lBuilding.add(addr.getCity());
		    lBuilding.add(addr.getState());
		    lBuilding.add(addr.getZip());
			
			generateReport(doc, b, showPictures);
		}

	    
		// Step 4: Close the document
	     doc.close();
	     
	    return lResult;
	}
	
	/**
	 * Treats a null Boolean as false.
	 */
	protected boolean trueBool(Boolean b) {
		return trueBool(b, false);
	}
	
	/**
	 * Unboxes b, falling back to def when b is null, so callers never have to unbox a null
	 * themselves.
	 */
	protected boolean trueBool(Boolean b, boolean def) {
		if(b == null) {
			return def;
		}
		
		return b.booleanValue();
	}
	
	/**
	 * Maps an inspection result to the lower-case wording used in the PDF. A null result is
	 * treated as UNINSPECTED, and any value with no case here leaves the empty string.
	 */
	protected String getPassFailString(InspectionResult result) {
		String sPassFail = "";
		
		if(result == null) {
			result = InspectionResult.UNINSPECTED;
		}
		
		switch(result) {
		case PASS:
			sPassFail = "pass";
			break;
		case FAIL:
			sPassFail = "fail";
			break;
		case FOLLOWUP:
			sPassFail = "city follow up";
			break;
		case UNINSPECTED:
			sPassFail = "uninspected";
		}
		
		return sPassFail;
	}
	
	/**
	 * Three-way text for optional yes/no fields: null becomes "unknown" instead of failing when
	 * unboxed.
	 */
	protected String getYesNoForBoolean(Boolean b) {
		if(b == null) {
			return "unknown";
		}
		
		return b ? "yes" : "no";
	}
	
	/**
	 * Treats a missing plumbing status as DNE, so the roof-drain switch below gets a value and
	 * prints "no".
	 */
	protected PlumbingStatus getCleanStatus(PlumbingStatus status) {
		if(status == null) {
			return PlumbingStatus.DNE;
		}
		return status;
	}
	
	/**
	 * Writes one building's report onto an already open document. The first ordered inspection
	 * fills the initial-inspection section, the diagram, the pictures and the signatures, later
	 * inspections fill the subsequent-inspection items, and the last one picks the footer. Returns
	 * without writing anything when the building has no inspections.
	 */
	public void generateReport(Document doc, Building building, boolean showPictures) throws Exception {
		
		List<Inspection> reports = building.getOrderedInspections();
		
		// Returning here also skips the newPage at the end, so a building with no inspections adds
		// no blank page.
		if(reports.size() == 0) return;
		
		// The first inspection in the ordered list is treated as the initial inspection throughout
		// the report.
		Inspection one = reports.get(0);
		
		Font f = FontFactory.getFont("Helvetica", 10f);

		Paragraph pTitle = new Paragraph("City of Lakeview, IA Sump Pump Inspection Report", FontFactory.getFont("Helvetica-Bold", 10f, Font.NORMAL));
	    pTitle.setAlignment("center");
	    
		doc.add(pTitle);
		
		// Two-column header table with no border: the inspector cell spans both columns, followed
		// by the account number and the initial inspection date side by side.
		Table tablePageData = new Table(2, 2);
		tablePageData.setBorder(Rectangle.NO_BORDER);
		Cell c1 = new Cell();
		c1.setBorder(Rectangle.NO_BORDER);
		// The borderless default cell applies to the cells added from a Phrase below; cells built
		// by hand keep their own settings.
		tablePageData.setDefaultCell(c1);
		
		if(one.getInspector() != null) {
			c1 = new Cell(new Phrase("Inspector: " + one.getInspector(), f));
		} else {
			c1 = new Cell(new Phrase("Inspector: unknown", f));
		}
		
		c1.setColspan(2);
		tablePageData.addCell(c1);
		
		tablePageData.addCell(new Phrase("Account #:  " + building.getSanitationAccount(), f));
		tablePageData.addCell(new Phrase("Initial Inspection Date:  " + this.simpleUsDate.format(one.getInspectionDate()), f));
		
		doc.add(tablePageData);
		doc.add(new Paragraph(" ", f));
		// Top-level list of report sections: Initial Inspection, then Subsequent Inspection, then
		// Diagram and, when asked for, Pictures.
		com.lowagie.text.List list = new com.lowagie.text.List(false, true, 20f);
		list.add(new ListItem("Initial Inspection", f));
		
		// Numbered sublist of initial-inspection questions, with each sub-answer placed in its own
		// nested list.
		com.lowagie.text.List listA = new com.lowagie.text.List(true, 20f);
		list.add(listA);
		
		listA.add(new ListItem("Owner and Address:", f));
		
		com.lowagie.text.List listA1 = new com.lowagie.text.List(false, true, 20f);
		listA.add(listA1);

		listA1.add(new ListItem("    Owner Name(s): " + building.getOwnerContact().getNameAsSingleString(), f));
		
		Address buildingAddress = building.getBuildingLocation();
		
		// Street 2 is left out of this one-line address, and the owner address below is built the
		// same way so the two strings can be compared.
		String sBuildingAddress = buildingAddress.getStreet1() + ", " + buildingAddress.getCity() + ", " + buildingAddress.getState() + " " + buildingAddress.getZip();
		
		listA1.add(new ListItem("    Address: " + sBuildingAddress , f));
		
		String sResidentName = building.getResidentContact().getNameAsSingleString();
		
		// The occupant line is left blank when the resident's name matches the owner's name
		// exactly.
		if(building.getOwnerContact().getNameAsSingleString().equals(sResidentName)) {
			listA1.add(new ListItem("    Occupants Name (If different): " , f));
		} else {
			listA1.add(new ListItem("    Occupants Name (If different): " + sResidentName , f));
		}
		
		String sOwnerAddress = building.getOwnerAddress().getStreet1() + ", " + building.getOwnerAddress().getCity() + ", " + building.getOwnerAddress().getState() + " " + building.getOwnerAddress().getZip();
		
		// The owner address is left blank when it matches the building address. Example: both "12
		// Elm St, Springfield, IA 50000" leaves it blank, while a different zip prints the owner
		// address in full.
		if(sOwnerAddress.equals(sBuildingAddress)) {
			listA1.add(new ListItem("    Owner Address(s) (If different): " , f));
		} else {
			listA1.add(new ListItem("    Owner Address(s) (If different): " + sOwnerAddress , f));
		}
		
		ListItem liTemp = new ListItem();
		liTemp.setFont(f);
		if(building.getConstructed() != null) {
			liTemp.add(new Paragraph("Date of construction: " + this.yearFormat.format(building.getConstructed()), f));
		} else {
			liTemp.add(new Paragraph("Date of construction: unknown" , f));
		}
		liTemp.add(new Paragraph("Building type: " + building.getBuildingType(), f));
		listA.add(liTemp);
		
		// Tags are stripped from the free-text history before it is placed in the PDF; a null
		// history prints as empty.
		listA.add(new ListItem("History of backups or flooding? Note date, source, and actions taken: " + this.removeTags(building.getBackupHistory()), f));
		
		listA.add(new ListItem("Does building have: ", f));

		com.lowagie.text.List listA5 = new com.lowagie.text.List(false, true, 20f);
		
		listA5.add(new ListItem("    Exterior grading sloping towards the building: " + this.getYesNoForBoolean(building.getExteriorGradeTowardsBuilding()), f));
		// PROPER and IMPROPER both mean a drain is present. Statuses other than the four cases
		// here add no roof-drain line.
		switch(this.getCleanStatus(one.getRoofDrain())) {
		case PROPER:
		case IMPROPER:
			listA5.add(new ListItem("    Roof drains that go into the ground: yes" , f));
			break;
		case DNE:
			listA5.add(new ListItem("    Roof drains that go into the ground: no" , f));
			break;
		case UNDETERMINED:
			listA5.add(new ListItem("    Roof drains that go into the ground: not determined" , f));
			break;
		}
		
		String basement;
		
		if(building.getBasement() == null) {
			basement = "not determined";
		} else if(building.getBasement()) {
			basement = "yes";
		} else {
			basement = "no";
		}
		
		listA5.add(new ListItem("    Basement: " + basement , f));

		// Null is grouped with UNDETERMINED here, while statuses not named in these branches add
		// no seepage line.
		if(one.getSeepageCollection() == null || one.getSeepageCollection() == PlumbingStatus.UNDETERMINED) {
			listA5.add(new ListItem("    Seepage collection (beaver) system: not determined" , f));
		} else if(one.getSeepageCollection() == PlumbingStatus.PROPER || one.getSeepageCollection() == PlumbingStatus.IMPROPER) {
			listA5.add(new ListItem("    Seepage collection (beaver) system: yes" , f));
		} else if(one.getSeepageCollection() == PlumbingStatus.DNE) {
			listA5.add(new ListItem("    Seepage collection (beaver) system: no" , f));
		}
		
		// Only UNDETERMINED and DNE get their own wording; every other status counts as a sump pit
		// being present.
		if(one.getSump() == PlumbingStatus.UNDETERMINED) {
			listA5.add(new ListItem("    Sump pit: not determined" , f));
		} else if(one.getSump() == PlumbingStatus.DNE) {
			listA5.add(new ListItem("    Sump pit: no" , f));
		} else {
			listA5.add(new ListItem("    Sump pit: yes" , f));
		}
		listA.add(listA5);
		
		listA.add(new ListItem("If building has a roof drain that goes into the ground, which of the following apply?", f));
		com.lowagie.text.List listA6 = new com.lowagie.text.List(false, true, 20f);
		
		// Each checklist option is always printed; the selected one starts with " *  " and the
		// rest start with four spaces, so the text lines up.
		if(one.getRoofDrain() == PlumbingStatus.PROPER) {
			listA6.add(new ListItem(" *  It is properly constructed to discharge to open air or storm system.", f));
		} else {
			listA6.add(new ListItem("    It is properly constructed to discharge to open air or storm system.", f));
		}
		
		if(one.getRoofDrain() == PlumbingStatus.IMPROPER) {
			listA6.add(new ListItem(" *  It is improperly constructed to discharge into the sanitary sewer system.", f));
		} else {
			listA6.add(new ListItem("    It is improperly constructed to discharge into the sanitary sewer system.", f));
		}
		
		if(one.getRoofDrain() == PlumbingStatus.UNDETERMINED) {
			listA6.add(new ListItem(" *  Discharge location not determined. ", f));
		} else {
			listA6.add(new ListItem("    Discharge location not determined. ", f));
		}
		listA.add(listA6);
		
		listA.add(new ListItem("If there is a seepage collection (beaver) system, which of the following apply?", f));
		com.lowagie.text.List listA7 = new com.lowagie.text.List(false, true, 20f);

		if(one.getSeepageCollection() == PlumbingStatus.PROPER) {
			listA7.add(new ListItem(" *  It is properly constructed to discharge into a sump pit.", f));
		} else {
			listA7.add(new ListItem("    It is properly constructed to discharge into a sump pit.", f));
		}
		
		if(one.getSeepageCollection() == PlumbingStatus.IMPROPER) {
			listA7.add(new ListItem(" *  It is improperly constructed to discharge into the sanitary sewer system.", f));
		} else {
			listA7.add(new ListItem("    It is improperly constructed to discharge into the sanitary sewer system.", f));
		}
		
		if(one.getSeepageCollection() == PlumbingStatus.UNDETERMINED) {
			listA7.add(new ListItem(" *  Discharge location not determined. ", f));
		} else {
			listA7.add(new ListItem("    Discharge location not determined. ", f));
		}
		listA.add(listA7);

		listA.add(new ListItem("If there is a footing drain, which of the following apply?", f));
		com.lowagie.text.List listA7P = new com.lowagie.text.List(false, true, 20f);

		if(one.getFootingDrain() == PlumbingStatus.PROPER) {
			listA7P.add(new ListItem(" *  It is properly constructed to discharge to open air or storm system.", f));
		} else {
			listA7P.add(new ListItem("    It is properly constructed to discharge to open air or storm system.", f));
		}
		
		if(one.getFootingDrain() == PlumbingStatus.IMPROPER) {
			listA7P.add(new ListItem(" *  It is improperly constructed to discharge into the sanitary sewer system.", f));
		} else {
			listA7P.add(new ListItem("    It is improperly constructed to discharge into the sanitary sewer system.", f));
		}
		
		if(one.getFootingDrain() == PlumbingStatus.UNDETERMINED) {
			listA7P.add(new ListItem(" *  Discharge location not determined. ", f));
		} else {
			listA7P.add(new ListItem("    Discharge location not determined. ", f));
		}
		listA.add(listA7P);
		
		listA.add(new ListItem("If there is a sump pit, which of the following apply?", f));
		com.lowagie.text.List listA8 = new com.lowagie.text.List(false, true, 20f);

		if(one.getSump() == PlumbingStatus.PROPER) {
			listA8.add(new ListItem(" *  Pump is properly plumbed to discharge outside the basement through rigid piping.", f));
		} else {
			listA8.add(new ListItem("    Pump is properly plumbed to discharge outside the basement through rigid piping.", f));
		}
		
		if(one.getSump() == PlumbingStatus.IMPROPER) {
			listA8.add(new ListItem(" *  Pump is improperly plumbed to discharge into the sanitary sewer system.", f));
		} else {
			listA8.add(new ListItem("    Pump is improperly plumbed to discharge into the sanitary sewer system.", f));
		}
		
		// FLEXHOSE and NO_PUMP get their own options only in the sump list, alongside the PROPER,
		// IMPROPER and UNDETERMINED choices shared with the drain lists.
		if(one.getSump() == PlumbingStatus.FLEXHOSE) {
			listA8.add(new ListItem(" *  Pump has the capability of discharging into the sanitary sewer system (ex. flex hose).", f));
		} else {
			listA8.add(new ListItem("    Pump has the capability of discharging into the sanitary sewer system (ex. flex hose).", f));
		}
		
		if(one.getSump() == PlumbingStatus.NO_PUMP) {
			listA8.add(new ListItem(" *  There is a pit with no pump.  Plumbing is checked as (a) (b) or (c) if present. ", f));
		} else {
			listA8.add(new ListItem("    There is a pit with no pump.  Plumbing is checked as (a) (b) or (c) if present. ", f));				
		}
		
		if(one.getSump() == PlumbingStatus.UNDETERMINED) {
			listA8.add(new ListItem(" *  Discharge location not determined.", f));
		} else {
			listA8.add(new ListItem("    Discharge location not determined.", f));
		}
		listA.add(listA8);
		
		listA.add(new ListItem("Other comments (exterior drains, uncapped cleanouts, inactive sump pit, etc): " + this.removeTags(one.getComments()), f));
		
		// Reports whether any picture file names are stored on the initial inspection, whether or
		// not pictures are printed.
		String sPhotosTaken = "no";
		if(one.getPictures().size() > 0) {
			sPhotosTaken = "yes";
		}
		
		listA.add(new ListItem("Photos taken of Interior Sumps and Collection System, and Building Exterior: " + sPhotosTaken, f));
		
		// The fix-by date is printed with its time of day here, unlike the date-only form used in
		// the CSV export.
		if(one.getViolationFixByDate() != null) {
			listA.add(new ListItem("If 5b, 6b, 8b, 8c, or 8d was checked, a Violation Notice was given to the Occupant or Owner directing them to correct the violation by (date): " + this.simpleUsDate.format(one.getViolationFixByDate()),  f));
		} else {
			listA.add(new ListItem("If 5b, 6b, 8b, 8c, or 8d was checked, a Violation Notice was given to the Occupant or Owner directing them to correct the violation by (date): ",  f));
		}
		
		String sPassFail = this.getPassFailString(one.getInspectionResult());
		
		listA.add(new ListItem("Pass/Fail: " + sPassFail , f));
		
		// With only the initial inspection, a blank subsequent-inspection section is written so it
		// can be filled in by hand. The list is then added and replaced by a fresh one starting at
		// its third marker, so the Diagram item comes after the two earlier sections.
		if(reports.size() == 1) {
			list.add(new ListItem("Subsequent Inspection", f));
			
			com.lowagie.text.List listB = new com.lowagie.text.List(true, 20f);
			list.add(listB);
			
			listB.add(new ListItem("Date of Subsequent Inspection: " , f));
			
			listB.add(new ListItem("Inspection Conducted By: " , f));
			
			listB.add(new ListItem("Does the building now comply with the applicable Ordinance for the City of Lakeview? " , f));
			
			doc.add(list);
			
			list = new com.lowagie.text.List(false, true, 20f);
			list.setFirst(3);
		} else {
			// Starts at index 1 because index 0 is the initial inspection; each later inspection
			// gets its own subsequent section in order.
			for(int i = 1; i < reports.size(); i++) {
				Inspection irReinspect = reports.get(i);
				
				list.add(new ListItem("Subsequent Inspection", f));
				
				com.lowagie.text.List listB = new com.lowagie.text.List(true, 20f);
				list.add(listB);
				
				listB.add(new ListItem("Date of Subsequent Inspection: " + this.simpleUsDate.format(irReinspect.getInspectionDate()), f));
				
				String inspectorName = "no inspector recorded";
				if(irReinspect.getInspector() != null) {
					inspectorName = irReinspect.getInspector();
				}
				listB.add(new ListItem("Inspection Conducted By: " + inspectorName, f));
				
				sPassFail = this.getPassFailString(irReinspect.getInspectionResult());
				
				listB.add(new ListItem("Does the building now comply with the applicable Ordinance for the City of Lakeview: " + sPassFail , f));
			}
			
			// With exactly one re-inspection the list is written, a new page begins and the
			// diagram goes on a fresh list that continues from the third marker. With two or more
			// re-inspections the diagram stays in the same list. Example: three inspections give
			// Initial, Subsequent, Subsequent, Diagram in one list.
			if(reports.size() == 2) {
				// only new page if there's just one thing to add
				doc.add(list);
				
				doc.newPage();
				
				list = new com.lowagie.text.List(false, true, 20f);
				list.setFirst(3);
			}
		}
		
		// The Diagram label is always added, even when the image is missing or fails to load.
		liTemp = new ListItem("Diagram:", f);
		try {
			
			// The diagram file name stored on the inspection is resolved under imagesDirectory; a
			// file that does not exist is skipped without any error.
			File diagram = new File(this.imagesDirectory, one.getDiagram());
			
			if(diagram.exists()) {
				Image png = PngImage.getImage(new FileInputStream(diagram));
				// Scales the image to fit inside a 400 by 400 point box.
				png.scaleToFit(400f, 400f);
				liTemp.add(png);
			}
		} catch (Exception e) { e.printStackTrace(); }
		list.add(liTemp);
		
		
		
		if(showPictures) {
			liTemp = new ListItem();
			liTemp.add(new Paragraph("Pictures:", f));
			liTemp.add(new Paragraph(" "));
			// Each picture is read as JPEG bytes; missing files and empty reads are skipped, and a
			// read that throws ends this report with the exception.
			for(String fPicture : one.getPictures()) {
				File pic = new File(this.imagesDirectory, fPicture);
				if(pic.exists()) {
					byte[] b = StringUtils.readStreamBytes(new FileInputStream(pic));
					if(b != null && b.length > 0) {
						Jpeg jp = new Jpeg(b);
						jp.scaleToFit(400f, 400f);
						liTemp.add(jp);
					}
				}
			}
			list.add(liTemp);
		}
		
		// Writes whatever list is current: the only list when there are two or more
		// re-inspections, or the fresh list holding the diagram in the other cases.
		doc.add(list);
			
		//
		// Signatures
		//

		Table tSigs = new Table(2, 3);
		// Signature table: a label row, then the resident and inspector signature images, then the
		// inspection date.
		tSigs.setBorder(Rectangle.NO_BORDER);
		tSigs.setDefaultCell(c1);
		
		tSigs.addCell(new Cell(new Phrase("Occupant/Owner", f))); 
		tSigs.addCell(new Cell(new Phrase("City Representative", f)));
		
		try {
			File sig = new File(this.imagesDirectory, one.getResidentSignature());
			Image png = PngImage.getImage(new FileInputStream(sig));
			png.scaleToFit(300f, 100f);
			// If a signature cannot be loaded, an empty cell is added in its place so the second
			// signature and the date still land in the right cells.
			tSigs.addCell(new Cell(png));
		} catch (Exception e) { e.printStackTrace(); tSigs.addCell(new Cell()); }
		
		try {
			File sig = new File(this.imagesDirectory, one.getInspectorSignature());
			Image png = PngImage.getImage(new FileInputStream(sig));
			png.scaleToFit(300f, 100f);
			tSigs.addCell(new Cell(png));
		} catch (Exception e) { e.printStackTrace(); tSigs.addCell(new Cell()); }
		
		tSigs.addCell(new Cell(new Phrase("Date: " + this.simpleUsDate.format(one.getInspectionDate()), f)));
		
		doc.add(tSigs);
		
		Font fFooter = FontFactory.getFont("Helvetica", 16f, Font.BOLD);
		Paragraph pFooter = null;
		// The footer message comes from the most recent inspection, which can differ from the
		// initial result shown above.
		Inspection irLast = reports.get(reports.size() - 1);
		if(irLast.getInspectionResult() == InspectionResult.PASS) {
			pFooter = new Paragraph("Your property was in compliance.  No further action is needed.", fFooter);
		} else if(irLast.getInspectionResult() == InspectionResult.FAIL) {
			pFooter = new Paragraph("Please correct the noted deficiencies and schedule a re-inspection.", fFooter);
		} else if(irLast.getInspectionResult() == InspectionResult.FOLLOWUP) {
			pFooter = new Paragraph("The City will conduct follow-up testing. No further action on your part is needed at this time.", fFooter);
		}
		
		// Results with no message here, such as UNINSPECTED or a null result, get no footer
		// paragraph.
		if(pFooter != null) {
			pFooter.setSpacingBefore(30f);
			pFooter.setAlignment("center");
			
			doc.add(pFooter);
		}
		
		// Starts a new page so the next building's report begins on a page of its own.
		doc.newPage();
	}
	
	/**
	 * Reduces stored text to plain text by removing all HTML tags with an empty allow-list; null
	 * becomes the empty string so it can be joined into labels without printing "null".
	 */
	protected String removeTags(String value) {
		if(value == null) {
			return "";
		}
		
		return Jsoup.clean(value, "", Whitelist.none());
	}
	
}
