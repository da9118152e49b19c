/*
 * Checks how Uri.parse splits text into user and host and when the result counts as valid. It then
 * checks that a recycled instance carries nothing old into the next parse, and that a Parcel round
 * trip keeps every field.
 */
package com.jalvatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.apache.http.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Parsing of the numbers and addresses that the dialer, the contacts and the SIP stack pass on.
 */
@RunWith(RobolectricTestRunner.class)
public class UriTest {

	@Test
	public void parsesAddressAndNumber() {
		Uri address = Uri.parse("sip:alice@sip.example");
		assertEquals("alice", address.getUser());
		assertEquals("sip.example", address.getHost());
		assertTrue(address.isValid());

		// A number without a host is not valid, yet its URI string is the bare number with no
		// scheme or host.
		Uri number = Uri.parse("+5622345678");
		assertEquals("+5622345678", number.getUser());
		assertNull(number.getHost());
		assertFalse(number.isValid());
		assertEquals("+5622345678", number.getUriString());
	}

	/**
	 * Text that is only whitespace throws org.apache.http.ParseException instead of giving an
	 * empty Uri.
	 */
	@Test(expected = ParseException.class)
	public void refusesBlankInput() {
		Uri.parse("   ");
	}

	@Test
	public void recycledUriComesBackWithNewValuesOnly() {
		// As the test name implies, parse may hand back the recycled instance, so neither the old
		// display name nor ';transport=tcp' may show in the result.
		Uri first = new Uri("bob", "old.example", "Bob", ";transport=tcp");
		first.recycle();
		Uri reused = Uri.parse("carol@new.example");
		assertEquals("carol@new.example", reused.getUriString());
		assertNull(reused.getDisplayName());
	}

	@Test
	public void survivesParcel() {
		Uri uri = new Uri("dave", "sip.example", "Dave", ";user=phone");
		Parcel parcel = Parcel.obtain();
		uri.writeToParcel(parcel, 0);
		// Reading starts at the current data position, so it is moved back to 0 after writing.
		parcel.setDataPosition(0);
		Uri copy = Uri.CREATOR.createFromParcel(parcel);
		assertEquals(uri, copy);
		assertEquals("Dave", copy.getDisplayName());
	}
}
