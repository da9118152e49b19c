/*
 * Builds one shared set of feature handlers (balance, check rate, callback, activation, tunnel and
 * report sending) and hands them out through the IFeaturesManager getters. Each handler is picked
 * by a switch over a fixed selector in a private create method. Each handler is built once, when
 * the singleton's field initializers run during the first getInstance() call. The getters only
 * return those stored objects, so every caller shares the same handler instance for the life of
 * the process.
 */
package cl.renvetor.features;

import cl.renvetor.VippieApplication;
import cl.renvetor.activation.CodeActivationHandler;
import cl.renvetor.activation.CodeWithUserDataActivationHandler;
import cl.renvetor.activation.IActivationHandler;
import cl.renvetor.activation.OperatorCodeActivationHandler;
import cl.renvetor.activation.OperatorCodeWithUserDataActivationHandler;
import cl.renvetor.activation.SilentCodeActivationHandler;
import cl.renvetor.activation.StubActivationHandler;
import cl.renvetor.features.balance.HttpBalance;
import cl.renvetor.features.balance.IBalanceHandler;
import cl.renvetor.features.balance.PortaBalance;
import cl.renvetor.features.balance.VPSBalance;
import cl.renvetor.features.balance.WsdlBalance;
import cl.renvetor.features.callback.ICallbackHandler;
import cl.renvetor.features.callback.VPSCallback;
import cl.renvetor.features.checkrate.HttpCheckRate;
import cl.renvetor.features.checkrate.ICheckRateHandler;
import cl.renvetor.features.checkrate.VPSCheckRate;
import cl.renvetor.features.checkrate.WsdlCheckRate;
import cl.renvetor.features.reporting.IReportSenderProvider;
import cl.renvetor.features.reporting.StubReportSenderProvider;
import cl.renvetor.features.tunnel.ITunnelHandler;
import cl.renvetor.features.tunnel.StubTunnelHandler;
import cl.renvetor.features.tunnel.TunnelHandler;

public class FeaturesManager implements IFeaturesManager {
	
	/** singleton instance */
	private static IFeaturesManager sInstance = null;
	
	/** singleton instance getter */
	public static IFeaturesManager getInstance() {
		// Locking on the class object means concurrent first calls build only one instance; later
		// calls just return the stored reference.
		synchronized (FeaturesManager.class) {
			if(sInstance == null)
				sInstance = new FeaturesManager();
		}
		return sInstance;
	}
	
	/** various features handlers. from configured one 
	 * during creation of this singleton instance */
	private IBalanceHandler mBalanceHandler = createBalanceHandler();
	private ICheckRateHandler mCheckRateHandler = createCheckRateHandler();
	private ICallbackHandler mCallbackHandler = createCallbackHandler();
	private IActivationHandler mActivationHandler = createActivationHandler();
	private ITunnelHandler mTunnelHandler = createTunnelHandler();
	/**
	 * These initializers run top to bottom before the constructor body.
	 * createReportSenderProvider's case 4 reads mActivationHandler through getActivationHandler(),
	 * so it must stay below the activation handler's line or it would see null.
	 */
	private IReportSenderProvider mReportSenderProvider = createReportSenderProvider();
	
	/** private constructor for singleton */
	private FeaturesManager() {}
	
	@Override
	public IBalanceHandler getBalanceHandler() {
		return mBalanceHandler;
	}

	@Override
	public ICheckRateHandler getCheckRateHandler() {
		return mCheckRateHandler;
	}

	@Override
	public ICallbackHandler getCallbackHandler() {
		return mCallbackHandler;
	}

	@Override
	public IActivationHandler getActivationHandler() {
		return mActivationHandler;
	}

	@Override
	public ITunnelHandler getTunnelHandler() {
		return mTunnelHandler;
	}

	@Override
	public IReportSenderProvider getReportSenderProvider() {
		return mReportSenderProvider;
	}

	/* choose balance handler for singleton config */
	private IBalanceHandler createBalanceHandler() {
		IBalanceHandler balanceHandler;
		// The selector is fixed at 4, so a WsdlBalance is built. Case 1 calls
		// VippieApplication.getSipManager() while the singleton is still being constructed, so
		// choosing it needs the SIP manager to be available at the first getInstance() call.
		switch (4) {
		case 1:
			balanceHandler = new VPSBalance(VippieApplication.getSipManager().getSiplinkManager());
			break;
		case 2:
			balanceHandler = new HttpBalance();
			break;
		case 3:
			balanceHandler = new PortaBalance();
			break;
		case 4:
			balanceHandler = new WsdlBalance();
			break;
		default:
			balanceHandler = null;
			break;
		}
		return balanceHandler;
	}
	
	/* choose check rate handler for singleton config */
	private ICheckRateHandler createCheckRateHandler() {
		ICheckRateHandler checkRateHandler;
		// The selector is fixed at 3, so a WsdlCheckRate is built.
		switch (3) {
		case 1:
			checkRateHandler = new VPSCheckRate(VippieApplication.getSipManager().getSiplinkManager());
			break;
		case 2:
			checkRateHandler = new HttpCheckRate();
			break;
		case 3:
			checkRateHandler = new WsdlCheckRate();
			break;
		default:
			checkRateHandler = null;
			break;
		}
		return checkRateHandler;
	}
	
	/* choose callback handler for singleton config */
	private ICallbackHandler createCallbackHandler() {
		ICallbackHandler callbackHandler;
		// With the selector at 0 no case matches, so the callback handler is null and
		// getCallbackHandler() returns null; callers have to check for that.
		switch (0) {
		case 1:
			callbackHandler = new VPSCallback();
			break;
		default:
			callbackHandler = null;
			break;
		}
		return callbackHandler;
	}

	/* choose activation handler for singleton config */
	private IActivationHandler createActivationHandler() {
		IActivationHandler activationHandler;
        // Selector 0 falls to the default and returns a StubActivationHandler, so unlike the
        // callback handler this one is never null.
        switch (0) {
            case 1:
                activationHandler = new CodeActivationHandler();
                break;
            case 2:
                activationHandler = new SilentCodeActivationHandler();
                break;
            case 3:
                activationHandler = new SilentCodeActivationHandler(true);
                break;
            case 4:
                activationHandler = new OperatorCodeActivationHandler();
                break;
            case 5:
                activationHandler = new CodeWithUserDataActivationHandler();
                break;
            case 6:
                activationHandler = new OperatorCodeWithUserDataActivationHandler();
                break;
            default:
                activationHandler = new StubActivationHandler();
                break;
        }
        return activationHandler;
	}

    /* choose tunnel handler for singleton config */
    private ITunnelHandler createTunnelHandler() {
        ITunnelHandler tunnelHandler;
        // Selector 0 picks StubTunnelHandler; only case 4 builds a real TunnelHandler.
        switch (0) {
            case 4:
                tunnelHandler = new TunnelHandler();
                break;
            default:
                tunnelHandler = new StubTunnelHandler();
                break;
        }
        return tunnelHandler;
    }

    /* choose report sender provider for singleton config */
    private IReportSenderProvider createReportSenderProvider() {
        IReportSenderProvider reportSenderProvider;
        switch (0) {
            case 4:
                // This case reuses the already-built activation handler by casting it. It only
                // works when createActivationHandler chose case 4 (OperatorCodeActivationHandler);
                // any other choice would throw ClassCastException while the singleton is being
                // built.
                reportSenderProvider = (OperatorCodeActivationHandler) getActivationHandler();
                break;
            default:
                reportSenderProvider = new StubReportSenderProvider();
                break;
        }
        return reportSenderProvider;
    }
}
