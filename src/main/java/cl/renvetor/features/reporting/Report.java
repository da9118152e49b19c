/*
 * Value class for one unreachable-service report with a JSON round trip: serialise writes the keys
 * type, ip and date, and deserialise reads them back.
 */
package cl.renvetor.features.reporting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service found unreachable: its type, its IP and when. Two reports are equal when type and
 * IP match, whatever their dates, so ReportsManager keeps one report per service.
 */
public class Report {
	private final String mType;
	private final String mIp;
	private final long mDate;

	public Report(String type, String ip, long date) {
		mType = type;
		mIp = ip;
		mDate = date;
	}

	public String getType() {
		return mType;
	}

	public String getIp() {
		return mIp;
	}

	public long getDate() {
		return mDate;
	}

	public JSONObject serialise() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("type", mType);
		obj.put("ip", mIp);
		obj.put("date", mDate);
		return obj;
	}

	public static Report deserialise(JSONObject obj) throws JSONException {
		// getString and getLong throw JSONException when a key is missing, so a partial object
		// yields no report.
		return new Report(obj.getString("type"), obj.getString("ip"), obj.getLong("date"));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Report))
			return false;
		Report other = (Report) o;
		// The date is ignored here, and type and ip must be non-null for equals and hashCode to
		// work.
		return mType.equals(other.mType) && mIp.equals(other.mIp);
	}

	@Override
	public int hashCode() {
		// Hashes only type and ip to match equals, so reports that differ only in date count as
		// one in a set.
		return mType.hashCode() * 31 + mIp.hashCode();
	}
}
