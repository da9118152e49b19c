/*
 * Checks how ReportsManager stores failed-connection reports and what a later success does to
 * them. Each report call writes to the settings entry KEY_ERROR_REPORTS_INFO, a JSON array of
 * type, ip and date objects. stored() reads that array back into a sorted map, so a whole
 * assertion can compare the remaining reports as one string.
 */
package cl.renvetor.features.reporting;

import static org.junit.Assert.assertEquals;

import cl.renvetor.AndroidHost;
import cl.renvetor.VippieApplication;
import cl.renvetor.settings.SettingsEditor;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Failed-connection reports kept in settings: one per service and address, cleared when that
 * service connects again, and sent once a day old.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsManagerTest {

	/**
	 * ReportsManager's own hour unit, so every offset below is measured the way it measures a
	 * report's age.
	 */
	private static final long HOUR = ReportsManager.HOUR;

	@After
	public void tearDown() {
		// Runs after every test, so the next test starts from AndroidHost's reset state and not
		// from the reports written here.
		AndroidHost.reset();
	}

	@Test
	public void reportsAreMatchedByServiceAndAddress() throws Exception {
		long now = System.currentTimeMillis();
		ReportsManager reports = new ReportsManager();
		reports.reportFailedConnection(new Report("sip", "192.0.2.10", now - HOUR));
		reports.reportFailedConnection(new Report("sip", "192.0.2.10", now));
		// Twenty-five hours old, past one day, so this is the report the success below sends and
		// drops.
		reports.reportFailedConnection(new Report("sip", "192.0.2.11", now - 25 * HOUR));
		// Same address as the first two but a different service, so it stays a separate entry and
		// is not touched when sip connects again.
		reports.reportFailedConnection(new Report("tunnel", "192.0.2.10", now));

		Map<String, Long> stored = stored();
		assertEquals(3, stored.size());
		// The first failure's date stays, so the day is counted from it.
		assertEquals(Long.valueOf(now - HOUR), stored.get("sip 192.0.2.10"));

		// Its own service is cleared whatever the date; the one down for a day is sent and
		// dropped; the other stays.
		reports.reportSuccesConnection(new Report("sip", "192.0.2.10", now + HOUR));
		assertEquals("{tunnel 192.0.2.10=" + now + "}", stored().toString());
	}

	private static Map<String, Long> stored() throws Exception {
		String json = VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_ERROR_REPORTS_INFO).getValue();
		JSONArray array = new JSONArray(json);
		// A TreeMap sorts the keys, so toString gives one fixed order whatever order the JSON
		// array holds.
		Map<String, Long> reports = new TreeMap<String, Long>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject report = array.getJSONObject(i);
			// The key is type, a space, then ip, which is the form the string assertion above
			// expects.
			reports.put(report.getString("type") + " " + report.getString("ip"), report.getLong("date"));
		}
		return reports;
	}
}
