/*
 * Tests ISOPackager.unpack on replies built from the SDK's own requests. A request from an
 * ISO8583Controller is read back as hex, parsed by the Iso8583 helper and turned into a reply with
 * field 39 set to "00". The test may then change one field, packs the reply and passes it to
 * unpack with the shared UtilFor8583 instance. Each test asserts whether unpack returns true or
 * false, and the settlement test also reads the response code held in util.trans afterwards.
 */
package com.meldavo.smartpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldavo.smartpos.sdk.message.ISO8583Engine;
import com.meldavo.smartpos.sdk.message.control.ISO8583Controller;
import com.meldavo.smartpos.sdk.message.iso8583.ISOPackager;
import com.meldavo.smartpos.sdk.message.parameter.UtilFor8583;
import com.meldavo.smartpos.sdk.util.StringUtil;
import com.meldavo.smartpos.stub.apmp.Iso8583;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ISOPackagerTest {

	private static final String MERCHANT = "898310048990001";
	private static final String TERMINAL = "10000001";

	/**
	 * Relies on controller.toString() giving the request as hex. Setting field 39 to "00" means an
	 * untouched reply differs from the request only as a reply does, so any field a test changes
	 * afterwards is the only difference.
	 */
	private Iso8583 replyTo(ISO8583Controller controller) {
		Iso8583 reply = Iso8583.parse(StringUtil.hexString2bytes(controller.toString())).reply();
		reply.setText(39, "00");
		return reply;
	}

	/**
	 * Every call makes a new controller for the same MERCHANT and TERMINAL, the two values the
	 * mismatch test alters in fields 42 and 41.
	 */
	private ISO8583Controller controller() {
		return ISO8583Engine.getInstance(RuntimeEnvironment.getApplication()).generateISO8583Controller(MERCHANT,
				TERMINAL, true);
	}

	@Test
	public void unpackRefusesAReplyThatDoesNotMatchTheRequest() throws Exception {
		ISO8583Controller sale = controller();
		sale.consume(StandInTestBase.card("6222020200000000001", 2500));
		UtilFor8583 util = UtilFor8583.getInstance();
		// The untouched reply must unpack, so each false result below can only come from the one
		// change made to that reply.
		assertTrue(ISOPackager.unpack(replyTo(sale).pack(), util));

		// Each variant starts from a fresh reply and changes one thing: the message type, field 3,
		// field 4 (2501 against the 2500 the sale sent), field 41 or field 42.
		Iso8583 wrongType = replyTo(sale);
		wrongType.mti = "0230";
		Iso8583 wrongCode = replyTo(sale);
		wrongCode.setDigits(3, "310000");
		Iso8583 wrongAmount = replyTo(sale);
		wrongAmount.setDigits(4, "000000002501");
		Iso8583 wrongTerminal = replyTo(sale);
		wrongTerminal.setText(41, "10000002");
		Iso8583 wrongMerchant = replyTo(sale);
		wrongMerchant.setText(42, "898310048990002");
		for (Iso8583 reply : new Iso8583[] { wrongType, wrongCode, wrongAmount, wrongTerminal, wrongMerchant }) {
			assertFalse(ISOPackager.unpack(reply.pack(), util));
		}
	}

	@Test
	public void aFieldThatFailsToParseFailsTheUnpackAndA16DigitAccountNumberParses() throws Exception {
		ISO8583Controller balance = controller();
		balance.getBalance(StandInTestBase.card("6222020200000001", 0));
		Iso8583 reply = replyTo(balance);
		// Field 2 is set to the 16-digit card number, so the first assertion shows an account
		// number of that length parses.
		reply.setDigits(2, "6222020200000001");
		UtilFor8583 util = UtilFor8583.getInstance();
		assertTrue(ISOPackager.unpack(reply.pack(), util));
		// Field 54 now ends in 'X', a non-digit, and the whole unpack is expected to return false
		// because of that one field.
		reply.setText(54, "1002156C00000000001X");
		assertFalse(ISOPackager.unpack(reply.pack(), util));
	}

	@Test
	public void settlementIsApprovedOnlyWhenTheHostFindsBothTotalsBalanced() throws Exception {
		ISO8583Controller settlement = controller();
		settlement.transBatch();
		UtilFor8583 util = UtilFor8583.getInstance();
		// "%030d" of 0 gives thirty zeros, used as each of the two totals blocks.
		String totals = String.format("%030d", 0);
		// Field 48 is each totals block followed by one flag character. For "21" that is 30 zeros,
		// "2", 30 zeros, "1", 62 characters in all. Only "11" is expected to leave response code
		// "00"; the other two still unpack but leave it empty.
		for (String flags : new String[] { "11", "21", "12" }) {
			Iso8583 reply = replyTo(settlement);
			reply.setDigits(48, totals + flags.charAt(0) + totals + flags.charAt(1));
			assertTrue(ISOPackager.unpack(reply.pack(), util));
			// The flags are the assertion message, so a failure names the case.
			assertEquals(flags, flags.equals("11") ? "00" : "", new String(util.trans.getResponseCode()));
		}
	}
}
