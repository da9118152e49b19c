/*
 * Activation by a user-entered code: only the ACTIVATION_PAGE action sends a license request, and
 * every other action returns true at once. The request runs asynchronously, so the outcome reaches
 * the listener through parseResult.
 */
package cl.renvetor.activation;

public class CodeActivationHandler extends CodeBaseActivationHandler {
	private static final String ACTIVATION_URL = "?f=license&imei=%s&provider=%s&system=Android&id=3&ac=%s";

	@Override
	public boolean activate(Action action, String... params) {
		return Action.ACTIVATION_PAGE.equals(action) ? makeActivation(params) : true;
	}

	private boolean makeActivation(String[] params) {
		String activationCode = params[0];
		String url = getActivationUrl(activationCode);
		// Async mode means activationProcess returns its default true as soon as the task starts,
		// not the server verdict.
		return activationProcess(url, false);
	}

	protected String getActivationUrl(String activationCode) {
		return String.format(getPrefixUrl() +  ACTIVATION_URL, mImei, "vshop", activationCode);
	}
}
