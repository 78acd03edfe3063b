/*
 * Starts a stub server before each test, signs in over HTTP and keeps the token, then checks the
 * server through the headers and paths the app uses: sign-in and token checks, since-based sync,
 * paging, highlighted search, multipart posting, alert counts and chart and table data. call sends
 * one request and parses the JSON reply from the normal or the error stream; data adds the doctor
 * headers, asserts that success is 0 and returns the data field. The server is stopped after each
 * test.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stub server's rules that the app's jobs rest on, checked over HTTP the way the app calls it. */
public class StubServerTest {

	private StubServer server;
	private String token;

	@Before
	public void setUp() throws IOException {
		// Port 0 is passed and every request is built from getBaseUrl, so no test relies on a
		// fixed port.
		server = StubServer.start(0);
		JsonObject reply = call("POST", "/doctors/sign_in", "{\"doctor\":{\"mobile_num\":\"13800000000\",\"password\":\"123456\"}}");
		// data sends this token; a later sign-in in a test replaces it on the server.
		token = reply.getAsJsonObject("doctor").get("authentication_token").getAsString();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void signInChecksPasswordAndEveryCallChecksToken() throws IOException {
		JsonObject refused = call("POST", "/doctors/sign_in", "{\"doctor\":{\"mobile_num\":\"13800000000\",\"password\":\"wrong\"}}");
		// A wrong password gives a non-zero success code and no doctor object.
		assertTrue(refused.get("success").getAsInt() != 0);
		assertNull(refused.get("doctor"));

		JsonObject ok = call("POST", "/doctors/sign_in", "{\"doctor\":{\"mobile_num\":\"13800000000\",\"password\":\"123456\"}}");
		assertEquals(0, ok.get("success").getAsInt());
		JsonObject doctor = ok.getAsJsonObject("doctor");
		assertNotNull(doctor.get("easemob_account"));
		assertNotNull(doctor.get("easemob_password"));
		assertEquals("authenticated", doctor.get("state").getAsString());
		String fresh = doctor.get("authentication_token").getAsString();
		// Each sign-in issues a new token.
		assertFalse(fresh.equals(token));

		// After the second sign-in the setUp token is refused with 2001, the same code as a
		// missing token, and only the newest token is accepted.
		assertEquals(2001, call("GET", "/dapi/v3/patients?since=0", null, "13800000000", token).get("success").getAsInt());
		assertEquals(2001, call("GET", "/dapi/v3/patients?since=0", null, "13800000000", null).get("success").getAsInt());
		assertEquals(0, call("GET", "/dapi/v3/patients?since=0", null, "13800000000", fresh).get("success").getAsInt());
	}

	@Test
	public void sinceSyncReturnsOnlyWhatChanged() throws IOException {
		JsonArray all = data("GET", "/dapi/v3/patients?since=0", null).getAsJsonArray();
		assertTrue(all.size() > 1);
		// since becomes the largest updated_at; asking from there returns nothing, so only rows
		// updated strictly after since come back.
		long since = 0;
		for (JsonElement p : all)
			since = Math.max(since, p.getAsJsonObject().get("updated_at").getAsLong());
		assertEquals(0, data("GET", "/dapi/v3/patients?since=" + since, null).getAsJsonArray().size());

		// Changing one patient's comment must move its updated_at past since, so exactly that
		// patient returns, with the new comment.
		int uid = all.get(1).getAsJsonObject().get("uid").getAsInt();
		data("PUT", "/dapi/v3/patients/" + uid + "/comment", "{\"comment\":\"复诊\"}");
		JsonArray changed = data("GET", "/dapi/v3/patients?since=" + since, null).getAsJsonArray();
		assertEquals(1, changed.size());
		assertEquals("复诊", changed.get(0).getAsJsonObject().get("comment").getAsString());

		JsonArray groups = data("GET", "/dapi/v3/groups/list_with_doctors?since=0", null).getAsJsonArray();
		long groupSince = 0;
		for (JsonElement g : groups)
			groupSince = Math.max(groupSince, g.getAsJsonObject().get("updated_at").getAsLong());
		int gid = groups.get(0).getAsJsonObject().get("id").getAsInt();
		// A deleted group still comes back in the next sync, marked is_deleted, instead of being
		// left out.
		data("POST", "/dapi/v3/groups/delete", "{\"group_ids\":[" + gid + "]}");
		JsonArray deleted = data("GET", "/dapi/v3/groups/list_with_doctors?since=" + groupSince, null).getAsJsonArray();
		assertEquals(1, deleted.size());
		assertTrue(deleted.get(0).getAsJsonObject().get("is_deleted").getAsBoolean());
	}

	@Test
	public void pagesAndHighlightedSearch() throws IOException {
		// limit=100 is taken to fetch every tweet at once; page 2 of size 2 must then hold total -
		// 2, and reading its first item needs at least one, so total is 3 or 4.
		int total = data("GET", "/dapi/v3/tweets/?page=1&limit=100", null).getAsJsonArray().size();
		JsonArray first = data("GET", "/dapi/v3/tweets/?page=1&limit=2", null).getAsJsonArray();
		JsonArray second = data("GET", "/dapi/v3/tweets/?page=2&limit=2", null).getAsJsonArray();
		assertEquals(2, first.size());
		assertEquals(total - 2, second.size());
		// Different first ids show the two pages do not start on the same post.
		assertFalse(first.get(0).getAsJsonObject().get("id").equals(second.get(0).getAsJsonObject().get("id")));

		// the app writes the query value un-encoded, and doubles the slash before the path
		JsonArray groups = data("POST", "/dapi/v3//doctors/general_search?q=李", null).getAsJsonArray();
		// The reply is a list of result groups; the first holds doctor names, with the match
		// wrapped in em tags.
		JsonObject byName = groups.get(0).getAsJsonObject();
		assertEquals("doctor_name", byName.get("type").getAsString());
		assertEquals(1, byName.get("total").getAsInt());
		assertTrue(byName.getAsJsonArray("items").get(0).getAsJsonObject().get("name").getAsString().contains("<em>李</em>"));

		// A patients_name search for 三 matches one patient, and only the matched part is wrapped:
		// 张<em>三</em>.
		JsonObject page = data("POST", "/dapi/v3/patients/search_text", "{\"q\":\"三\",\"page\":1,\"limit\":10,\"type\":\"patients_name\"}")
				.getAsJsonObject();
		assertEquals(1, page.get("total").getAsInt());
		assertEquals("张<em>三</em>", page.getAsJsonArray("items").get(0).getAsJsonObject().get("name").getAsString());
	}

	@Test
	public void plainPostIsStoredWithItsPicturesCountedAndInTheFeed() throws IOException {
		// The current doctor's tweets_count is read first so the rise by one can be checked after
		// posting.
		int before = data("GET", "/dapi/v3/doctors/current", null).getAsJsonObject().get("tweets_count").getAsInt();
		// One multipart part: the first %s is the field name, the second any extra disposition
		// such as a filename, the third the body; boundary b matches the Content-Type header
		// below.
		String part = "--b\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n";
		String body = String.format(part, "content", "", "今日义诊") + String.format(part, "images", "; filename=\"a.jpg\"", "A")
				+ String.format(part, "images", "; filename=\"b.jpg\"", "B") + "--b--\r\n";
		// Built by hand because call only sends a JSON body.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/dapi/v3/tweets").openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data;boundary=b");
		c.setRequestProperty("X-Doctor-Mobilenum", "13800000000");
		c.setRequestProperty("X-Doctor-Token", token);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(0, JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
				.get("success").getAsInt());

		// The newest post comes first on page 1, with its content and both images.
		JsonObject post = data("GET", "/dapi/v3/tweets/?page=1", null).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("今日义诊", post.get("content").getAsString());
		assertEquals(2, post.getAsJsonArray("images").size());
		assertEquals(before + 1, data("GET", "/dapi/v3/doctors/current", null).getAsJsonObject().get("tweets_count").getAsInt());
	}

	@Test
	public void alertsCountTodaysPatients() throws IOException {
		JsonObject alerts = data("GET", "/dapi/v3/alerts", null).getAsJsonObject();
		// Today's date is made with the same Store helpers that the checked fields are compared
		// with, so both sides use one format.
		String today = Store.date(Store.now());
		// Each count must equal the number of entries the per-day list gives for that device and
		// today.
		assertEquals(data("GET", "/dapi/v3/alerts/day_redaction?device=glucose&date=" + today, null).getAsJsonArray().size(),
				alerts.get("today_glucose_alerts").getAsInt());
		assertEquals(data("GET", "/dapi/v3/alerts/day_redaction?device=hypertension&date=" + today, null).getAsJsonArray().size(),
				alerts.get("today_hypertension_alerts").getAsInt());
	}

	@Test
	public void glucoseTableSlotsCarryTheirDay() throws IOException {
		// Every slot must fall on its own day: formatting a slot's time, in seconds, gives that
		// day's date.
		for (JsonElement day : data("GET", "/dapi/v3/patients/1/records", null).getAsJsonArray())
			for (JsonElement slot : day.getAsJsonObject().getAsJsonArray("daily"))
				assertEquals(day.getAsJsonObject().get("date").getAsString(), Store.date(slot.getAsJsonObject().get("time").getAsLong()));
	}

	@Test
	public void pressureChartHasOneEntryADayEndingToday() throws IOException {
		JsonObject chart = data("GET", "/dapi/v3/patients/1/hypertensions/combined_chart?acktype=morning", null).getAsJsonObject();
		// year holds 12 entries, week 7 and month 30.
		assertEquals(12, chart.getAsJsonArray("year").size());
		int readings = 0;
		for (String range : new String[] { "week", "month" }) {
			JsonArray days = chart.getAsJsonArray(range);
			assertEquals("week".equals(range) ? 7 : 30, days.size());
			for (int i = 0; i < days.size(); i++) {
				JsonObject day = days.get(i).getAsJsonObject();
				// Days with no reading have sbp 0 and are skipped.
				if (day.get("sbp").getAsInt() > 0) {
					// Entry i stands for size - 1 - i days before today, so the last entry is
					// today: in the week, i = 6 is today and i = 0 six days ago.
					assertEquals(Store.date(Store.now() - (days.size() - 1 - i) * 86400L), Store.date(day.get("timestamp").getAsLong()));
					readings++;
				}
			}
		}
		// Readings are counted per list, so a day present in both week and month counts twice
		// toward the four.
		assertEquals(4, readings);
	}

	private JsonElement data(String method, String path, String body) throws IOException {
		JsonObject reply = call(method, path, body, "13800000000", token);
		// The reply text is the assertion message, so a failure shows what the server said.
		assertEquals(reply.toString(), 0, reply.get("success").getAsInt());
		return reply.get("data");
	}

	private JsonObject call(String method, String path, String body) throws IOException {
		return call(method, path, body, null, null);
	}

	/**
	 * The X-Doctor headers are set only when given, so passing null tests a missing header.
	 */
	private JsonObject call(String method, String path, String body, String mobile, String doctorToken) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		if (mobile != null)
			c.setRequestProperty("X-Doctor-Mobilenum", mobile);
		if (doctorToken != null)
			c.setRequestProperty("X-Doctor-Token", doctorToken);
		// Every non-GET request writes a body, an empty one when body is null.
		if (body != null || !"GET".equals(method)) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Status 400 and above is read from the error stream, because getInputStream throws for
		// it.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}
}
