/*
 * A no-op activation handler. It always reports activated, accepts every request with true and
 * ignores listeners and problem reports, so callers run as if activation had already succeeded.
 */
package cl.renvetor.activation;

/**
 * Stub that reports activation as done and ignores all requests.
 */
public class StubActivationHandler implements IActivationHandler {

    @Override
    public boolean isActivated() {
        return true;
    }

    @Override
    public boolean activate(Action action, String... strings) {
        return true;
    }

    @Override
    public void setListener(IActivationListener listener) {
        // Do nothing
    }

    @Override
    public void removeListener() {
        // Do nothing
    }

	@Override
	public void sendReportProblems(Object message) {
		// Do nothing
	}

}
