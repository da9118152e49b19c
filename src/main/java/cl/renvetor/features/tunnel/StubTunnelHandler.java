package cl.renvetor.features.tunnel;

/**
 * Leaves the tunnel settings untouched in all three cases.
 */
public class StubTunnelHandler implements ITunnelHandler {

	@Override
	public void tunnelConfig() {
		//Do nothing
	}

	@Override
	public void tunnelConnectionSucces() {
		//Do nothing
	}

	@Override
	public void tunnelConnectionFailed() {
		//Do nothing
	}

}
