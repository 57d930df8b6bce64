/*
 * Drives the building and report pages end to end over HTTP, against one Jetty server and one
 * in-memory H2 database shared by the whole class. start() makes a temporary app root holding one
 * picture, sets the system properties the server and persistence read, and boots the host; the
 * tests then post forms as admin or staff, seed rows the pages cannot make (inspections, reserved
 * times, raw SQL) through their own EntityManager, and check the HTML, CSV or PDF text that comes
 * back. The request helpers build on one another: send opens the connection, bytes asserts 200 and
 * reads it, body decodes UTF-8, and get issues a GET. Because nothing is cleaned up between tests,
 * each test uses its own account numbers so that its rows and assertions do not collide with the
 * others'.
 */
package com.ei.inspect.handles;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ei.inspect.confservices.InspectionReportService;
import com.ei.inspect.data.Building;
import com.ei.inspect.data.Inspection;
import com.ei.inspect.data.InspectionResult;
import com.ei.inspect.data.PlumbingStatus;
import com.ei.reservation.data.ReservedTime;
import com.emergentideas.webhandle.Host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** Each job of the app through HTTP, signed in as admin (administrators) or staff, then the rules they rest on. */
public class JobsTest {

	/**
	 * Read back from the connector after the server starts on port 0, so it is whatever free port
	 * the OS chose.
	 */
	static int port;
	/**
	 * A second factory on the same named in-memory database, so rows persisted here are seen by
	 * the server's requests.
	 */
	static EntityManagerFactory entityManagerFactory;
	
	@BeforeClass
	public static void start() throws Exception {
		// A fresh temporary directory, so the picture exists only for this run.
		File root = Files.createTempDirectory("app-root").toFile();
		File images = new File(root, "static_content/inspection-img");
		images.mkdirs();
		// An 8x8 black JPEG; buildingReportWithPictures refers to it by this name and expects its
		// JPEG stream in the PDF.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(images, "pump.jpg"));
		System.setProperty("appRoot", root.getPath());
		// A named mem database is shared by every connection in the JVM, and DB_CLOSE_DELAY=-1
		// keeps it alive when the last connection closes, so data persists across requests and
		// tests.
		System.setProperty("javax.persistence.jdbc.url", "jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1");
		// Port 0 asks for any free port; only these two handle classes are routed.
		Server server = Host.start(0, BuildingHandle.class.getName(), ReportsHandle.class.getName());
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		entityManagerFactory = Persistence.createEntityManagerFactory("inspect", System.getProperties());
	}
	
	/**
	 * The request is sent only when a response method is first called. Redirects are not followed
	 * so tests can see the 302 and its Location header. The password sent equals the user name,
	 * and a null user sends no Authorization header at all, which gives the 401 case. Form values
	 * must already be URL-encoded, hence "770+Pine+St" for spaces.
	 */
	static HttpURLConnection send(String user, String method, String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		if(user != null) {
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(UTF_8)));
		}
		if(form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(UTF_8));
		}
		return connection;
	}
	
	static byte[] bytes(String user, String method, String path, String form) throws Exception {
		HttpURLConnection connection = send(user, method, path, form);
		// getResponseCode is what sends the request; anything but 200 fails the test before the
		// body is read.
		assertEquals(200, connection.getResponseCode());
		return connection.getInputStream().readAllBytes();
	}
	
	static String body(String user, String method, String path, String form) throws Exception {
		return new String(bytes(user, method, path, form), UTF_8);
	}
	
	static String get(String user, String path) throws Exception {
		return body(user, "GET", path, null);
	}
	
	/** Posts the form and returns where it redirects to. */
	static String postRedirect(String path, String form) throws Exception {
		// Always signs in as admin and fails the test unless the answer is a redirect.
		HttpURLConnection connection = send("admin", "POST", path, form);
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}
	
	/**
	 * Gives the new building's id from the last path segment of the redirect, e.g. a Location
	 * ending "/building/42" gives 42.
	 */
	static int create(String account, String street1) throws Exception {
		String location = postRedirect("/building/create", "sanitationAccount=" + account + "&street1=" + street1 + "&city=Lakeview&state=IA&zip=51450");
		return Integer.parseInt(location.substring(location.lastIndexOf('/') + 1));
	}
	
	/**
	 * The long literal makes the multiplication long; day(-9) is nine days earlier at the current
	 * clock time, day(5) five days later.
	 */
	static Date day(int fromNow) {
		return new Date(System.currentTimeMillis() + fromNow * 86400000L);
	}
	
	/** Runs the work in a transaction of its own and gives its result. */
	static Object transaction(Function<EntityManager, Object> work) {
		// Each call uses a fresh EntityManager, so what the work returns is detached once this
		// method returns.
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		entityManager.getTransaction().begin();
		Object result = work.apply(entityManager);
		entityManager.getTransaction().commit();
		entityManager.close();
		return result;
	}
	
	/** Saves what another part of the program makes: an inspection or a reserved time. */
	static void save(int buildingId, Function<Building, Object> make) {
		transaction(entityManager -> {
			// The building is looked up in the same manager, so the new entity references a
			// managed Building when it is persisted.
			entityManager.persist(make.apply(entityManager.find(Building.class, buildingId)));
			return null;
		});
	}
	
	static void sqlUpdate(String statement) {
		// Native SQL reaches columns the entities do not expose, such as the owner-address foreign
		// key.
		transaction(entityManager -> entityManager.createNativeQuery(statement).executeUpdate());
	}
	
	static Inspection inspection(Building building, int daysFromNow, InspectionResult result) {
		// Built in memory only; it is saved when passed to save, or used unsaved in
		// signaturesMissingLeaveTheDateInItsOwnRow.
		Inspection inspection = new Inspection();
		inspection.setBuilding(building);
		inspection.setInspectionDate(day(daysFromNow));
		inspection.setInspectionResult(result);
		return inspection;
	}
	
	/** Failed nine days ago, to be fixed by the given day. */
	static Inspection failed(Building building, int fixByFromNow) {
		// With fixByFromNow -1 the fix-by day was yesterday, so the violation is past due; with 1
		// it is due tomorrow and not yet past due.
		Inspection inspection = inspection(building, -9, InspectionResult.FAIL);
		inspection.setViolationFixByDate(day(fixByFromNow));
		return inspection;
	}
	
	static void inspect(int buildingId, int daysFromNow, InspectionResult result) {
		save(buildingId, b -> inspection(b, daysFromNow, result));
	}
	
	static void reserve(int buildingId, int daysFromNow) {
		save(buildingId, b -> {
			ReservedTime time = new ReservedTime();
			time.setBuilding(b);
			time.setPeriodStart(day(daysFromNow));
			return time;
		});
	}
	
	static String pdfText(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1. Page texts are joined with no separator, and line breaks
		// fall wherever the layout puts them, so callers collapse whitespace before searching.
		for(int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(page));
		}
		return text.toString();
	}
	
	/** A building's part of the reports' text, from its account number on. */
	static String section(String text, String account) {
		// The space after the account keeps "A-1" from matching a section that begins "A-10 ...";
		// when nothing matches, "" is returned so the contains checks fail instead of throwing.
		for(String section : text.split("Account #: ")) {
			if(section.startsWith(account + " ")) {
				return section;
			}
		}
		return "";
	}
	
	@Test
	public void buildingMenu() throws Exception {
		String page = get("staff", "/building");
		assertTrue(page.contains("href=\"/building/create\"") && page.contains("href=\"/report/follow-up-required\""));
	}
	
	@Test
	public void searchByAccountLastNameOrHouseNumberAndNoCriteriaGivesTheForm() throws Exception {
		int id = create("S-1", "770+Pine+St");
		postRedirect("/building/" + id + "/owner", "firstName=Ann&lastName=Quill");
		postRedirect("/building/" + id + "/resident", "firstName=Rex&lastName=Reed");
		assertTrue(get("staff", "/building/search?acctNumber=S-1").contains("770 Pine St"));
		assertTrue(get("staff", "/building/search?lastName=quill").contains("Ann Quill"));
		assertTrue(get("staff", "/building/search?lastName=REED").contains("770 Pine St"));
		assertTrue(get("staff", "/building/search?houseNumber=770").contains("770 Pine St"));
		// "77" must not find "770", so the house number is compared as a whole, not as a prefix.
		assertFalse(get("staff", "/building/search?houseNumber=77").contains("770 Pine St"));
		// With no criteria the search answers with its form rather than a list.
		assertTrue(get("staff", "/building/search").contains("name=\"houseNumber\""));
	}
	
	@Test
	public void listAllBuildings() throws Exception {
		create("L-1", "1+Ash+St");
		create("L-2", "2+Ash+St");
		String page = get("staff", "/building/all");
		assertTrue(page.contains("L-1") && page.contains("2 Ash St"));
	}
	
	@Test
	public void createBuilding() throws Exception {
		assertTrue(get("staff", "/building/create").contains("action=\"/building/create\""));
		// A yyyy-MM-dd date posts and comes back in the same form.
		String location = postRedirect("/building/create", "sanitationAccount=C-1&constructed=1990-05-01&buildingType=ranch"
				+ "&basement=true&sector=4&street1=5+Oak+St&city=Lakeview");
		assertTrue(location.matches(".*/building/\\d+"));
		// Strips any scheme and host from the Location header, keeping "/building/<id>".
		String path = location.replaceAll(".*(/building/)", "$1");
		String page = get("staff", path);
		assertTrue(page.contains("value=\"C-1\"") && page.contains("value=\"1990-05-01\"") && page.contains("value=\"ranch\"")
				&& page.contains("value=\"true\"") && page.contains("5 Oak St"));
		assertTrue(get("staff", path + "/building-location").contains("name=\"sector\" value=\"4\""));
	}
	
	@Test
	public void editBuildingShowsFutureAppointments() throws Exception {
		int id = create("E-1", "9+Elm+St");
		reserve(id, 3);
		reserve(id, -3);
		// Posted with body, not postRedirect, because this edit answers 200 with a message page.
		// The date is in the form Date.toString prints, and the empty grade value is sent blank.
		String page = body("admin", "POST", "/building/" + id, "sanitationAccount=E-2&constructed=Tue+May+01+00:00:00+UTC+1990"
				+ "&buildingType=duplex&specialInstructions=dog&inspectorNotes=gate&basement=false&exteriorGradeTowardsBuilding=");
		assertTrue(page.contains("Building has been updated."));
		page = get("admin", "/building/" + id);
		assertTrue(page.contains("value=\"E-2\"") && page.contains("value=\"1990-05-01\"") && page.contains(">dog<")
				&& page.contains(">gate<") && page.contains("name=\"basement\" value=\"false\""));
		// Of the reservations three days ahead and three days back, only the future one is listed;
		// split yields one more piece than there are "<li>" separators.
		assertEquals(1, page.split("<li>").length - 1);
	}
	
	@Test
	public void staffEditSavesOnlyTheNotes() throws Exception {
		int id = create("E-3", "9+Elm+St");
		// The new account number is ignored for staff: the page still shows E-3, while the two
		// notes are saved and basement stays empty.
		body("staff", "POST", "/building/" + id, "sanitationAccount=E-4&specialInstructions=dog&inspectorNotes=gate&basement=true");
		String page = get("staff", "/building/" + id);
		assertTrue(page.contains("value=\"E-3\"") && page.contains(">dog<") && page.contains(">gate<")
				&& page.contains("name=\"basement\" value=\"\""));
	}
	
	@Test
	public void buildingReportWithPictures() throws Exception {
		int id = create("P-1", "4+Birch+St");
		save(id, b -> {
			Inspection inspection = inspection(b, -2, InspectionResult.PASS);
			inspection.getPictures().add("pump.jpg");
			// IMPROPER prints as "yes"; the roof drain, never set, prints as "no".
			inspection.setSeepageCollection(PlumbingStatus.IMPROPER);
			return inspection;
		});
		byte[] pdf = bytes("staff", "GET", "/building/" + id + "/pdf", null);
		String text = pdfText(pdf).replaceAll("\\s+", " ");
		assertTrue(text.contains("Account #: P-1") && text.contains("Roof drains that go into the ground: no")
				&& text.contains("Seepage collection (beaver) system: yes"));
		// /DCTDecode is the PDF filter name for JPEG data, so finding it in the raw bytes shows
		// the picture was embedded.
		assertTrue(new String(pdf, UTF_8).contains("/DCTDecode"));
	}
	
	@Test
	public void editOwner() throws Exception {
		int id = create("O-1", "3+Elm+St");
		assertTrue(postRedirect("/building/" + id + "/owner", "firstName=Ann&lastName=Quill&street1=8+Main+St&city=Ames&zip=50010")
				.endsWith("/building/" + id));
		String page = get("staff", "/building/" + id + "/owner");
		assertTrue(page.contains("value=\"Quill\"") && page.contains("value=\"8 Main St\"") && page.contains("value=\"Ames\""));
	}
	
	@Test
	public void editResident() throws Exception {
		int id = create("R-1", "3+Elm+St");
		postRedirect("/building/" + id + "/resident", "firstName=Rex&lastName=Reed");
		String page = get("staff", "/building/" + id + "/resident");
		// Unlike the owner form, the resident form has no address fields.
		assertTrue(page.contains("value=\"Rex\"") && page.contains("value=\"Reed\"") && !page.contains("name=\"street1\""));
	}
	
	@Test
	public void editBuildingLocation() throws Exception {
		int id = create("B-1", "3+Elm+St");
		postRedirect("/building/" + id + "/building-location", "street1=6+Elm+St&primaryParcelNumber=P9&secondaryParcelNumber=P8&sector=2");
		String page = get("staff", "/building/" + id + "/building-location");
		assertTrue(page.contains("value=\"6 Elm St\"") && page.contains("value=\"P9\"") && page.contains("value=\"P8\"")
				&& page.contains("name=\"sector\" value=\"2\""));
	}
	
	@Test
	public void allReportsWithoutPicturesCloseOnTheLastResult() throws Exception {
		int passed = create("A-1", "1+Oak+St");
		// A-1 failed first and passed later; the report follows the later result, so it reads as
		// in compliance.
		inspect(passed, -9, InspectionResult.FAIL);
		inspect(passed, -2, InspectionResult.PASS);
		save(create("A-2", "2+Oak+St"), b -> {
			Inspection inspection = inspection(b, -2, InspectionResult.FAIL);
			// A failing inspection with an improper roof drain, so A-2 asks for corrections and
			// prints "yes" for that drain.
			inspection.setRoofDrain(PlumbingStatus.IMPROPER);
			return inspection;
		});
		inspect(create("A-3", "3+Oak+St"), -2, InspectionResult.FOLLOWUP);
		byte[] pdf = bytes("admin", "GET", "/report/all-pdfs", null);
		String text = pdfText(pdf).replaceAll("\\s+", " ");
		assertTrue(section(text, "A-1").contains("Your property was in compliance."));
		assertTrue(section(text, "A-2").contains("Please correct the noted deficiencies")
				&& section(text, "A-2").contains("Roof drains that go into the ground: yes"));
		assertTrue(section(text, "A-3").contains("The City will conduct follow-up testing."));
		// None of these inspections has pictures, so no JPEG stream may appear.
		assertFalse(new String(pdf, UTF_8).contains("/DCTDecode"));
	}
	
	@Test
	public void signaturesMissingLeaveTheDateInItsOwnRow() throws Exception {
		Building building = new Building();
		building.getInspections().add(inspection(building, -2, InspectionResult.PASS));
		List<Table> tables = new ArrayList<Table>();
		// Runs the report builder with no database or HTTP: the Document subclass only collects
		// the Tables added, and refuses every other element.
		new InspectionReportService().generateReport(new Document() {
			public boolean add(Element element) {
				return element instanceof Table && tables.add((Table) element);
			}
		}, building, false);
		// The second table's cell at row 2, column 0 must exist and hold the "Date: " label even
		// though no signatures were set.
		Cell date = (Cell) tables.get(1).getElement(2, 0);
		assertTrue(date != null && date.getChunks().toString().contains("Date: "));
	}
	
	@Test
	public void mailingLabels() throws Exception {
		int id = create("M-1", "5+Ash+St");
		postRedirect("/building/" + id + "/owner", "firstName=Ann&lastName=Quill&street1=8+Main+St&city=Ames&state=IA&zip=50010");
		// Newlines on both sides pin a whole CSV line: account, street, empty second street, owner
		// name, owner street, empty second street, city, state, zip.
		assertTrue(get("admin", "/report/all-mailing-labels").contains("\nM-1,5 Ash St,,Ann Quill,8 Main St,,Ames,IA,50010\n"));
	}
	
	@Test
	public void unresponsiveBuildingsAreTheNeverInspected() throws Exception {
		int waiting = create("U-1", "1+Fir+St");
		// Reserved in nine and in five days; the row must give the earlier date, formatted
		// MM/dd/yyyy.
		reserve(waiting, 9);
		reserve(waiting, 5);
		// U-2 has been inspected, so it must not be listed.
		inspect(create("U-2", "2+Fir+St"), -5, InspectionResult.FAIL);
		String csv = get("admin", "/report/unresponsive-buildings");
		assertTrue(csv.contains("\nU-1," + new SimpleDateFormat("MM/dd/yyyy").format(day(5))));
		assertFalse(csv.contains("\nU-2,"));
	}
	
	@Test
	public void violationsPastDueAreTheLastUnpassedInspectionsPastTheirFixByDate() throws Exception {
		save(create("V-1", "1+Elm+St"), b -> failed(b, -1));
		save(create("V-2", "2+Elm+St"), b -> failed(b, 1));
		int fixed = create("V-3", "3+Elm+St");
		save(fixed, b -> failed(b, -1));
		// V-3 failed with a fix-by day already past but passed later, so only V-1 is past due; V-2
		// is not due until tomorrow.
		inspect(fixed, -2, InspectionResult.PASS);
		String csv = get("admin", "/report/violations-past-due");
		assertTrue(csv.contains("\nV-1,"));
		assertFalse(csv.contains("\nV-2,") || csv.contains("\nV-3,"));
	}
	
	@Test
	public void followUpRequiredNamesWhatWasUndetermined() throws Exception {
		save(create("F-1", "1+Elm+St"), b -> {
			Inspection inspection = inspection(b, -2, InspectionResult.FOLLOWUP);
			inspection.setSump(PlumbingStatus.UNDETERMINED);
			return inspection;
		});
		inspect(create("F-2", "2+Elm+St"), -2, InspectionResult.FOLLOWUP);
		int failed = create("F-3", "3+Elm+St");
		inspect(failed, -9, InspectionResult.FOLLOWUP);
		// F-3's latest result is FAIL, so its earlier follow-up does not list it.
		inspect(failed, -2, InspectionResult.FAIL);
		String csv = get("admin", "/report/follow-up-required");
		// (?s) lets .* span lines; the second column is empty, the third is any value without a
		// comma, and the fourth names the undetermined item.
		assertTrue(csv.matches("(?s).*\nF-1,,[^,]+,sump,1 Elm St,.*"));
		assertTrue(csv.matches("(?s).*\nF-2,,[^,]+,no indication,.*"));
		assertFalse(csv.contains("\nF-3,"));
	}
	
	@Test
	public void listsFailRatherThanStopShortAtABuildingWithoutOwnerAddress() throws Exception {
		int id = create("N-1", "1+Yew+St");
		// Saves the building's owner-address key so the finally block can put it back; the tests
		// share the database, and other lists would keep failing without it.
		Object address = transaction(entityManager -> entityManager
				.createNativeQuery("select ownerAddress_id from Building where id = " + id).getSingleResult());
		sqlUpdate("update Building set ownerAddress_id = null where id = " + id);
		try {
			assertEquals(500, send("admin", "GET", "/report/all-mailing-labels", null).getResponseCode());
			assertEquals(500, send("admin", "GET", "/report/unresponsive-buildings", null).getResponseCode());
			// Each seed adds the building to the next list, so every report meets the row with no
			// owner address and must answer 500.
			save(id, b -> failed(b, -1));
			assertEquals(500, send("admin", "GET", "/report/violations-past-due", null).getResponseCode());
			inspect(id, -1, InspectionResult.FOLLOWUP);
			assertEquals(500, send("admin", "GET", "/report/follow-up-required", null).getResponseCode());
		} finally {
			sqlUpdate("update Building set ownerAddress_id = " + address + " where id = " + id);
		}
	}
	
	@Test
	public void reportsAreForAdministratorsAndEveryPageNeedsSignIn() throws Exception {
		// Staff lack the role the report pages require, so they get 403; any page without
		// credentials gets 401.
		assertEquals(403, send("staff", "GET", "/report/all-mailing-labels", null).getResponseCode());
		assertEquals(401, send(null, "GET", "/building", null).getResponseCode());
	}
}
