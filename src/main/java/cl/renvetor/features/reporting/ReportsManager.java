package cl.renvetor.features.reporting;

import cl.renvetor.VippieApplication;
import cl.renvetor.settings.SettingsEditor;

import com.jalvatra.util.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one failed-connection report per equal Report, stored as a JSON array in settings.
 */
public class ReportsManager {

	//One day
	public static final long SEND_REPORT_WHEN_UNAVAIABLE_AFTER_IN_MS = 24*3600*1000;
	/**
	 * 24*3600*1000 = 86,400,000 ms, which fits in int arithmetic before widening.
	 */
	public static final long HOUR = 3600*1000;

	/**
	 * Loads the serialized report, removes the report from failed reports if exists and rewrites it
	 */
	public void reportSuccesConnection(Report report) {
		// Sending runs before the set is saved, so reports accepted by the sender are not written
		// back. Reports the sender refused stay stored.
		try {
			SettingsEditor editor = VippieApplication.getSettings().getEditor();
			Set<Report> storedReports = deserialiseStoredReports(editor.get("settings_key_complex_connection_info").getValue());

			// Matching uses Report's equals and hashCode.
			if (storedReports.contains(report)) {
				Log.d(String.format("ReportsManager Connected succesfull to service [%s] with IP [%s]. Clearing its history report", report.getType(), report.getIp()));
				//Services is back online, we don't need to report its earlier events anymore
				storedReports.remove(report);
			} else {
				Log.d(String.format("ReportsManager Connected succesfull to service [%s] with IP [%s]", report.getType(), report.getIp()));
			}
			//Send all stored reports that have been unavaiable for 24h
			if (!storedReports.isEmpty()) {
				sendFailedConnectionReports(storedReports);
			}
			editor.get("settings_key_complex_connection_info").setValue(serialiseReports(storedReports));
			editor.commit();
		} catch (JSONException jex) {
			Log.w("ReportsManager.reportSuccesConnection Problem with serialise/deserialise object from settings: settings_key_complex_connection_info", jex);
		}
	}

	/**
	 * Loads the serialized report and persists it when needed, one report per service it this object!
	 */
	public void reportFailedConnection(Report newReport) {
		try {
			SettingsEditor editor = VippieApplication.getSettings().getEditor();
			Set<Report> storedReports = deserialiseStoredReports(editor.get("settings_key_complex_connection_info").getValue());
			//Prevent cascade report. The reports don't get execute their logic until 24h
			if (!storedReports.contains(newReport)) {
				Log.d(String.format("ReportsManager Set unavaiable service [%s] with IP [%s] with date [%s]", newReport.getType(), newReport.getIp(), new Date(newReport.getDate()).toString()));
				//Persist it
				storedReports.add(newReport);
				editor.get("settings_key_complex_connection_info").setValue(serialiseReports(storedReports));
				editor.commit();
			}
		} catch (JSONException jex) {
			Log.w("ReportsManager.reportFailedConnection Problem with serialise/deserialise object from settings: settings_key_complex_connection_info", jex);
		}
	}

	/**
	 * Removes each sent report from the given set. The caller persists what is left.
	 */
	private void sendFailedConnectionReports(Set<Report> reportsToSend) {
		long currentTime = System.currentTimeMillis();

		IReportSenderProvider senderProvider = VippieApplication.getFeaturesManager().getReportSenderProvider();

		Iterator<Report> iterator = reportsToSend.iterator();
		while (iterator.hasNext()) {
			Report dbReport = iterator.next();
			//Send the report
			if (currentTime - dbReport.getDate() > SEND_REPORT_WHEN_UNAVAIABLE_AFTER_IN_MS) {
				Log.d(String.format("ReportsManager Service [%s] with IP [%s] is unavaiable since [%s]. Sending report", dbReport.getType(), dbReport.getIp(), new Date(dbReport.getDate()).toString()));
				if (senderProvider.sendReport(dbReport)) {
					iterator.remove();
				}
			} else {
				Log.d(String.format("ReportsManager Still unavaiable service [%s] with IP [%s] since [%s]", dbReport.getType(), dbReport.getIp(), new Date(dbReport.getDate()).toString()));
			}
		}
	}

	/**
	 * Serialises the reports  in one string as JSON array
	 */
	private String serialiseReports(Set<Report> reports) throws JSONException {
		JSONArray array = new JSONArray();
		for (Report rep : reports) {
			array.put(rep.serialise());
		}
		return array.toString();
	}

	/**
	 * Deserialises the reports
	 * @param serialisedStrings The string containing JSON array, each object is set of JSON for one report
	 * @return Deserialised unavaiable services reports from settings
	 * @throws JSONException pass to the higher layer
	 */
	private Set<Report> deserialiseStoredReports(String serialisedStrings) throws JSONException {
		Set<Report> set = new HashSet<Report>();
		// An empty setting yields an empty set. Malformed JSON throws to the caller, and the
		// caller then saves nothing.
		if (!"".equals(serialisedStrings)) {
			JSONArray array = new JSONArray(serialisedStrings);
			for (int i=0;i<array.length();++i) {
				JSONObject obj = array.getJSONObject(i);
				if (obj != null) {
					Report report = Report.deserialise(obj);
					set.add(report);
				}
			}
		}
		return set;
	}
}
