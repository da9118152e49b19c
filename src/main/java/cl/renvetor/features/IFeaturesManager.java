package cl.renvetor.features;

import cl.renvetor.activation.IActivationHandler;
import cl.renvetor.features.balance.IBalanceHandler;
import cl.renvetor.features.callback.ICallbackHandler;
import cl.renvetor.features.checkrate.ICheckRateHandler;
import cl.renvetor.features.reporting.IReportSenderProvider;
import cl.renvetor.features.tunnel.ITunnelHandler;

/**
 * Gives access to the feature handlers. Each getter returns the same instance on every call; an
 * implementation may return null for a feature it does not provide.
 */
public interface IFeaturesManager {
	
	/** @return the configured IBalanceHandler instance */
	public IBalanceHandler getBalanceHandler();
	
	/** @return the configured ICheckRateHandler instance */
	public ICheckRateHandler getCheckRateHandler();
	
	/** @return the configured ICallbackHandler instance */
	public ICallbackHandler getCallbackHandler();
	
	/** @return the configured IActivationHandler instance */
	public IActivationHandler getActivationHandler();
	
	/** @return the configured ITunnelHandler instance */
	public ITunnelHandler getTunnelHandler();

    /** @return the configured IReportSenderProvider instance */
    public IReportSenderProvider getReportSenderProvider();
}
