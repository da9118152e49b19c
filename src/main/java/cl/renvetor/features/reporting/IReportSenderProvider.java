/*
 * Sends a report; true means it was sent, letting the caller drop it.
 */
package cl.renvetor.features.reporting;

public interface IReportSenderProvider {
	public boolean sendReport(Report report);
}
