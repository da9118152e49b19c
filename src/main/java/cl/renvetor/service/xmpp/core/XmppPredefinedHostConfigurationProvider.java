/*
 * Builds XMPP connection settings from a login, host, port and service name. A host-specific
 * factory is used when the host matches a key in the static registry, and the plain factory is
 * used otherwise. The registry is filled at class load with the Gmail and Facebook factories;
 * registerFactory adds more but rejects blank or already-present hosts. The host-specific
 * configurations override getters: Gmail completes a bare login and a blank service name and
 * points at its own server, while Facebook only replaces the server host.
 */
package cl.renvetor.service.xmpp.core;

import cl.renvetor.util.StringUtils;

import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;

public class XmppPredefinedHostConfigurationProvider
{
	/**
	 * Keyed by each factory's getHost value. Lookups use the caller's host exactly, so "Gmail.com"
	 * would not match "gmail.com" and falls to the default.
	 */
	private static final Map<String, ConnectionConfigurationFactory> mConfigurationFactories = new HashMap<String, XmppPredefinedHostConfigurationProvider.ConnectionConfigurationFactory>();
	/**
	 * Used when no key matches. Its getHost returns null, so it can never be registered.
	 */
	private static final ConnectionConfigurationFactory DEFAULT_FACTORY = new ConnectionConfigurationFactory();

	static
	{
		init();
	}

	private static void init()
	{
		ConnectionConfigurationFactory[] factories = { new GmailConnectionConfigurationFactory(),
				new FacebookConnectionConfigurationFactory() };
		for (ConnectionConfigurationFactory f : factories)
		{
			mConfigurationFactories.put(f.getHost(), f);
		}
	}

	public void registerFactory(ConnectionConfigurationFactory factory)
	{
		final String host = factory.getHost();
		// Rejecting existing keys means the built-in Gmail and Facebook entries cannot be
		// replaced. A factory that keeps the base null host also fails here.
		if (StringUtils.isNullOrEmptyWhenTrimmed(host) || mConfigurationFactories.containsKey(host))
			throw new IllegalArgumentException(String.format("Host: %s", host));
		mConfigurationFactories.put(host, factory);
	}

	/**
	 * The configuration stores the arguments as given, but subclasses change what the getters
	 * report; for example, host "gmail.com" yields getHost "talk.google.com".
	 */
	public ConnectionConfiguration getConfiguration(String login, String host, int port, String serviceName)
	{
		ConnectionConfigurationFactory factory = mConfigurationFactories.get(host);
		if (factory != null)
		{
			Log.d(String.format("XMPP - using predefined configuration for: %s", host));
		}
		else
		{
			factory = DEFAULT_FACTORY;
		}
		
		return factory.createConfiguration(login, host, port, serviceName);
	}

	public static class GmailConnectionConfigurationFactory extends ConnectionConfigurationFactory
	{
		@Override
		public ConnectionConfiguration createConfiguration(String login, String host, int port, String serviceName)
		{
			return new GmailConnectionConfiguration(login, host, port, serviceName);
		}

		@Override
		public String getHost()
		{
			return GmailConnectionConfiguration.HOST;
		}
	}

	public static class FacebookConnectionConfigurationFactory extends ConnectionConfigurationFactory
	{
		@Override
		public ConnectionConfiguration createConfiguration(String login, String host, int port, String serviceName)
		{
			return new FacebookConnectionConfiguration(login, host, port, serviceName);
		}

		@Override
		public String getHost()
		{
			return FacebookConnectionConfiguration.HOST;
		}
	}

	public static class ConnectionConfiguration
	{
		private String mLogin;
		private String mHost;
		private int mPort;
		private String mServiceName;

		public ConnectionConfiguration(String login, String host, int port, String serviceName)
		{
			super();
			mLogin = login;
			mHost = host;
			mPort = port;
			mServiceName = serviceName;
		}

		public String getLogin()
		{
			return mLogin;
		}

		public String getHost()
		{
			return mHost;
		}

		public int getPort()
		{
			return mPort;
		}

		public String getServiceName()
		{
			return mServiceName;
		}
	}

	public static class ConnectionConfigurationFactory
	{
		/**
		 * Null marks a factory with no host key, which registerFactory refuses.
		 */
		public String getHost()
		{
			return null;
		}

		public ConnectionConfiguration createConfiguration(String login, String host, int port, String serviceName)
		{
			return new ConnectionConfiguration(login, host, port, serviceName);
		}
	}

	private static class GmailConnectionConfiguration extends ConnectionConfiguration
	{
		private static final String HOST = "gmail.com";

		public GmailConnectionConfiguration(String login, String host, int port, String serviceName)
		{
			super(login, host, port, serviceName);
		}

		@Override
		public String getLogin()
		{
			String login = super.getLogin();

			// -----
			// Appends @gmail.com when the login has no domain part
			// -----
			String defaultPostfix = "@gmail.com";
			if (login.indexOf("@") < 0)
			{
				login = login + defaultPostfix;
			}

			return login;
		}

		@Override
		public String getHost()
		{
			// The connection goes to this server, while the service name (defaulting to
			// "gmail.com") stays the account's domain.
			return "talk.google.com";
		}

		/**
		 * Returns gmail.com when service name is not set
		 */
		@Override
		public String getServiceName()
		{
			String serviceName = super.getServiceName();
			if (StringUtils.isNullOrEmptyWhenTrimmed(serviceName))
			{
				serviceName = HOST;
			}

			return serviceName;
		}
	}

	private static class FacebookConnectionConfiguration extends ConnectionConfiguration
	{
		private static final String HOST = "facebook.com";

		public FacebookConnectionConfiguration(String login, String host, int port, String serviceName)
		{
			super(login, host, port, serviceName);
		}

		@Override
		public String getHost()
		{
			// Only the server host is replaced; login and service name pass through unchanged.
			return "chat.facebook.com";
		}
	}
}
