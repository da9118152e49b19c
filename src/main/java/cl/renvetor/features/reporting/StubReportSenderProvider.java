/*
 * Discards every report but returns true, so callers treat it as sent.
 */
package cl.renvetor.features.reporting;

public class StubReportSenderProvider implements IReportSenderProvider {

	@Override
	public boolean sendReport(Report report) {
		//Do nothing
		return true;
	}
}
