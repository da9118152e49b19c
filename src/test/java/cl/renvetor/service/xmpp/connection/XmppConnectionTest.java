/*
 * Tests three XMPP pieces without a server: presence mapped to and from Smack, the command
 * executor's order, and the state handler's reconnection. FakeConnection records each connect as
 * one string in mConnects and sets mConnected. dropOnError fires the closed-on-error callback
 * through the inherited mListeners, which is how the handler learns of a drop. command builds
 * XmppCommands that put their name in a queue; one holds the executor on latches and one throws.
 */
package cl.renvetor.service.xmpp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cl.renvetor.AndroidHost;
import cl.renvetor.service.xmpp.XmppAccount;
import cl.renvetor.service.xmpp.XmppAvatarInfo;
import cl.renvetor.service.xmpp.XmppContact;
import cl.renvetor.service.xmpp.XmppError;
import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.XmppMessage;
import cl.renvetor.service.xmpp.XmppPresence;
import cl.renvetor.service.xmpp.XmppRoster;
import cl.renvetor.service.xmpp.XmppVCard;
import cl.renvetor.service.xmpp.command.XmppCommand;
import cl.renvetor.service.xmpp.connection.asmack.AsmackPresence;
import cl.renvetor.service.xmpp.core.XmppListenersNotifier;
import cl.renvetor.service.xmpp.core.XmppListenersNotifierProvider;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the XMPP jobs rest on, without a server: presence mapped to and from Smack, commands
 * run in priority order, and reconnection after the connection closed on error.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppConnectionTest {

	@After
	public void tearDown() {
		AndroidHost.reset();
	}

	@Test
	public void presenceMapsToAndFromSmack() {
		// presences and modes are parallel arrays, so index i pairs an app presence with the Smack
		// mode it should become.
		int[] presences = { XmppPresence.PRESENCE_AVAILABLE, XmppPresence.PRESENCE_AWAY,
				XmppPresence.PRESENCE_FREE_TO_CHAT, XmppPresence.PRESENCE_DO_NOT_DISTURB,
				XmppPresence.PRESENCE_AWAY_FOR_LONG_TIME };
		Presence.Mode[] modes = { Presence.Mode.available, Presence.Mode.away, Presence.Mode.chat,
				Presence.Mode.dnd, Presence.Mode.xa };
		for (int i = 0; i < presences.length; i++) {
			// Each check starts from an available packet, so the type check below shows that these
			// five presences keep it available and only set the mode.
			Presence sent = new Presence(Presence.Type.available);
			AsmackPresence.convertToAsmackPresence(presences[i], sent);
			assertEquals(Presence.Type.available, sent.getType());
			assertEquals(modes[i], sent.getMode());
			// Converting back from the packet must give the same presence, so each mapping is
			// checked in both directions.
			assertEquals(presences[i], AsmackPresence.convertFromAsmackPresence(sent));
		}
		Presence offline = new Presence(Presence.Type.available);
		// Offline is expressed through the packet type, not through a mode.
		AsmackPresence.convertToAsmackPresence(XmppPresence.PRESENCE_UNAVAILABLE, offline);
		assertEquals(Presence.Type.unavailable, offline.getType());

		Presence received = new Presence(Presence.Type.available);
		// The resource after the '/' is dropped, so getJid returns the bare address.
		received.setFrom("bob@xmpp.example/phone");
		received.setStatus("in a meeting");
		XmppPresence presence = AsmackPresence.createFromAsmackPresence(received);
		assertEquals("bob@xmpp.example", presence.getJid());
		assertEquals(XmppPresence.PRESENCE_AVAILABLE, presence.getPresence());
		assertEquals("in a meeting", presence.getPresenceStatus());
		assertEquals(XmppPresence.PRESENCE_UNAVAILABLE,
				AsmackPresence.convertFromAsmackPresence(new Presence(Presence.Type.unavailable)));
		// A type that is neither available nor unavailable maps to PRESENCE_UNKNOWN.
		assertEquals(XmppPresence.PRESENCE_UNKNOWN,
				AsmackPresence.convertFromAsmackPresence(new Presence(Presence.Type.subscribe)));
	}

	@Test
	public void commandsRunByPriorityThenInOrderAndPastFailures() throws Exception {
		FakeConnection connection = new FakeConnection();
		XmppListenersNotifierProvider provider = new XmppListenersNotifierProvider();
		XmppListenersNotifier notifier = new XmppListenersNotifier();
		provider.setNotifier(notifier);
		XmppCommandExecutor executor = new XmppCommandExecutor(connection, provider);
		BlockingQueue<String> runs = new LinkedBlockingQueue<String>();
		// busy signals that "first" is running, and release holds it there, so every later command
		// is queued while the executor is busy; without this the order would depend on timing.
		CountDownLatch busy = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);

		executor.schedule(command("first", XmppCommand.PRIORITY_NORMAL, runs, connection, notifier, busy, release));
		// Waits until "first" runs, so the five below are all waiting together when the executor
		// picks the next one.
		assertTrue(busy.await(2, TimeUnit.SECONDS));
		executor.schedule(command("low", XmppCommand.PRIORITY_LOW, runs, connection, notifier, null, null));
		executor.schedule(command("normal1", XmppCommand.PRIORITY_NORMAL, runs, connection, notifier, null, null));
		executor.schedule(command("failing", XmppCommand.PRIORITY_HIGH, runs, connection, notifier, null, null));
		executor.schedule(command("normal2", XmppCommand.PRIORITY_NORMAL, runs, connection, notifier, null, null));
		executor.schedule(command("high", XmppCommand.PRIORITY_HIGH, runs, connection, notifier, null, null));
		release.countDown();

		// "first" was already running; then the HIGH pair runs in the order scheduled, then the
		// NORMAL pair, then LOW. "high" runs right after "failing" throws, which shows the
		// executor goes on after an exception.
		for (String expected : new String[] { "first", "failing", "high", "normal1", "normal2", "low" }) {
			// poll returns null after two seconds, so a missing run fails the assertion and the
			// test does not hang.
			assertEquals(expected, runs.poll(2, TimeUnit.SECONDS));
		}
		executor.close();
	}

	@Test
	public void reconnectsAfterConnectionClosedOnError() throws Exception {
		XmppAccount account = new XmppAccount();
		account.setLogin("alice");
		account.setPassword("secret");
		account.setHost("gmail.com");
		account.setPort(5222);
		account.setResource("vippie");
		FakeConnection connection = new FakeConnection();
		final BlockingQueue<String> states = new LinkedBlockingQueue<String>();
		// The listener below adds to a thread-safe queue, since the handler may call it from other
		// threads.
		XmppConnectionStateHandler handler = new XmppConnectionStateHandler();

		handler.connectAndRetainConnectedState(account, connection, new IXmppConnectionStateHandler.IConnectionStateListener() {
			public void onConnecting() { states.add("connecting"); }
			public void onClosed(XmppConnection c) { states.add("closed"); }
			public void onConnected(XmppConnection c) { states.add("connected"); }
			public void onDisconnected(XmppConnection c) { states.add("disconnected"); }
			public void onConnectionError(XmppConnection c, XmppError e) { states.add("error " + e.getErrorCode()); }
		});
		assertEquals("connecting", states.poll(2, TimeUnit.SECONDS));
		assertEquals("connected", states.poll(2, TimeUnit.SECONDS));
		// gmail.com accounts go to talk.google.com with the login completed.
		String connect = "talk.google.com:5222 gmail.com alice@gmail.com secret vippie";
		// The recorded form is host:port, service name, login, password and resource; the SSL flag
		// is not recorded.
		assertEquals(connect, connection.mConnects.poll());

		// Clears mConnected and reports a socket disconnect, as if the server had dropped the
		// session.
		connection.dropOnError();
		assertEquals("disconnected", states.poll(2, TimeUnit.SECONDS));
		// The first retry comes by itself after 5 s.
		assertEquals("connecting", states.poll(7, TimeUnit.SECONDS));
		assertEquals("connected", states.poll(2, TimeUnit.SECONDS));
		// The retry calls connect again with the same values, not reConnect, since the next entry
		// is the full connect string.
		assertEquals(connect, connection.mConnects.poll());

		handler.close();
		assertEquals("closed", states.poll(2, TimeUnit.SECONDS));
		// Closing the handler also closes the connection, which clears mConnected.
		assertFalse(connection.mConnected);
		connection.dropOnError();
		// After close, a further drop must produce no state change within 200 ms.
		assertNull(states.poll(200, TimeUnit.MILLISECONDS));
	}

	private static XmppCommand command(final String name, int priority, final BlockingQueue<String> runs,
			final XmppConnection connection, final XmppListenersNotifier notifier,
			final CountDownLatch busy, final CountDownLatch release) {
		return new XmppCommand(null, priority) {
			@Override
			public void execute(XmppConnection c, XmppListenersNotifier l) throws XmppException {
				// Records whether the executor passed the same connection and notifier it was
				// built with, so a mismatch shows up in the order assertions.
				runs.add(c == connection && l == notifier ? name : name + " on the wrong connection");
				if (busy != null) {
					busy.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
						// If interrupted while held, the command returns without throwing.
						return;
					}
				}
				if (name.equals("failing")) {
					// Only the command named "failing" throws, and it throws after it has recorded
					// its run.
					throw new XmppException(new XmppError(XmppError.ERROR_NOT_CONNECTED));
				}
			}
		};
	}

	/** An XMPP session that connects at once and can be dropped as a server drops it. */
	private static class FakeConnection extends XmppConnection {
		final BlockingQueue<String> mConnects = new LinkedBlockingQueue<String>();
		/**
		 * volatile because the handler's threads write it and the test thread reads it.
		 */
		volatile boolean mConnected;

		void dropOnError() {
			mConnected = false;
			// mListeners is inherited from XmppConnection; this is the path by which the handler
			// hears of the drop.
			mListeners.onConnectionClosedOnError(this, new XmppError(XmppError.ERROR_SOCKET_DISCONNECTED));
		}

		@Override
		public void connect(String host, int port, String serviceName, String login, String password,
				String resource, boolean isSslEnabled) {
			mConnects.add(host + ":" + port + " " + serviceName + " " + login + " " + password + " " + resource);
			mConnected = true;
		}

		@Override
		public void reConnect() {
			// Recorded under its own name, so a reconnect made this way could be told apart from a
			// full connect.
			mConnects.add("reConnect");
		}

		@Override
		public void close() {
			mConnected = false;
		}

		@Override
		public boolean isConnected() {
			return mConnected;
		}

		@Override
		public void setPresence(int presence, String presenceStatus) {
		}

		@Override
		public void sendSubscriptionRequest(String jid) {
		}

		@Override
		public void acceptSubscriptionRequest(String jid) {
		}

		@Override
		public XmppRoster getRoster() {
			// The tests never use the roster or vCards, so null is enough here.
			return null;
		}

		@Override
		public XmppVCard getVCard(String jid) {
			return null;
		}

		@Override
		public void sendMessage(XmppMessage message) {
		}

		@Override
		public void downloadAvatar(XmppAvatarInfo avatarInfo) {
		}

		@Override
		public void addContact(XmppContact contact) {
		}

		@Override
		public void deleteContact(XmppContact contact) {
		}

		@Override
		public void editContact(XmppContact contact) {
		}
	}
}
