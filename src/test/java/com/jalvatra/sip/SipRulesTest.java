/*
 * Checks three rules against the app's own objects under Robolectric. The first is how
 * SipUri.parse splits name-addr text, plain URIs and phone numbers. The second is that a CPIM body
 * made by MessageCPIM is unwrapped again by ContentTypeHandler for the message listeners. The
 * third is how the codec manager turns the settings switches into priorities. The last two tests
 * use the application-wide SIP manager and settings from VippieApplication, and tearDown resets
 * the host after every test.
 */
package com.jalvatra.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cl.renvetor.AndroidHost;
import cl.renvetor.VippieApplication;
import cl.renvetor.settings.SettingsEditor;

/**
 * Rules the SIP classes carry: addresses as the SIP stack sends them, CPIM message bodies, codec
 * priorities from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SipRulesTest {

	@After
	public void tearDown() {
		AndroidHost.reset();
	}

	@Test
	public void parsesAddressesAsTheStackSendsThem() {
		// Parameters after ';' are dropped and the port stays part of the host.
		// getUriStringWithScheme rebuilds sip:user@host from what is kept.
		SipUri withParams = SipUri.parse("sip:bob@sip.example:5060;transport=tcp");
		assertEquals("bob", withParams.getUser());
		assertEquals("sip.example:5060", withParams.getHost());
		assertEquals("sip:bob@sip.example:5060", withParams.getUriStringWithScheme());

		// In the name-addr form, the quotes around the display name and the tag parameter after
		// '>' belong to neither name, user nor host.
		SipUri named = SipUri.parse("\"Bob Smith\" <sip:bob@sip.example>;tag=a1");
		assertEquals("Bob Smith", named.getDisplayName());
		assertEquals("bob", named.getUser());
		assertEquals("sip.example", named.getHost());

		// For a bare number with spaces, the user keeps the '+' and loses the spaces, so '+56 2
		// 1234' gives '+5621234'. The host is left empty.
		SipUri number = SipUri.parse("+56 2 1234");
		assertEquals("+5621234", number.getUser());
		assertTrue(number.isPhoneNumber() && number.hasEmptyHost());
		// Angle brackets with no name in front give a null display name, not an empty string.
		assertNull(SipUri.parse("<sip:alice@sip.example>").getDisplayName());
	}

	@Test
	public void cpimMessageIsReadBackAsItsText() throws Exception {
		ISipManager sipManager = VippieApplication.getSipManager();
		sipManager.open();
		final List<ISipMessagesManager.Message> received = new ArrayList<ISipMessagesManager.Message>();
		// Collects whatever the message manager passes on. The send callback is not needed for
		// this check.
		sipManager.getMassagesManager().registerListener(new ISipMessagesManager.MessagesManagerListener() {
			@Override
			public void onNewMessage(ISipMessagesManager messageManager, ISipMessagesManager.Message message) {
				received.add(message);
			}

			@Override
			public void onSendMessage(ISipMessagesManager messageManager, ISipMessagesManager.Message message,
					long groupId) {
			}
		});
		SipUri alice = SipUri.parse("\"Alice\" <sip:alice@sip.example>");
		// Wraps text from alice to bob. new Date(0) must come out as 1970-01-01T00:00:00Z, so the
		// time is written in UTC. The CRLF pair inside the text checks that a blank line in the
		// message survives the headers' own blank line.
		ISipMessagesManager.Message cpim = new MessageCPIM().generate(SipUri.parse("sip:bob@sip.example"), alice,
				new Date(0), "Hi\r\n\r\nBob");
		assertEquals("message/cpim", cpim.getContentType());
		assertTrue(cpim.getBody(), cpim.getBody().startsWith("From: \"Alice\" <sip:alice@sip.example>\r\n"
				+ "To: <sip:bob@sip.example>\r\nDateTime: 1970-01-01T00:00:00Z\r\n"));

		// The content type is given as 'Message/CPIM', so the match must ignore case. The listener
		// must receive text/plain with the original text and alice as sender.
		ContentTypeHandler.handleContent(sipManager, new ISipMessagesManager.Message("Message/CPIM", alice, "1",
				cpim.getBody()));
		assertEquals(1, received.size());
		assertEquals("text/plain", received.get(0).getContentType());
		assertEquals("Hi\r\n\r\nBob", received.get(0).getBody());
		assertEquals(alice, received.get(0).getUri());
	}

	@Test
	public void disabledCodecsGetPriorityZero() {
		// The switches are committed before initCodecs, which builds the codec list from the
		// settings.
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		settings.setSetting("settings_key_PCMU_8000", true);
		settings.setSetting("settings_key_G729", false);
		settings.setSetting("settings_key_H264_116", true);
		settings.commit();
		ISipCodecsManager codecs = VippieApplication.getSipManager().getCodecsManager();
		codecs.initCodecs();

		Map<String, Integer> priorities = new HashMap<String, Integer>();
		for (ISipCodecsManager.Codec codec : codecs.getCodecs()) {
			priorities.put(codec.getName(), codec.getPriority());
		}
		// An enabled PCMU/8000 gets priority 12 and a disabled G729 gets 0. A missing codec name
		// would unbox null and throw.
		assertEquals(12, (int) priorities.get("PCMU/8000"));
		assertEquals(0, (int) priorities.get("G729"));
		// Video is off in this build.
		assertEquals(0, (int) priorities.get("H264/116"));
	}
}
