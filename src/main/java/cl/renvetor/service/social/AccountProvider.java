/*
 * Connects the application's XMPP manager to a single IAccountProviderListener. The constructor
 * registers the anonymous hub listener with the manager taken from VippieApplication. That
 * listener passes presence, vCard, connection and contact-added events on to mListener when one is
 * set, and drops roster and contact-removed events. The request, account, presence and contact
 * methods queue work on the inherited single-thread executor, so tasks run in submission order off
 * the caller's thread and report back through the same listener. release must be the last call: it
 * drains the executor, unregisters the hub listener and clears mManager.
 */
package cl.renvetor.service.social;

import cl.renvetor.VippieApplication;
import cl.renvetor.VippieDatabase;
import cl.renvetor.service.social.database.AccountDAO;
import cl.renvetor.service.xmpp.IXmppManager;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.XmppUri;
import cl.renvetor.service.xmpp.XmppVCard;
import cl.renvetor.service.xmpp.core.XmppManager;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AccountProvider extends BaseProvider implements IAccountProvider {

    static final String TAG = AccountProvider.class.getSimpleName(); 
    
    /**
     * Only one listener is held and setListener replaces it; while it is null, every event and
     * result is discarded.
     */
    private IAccountProviderListener mListener;

    /**
     * Taken once at construction. release sets it to null, so no method that uses it may be called
     * after release.
     */
    private IXmppManager mManager = VippieApplication.getXmppManager();
    
    /**
     * Kept in a field so release can remove the same instance the constructor registered.
     */
    private SocialHubListenerStub mHubListener = new SocialHubListenerStub() {

		@Override
		public void onMyPresenceChanged(XmppAccount data, int presence,
				String presenceStatus) {
			if (mListener != null) {
				mListener.onMyPresenceChanged(data, presence, presenceStatus);
			}
		}

		@Override
		public void onPresenceChanged(XmppAccount data, XmppPresence presence) {
			if (mListener != null) {
				mListener.onPresenceChanged(data, presence);
			}
		}

		@Override
		public void onVCard(XmppAccount accountData, XmppVCard vCard) {
			if (mListener != null)
				mListener.onVCard(accountData, vCard);
		}

		@Override
		public void onConnectionChanged(XmppAccount account,
				XmppManager.XmppLoginState state, XmppError error) {
			if (mListener != null) {
				mListener.onConnectionChanged(account, state, error);
			}
		}

		// Roster updates stop here; IAccountProviderListener has no callback for them, and the
		// same holds for contact removals below.
		@Override
		public void onRosterRetrieved(XmppAccount account, XmppRoster roster) {
			
    	}

		@Override
		public void onContactRemoved(XmppAccount account, String jid) {
			
		}
		
		@Override
		public void onContactAdded(XmppAccount account) {
			if (mListener != null) {
				mListener.onContactAdded(account);
			}
		}

	};
    
    
    /**
     * Registering here means hub events can arrive before setListener is called, and those events
     * are dropped because mListener is still null.
     */
    public AccountProvider() {
        mManager.addSocialHubListener(mHubListener);
    }
    
    @Override
    public void setListener(IAccountProviderListener providerListener) {
        mListener = providerListener;
    }

    /**
     * Runs synchronously on the caller's thread and counts rows through AccountDAO rather than
     * asking the manager.
     */
    @Override
    public int getAccountsCount() {
        return AccountDAO.getAccountsCount(VippieDatabase.getDatabase());
    }
    
    /**
     * The result arrives later through onAccountsRequested on the executor thread, and it is never
     * null because getAllAccounts substitutes an empty list.
     */
    @Override
    public void requestAllAccounts() {
        execute(new Runnable() {
            @Override
            public void run() {
                List<XmppAccount> accounts = getAllAccounts();
                notifyListener(accounts);
            }

            private void notifyListener(List<XmppAccount> accounts) {
                if (mListener != null) {
                    mListener.onAccountsRequested(accounts);
                }
            }
        });
    }
    
    /**
     * Synchronous, unlike requestAllAccounts, which wraps this same call in a queued task.
     */
    @Override
    public List<XmppAccount> getAllAccounts() {
    	// The manager stub (XMPP off) answers null, which means no accounts.
    	List<XmppAccount> accounts = mManager.getAccounts();
    	return accounts != null ? accounts : new ArrayList<XmppAccount>();
    }

    /**
     * State and error come from two separate manager calls made one after the other, then are
     * delivered together in a single onConnectionChanged.
     */
    @Override
    public void requestConnectionState(final XmppAccount account) {
        execute(new Runnable() {

            @Override
            public void run() {
                XmppManager.XmppLoginState loginState = mManager.requestConnectionState(account);
                XmppError error = mManager.requestConnectionError(account);
                notifyListener(account,loginState, error);
            }

            private void notifyListener(XmppAccount account, XmppManager.XmppLoginState loginState, XmppError error) {
                if (mListener != null) {
                    mListener.onConnectionChanged(account, loginState, error);
                }
            }
        });
    }
    
    /**
     * onAccountAdded fires only when the manager returns true; a false result produces no
     * callback, so the caller hears nothing. removeAccount and modifyAccount follow the same rule.
     */
    @Override
    public void addAccount(final XmppAccount account) {
        execute(new Runnable() {

            @Override
            public void run() {
                boolean modified = mManager.addAccount(account);
                if (modified) {
                    notifyListener(account);
                }
            }

            private void notifyListener(XmppAccount account) {
                if (mListener != null) {
                    mListener.onAccountAdded(account);
                }
            }
        });
    }

    @Override
    public void removeAccount(final XmppAccount account) {
        execute(new Runnable() {

            @Override
            public void run() {
                boolean modified = mManager.removeAccount(account);
                if (modified) {
                    notifyListener(account);
                }
            }

            private void notifyListener(XmppAccount account) {
                if (mListener != null) {
                    mListener.onAccountRemoved(account);
                }
            }
        });
    }

    @Override
    public void modifyAccount(final XmppAccount account) {
        execute(new Runnable() {

            @Override
            public void run() {
                boolean modified = mManager.modifyAccount(account);
                if (modified) {
                    notifyListener(account);
                }
            }

            private void notifyListener(XmppAccount account) {
                if (mListener != null) {
                    mListener.onAccountModified(account);
                }
            }
        });
    }

	/**
	 * The log line dereferences presence, so presence must be non-null or the task fails on the
	 * executor thread.
	 */
	@Override
	public void setPresence(final XmppAccount account, final XmppPresence presence) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				Log.d("Setting presence: "+ presence.getJid() + ", status: " +presence.getPresence() +", text: " + presence.getPresenceStatus());
				mManager.setPresence(account, presence);
			}
		};
		execute(run);
	}

	/**
	 * The jid is parsed into an XmppUri inside the task. An XmppException from parsing or adding
	 * is only printed and never reported to the listener.
	 */
	@Override
	public void addContact(final XmppAccount account, final String jid) {
		execute(new Runnable() {

			@Override
			public void run() {
				try {
					mManager.addContact(account, new XmppContact(XmppUri.parse(jid)));
				} catch (XmppException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Failures are logged as warnings and not passed to the listener, whatever their error code.
	 */
	@Override
	public void addContact(final XmppAccount account, final XmppContact xmppContact) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					mManager.addContact(account, xmppContact);
				} catch (XmppException e) {
					Log.w(e);
					if (e.getError().getErrorCode() == XmppError.ERROR_NOT_CONNECTED) {
					}
				}
			}

		});
	}

	/**
	 * The executor is drained before mManager is cleared because queued tasks read mManager when
	 * they run and would meet null if the order were swapped. The null check makes a second
	 * release skip unregistering.
	 */
	@Override
	public void release() {
		super.release();
		if (mManager != null) {
			mManager.removeSocialHubListener(mHubListener);
			mManager = null;
		}
	}
}
