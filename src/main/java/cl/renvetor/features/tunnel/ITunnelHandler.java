/*
 * Hooks for choosing a tunnel and reacting to connection outcomes.
 */
package cl.renvetor.features.tunnel;

public interface ITunnelHandler {
	public void tunnelConfig();
	public void tunnelConnectionSucces();
	public void tunnelConnectionFailed();
}
