/*
 * Feeds the app's SMS receiver with hand-built GSM PDUs and collects the codes it broadcasts in
 * SMS_RECEIVED_ACTION intents. The template stored under "template" decides which bodies yield a
 * code. pdu is package-visible and static, so ValidateActivityTest reuses it to deliver the
 * service's real SMS text.
 */
package com.valrevio.zero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

	/** A GSM SMS-DELIVER PDU from +34600000000 with a UCS-2 body. */
	static byte[] pdu(String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no SMSC
		out.write(0x04); // SMS-DELIVER
		out.write(11); // originating address: 11 digits, international
		out.write(0x91);
		out.writeBytes(new byte[] { 0x43, 0x06, 0x00, 0x00, 0x00, (byte) 0xF0 });
		out.write(0x00); // PID
		out.write(0x08); // UCS-2
		out.writeBytes(new byte[] { 0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00 });
		// The body is written as UTF-16BE after a single length byte holding its byte count, so
		// "AB12C9" takes 12 bytes; the length only fits one byte while the body stays within 127
		// characters.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		out.write(text.length);
		out.writeBytes(text);
		return out.toByteArray();
	}

	private List<String> codesFor(String body) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu(body) });
		Device.app().sendBroadcast(sms);
		Device.waitFor(() -> true);
		List<String> codes = new ArrayList<String>();
		// The broadcast list covers the whole test, not just this call, so codes add up across
		// calls. That is why the last check expects both AB12C9 and XY34Z0.
		for (Intent i : shadowOf(Device.app()).getBroadcastIntents())
			if ("SMS_RECEIVED_ACTION".equals(i.getAction()))
				codes.add(i.getStringExtra("code"));
		return codes;
	}

	@Test
	public void smsMatchingTheTemplateBroadcastsItsCode() throws Exception {
		// The template comes from the service and is stored where the receiver reads it.
		String template = Device.post("sms_template", "").optString("template");
		Device.app().getSharedPreferences("app_data", 0).edit().putString("template", template).commit();
		// A body that does not follow the template yields no code.
		assertEquals(List.of(), codesFor("Hello, your code is AB12C9"));
		assertEquals(List.of("AB12C9"), codesFor(template.replace("[#CODE#]", "AB12C9")));

		// A template with regex characters around the code is read as plain text
		Device.app().getSharedPreferences("app_data", 0).edit().putString("template", "(+34) Code? [#CODE#]").commit();
		assertEquals(List.of("AB12C9", "XY34Z0"), codesFor("(+34) Code? XY34Z0"));
	}
}
