package com.meldavo.smartpos.sdk.message.iso8583;

/**
 * The China UnionPay POS field table, bits 0 (message type) to 65.
 */
public class CUPPack {

	private static final int N = ISOPackager.ATTN, LLN = N | ISOPackager.FLLVAR,
			LLLN = N | ISOPackager.FLLLVAR, AN = ISOPackager.ATTAN, LLLAN = AN | ISOPackager.FLLLVAR,
			ANS = ISOPackager.ATTANS, LLANS = ANS | ISOPackager.FLLVAR, LLLANS = ANS | ISOPackager.FLLLVAR,
			B = ISOPackager.ATTBIN;

	public static final ISOTable[] isotable = {
			new ISOTable(N, 4), // 0 message type
			new ISOTable(B, 64), // 1 bitmap
			new ISOTable(LLN, 19), // 2 primary account number
			new ISOTable(N, 6), // 3 processing code
			new ISOTable(N, 12), // 4 amount
			new ISOTable(N, 12), // 5
			new ISOTable(N, 12), // 6
			new ISOTable(N, 10), // 7
			new ISOTable(N, 8), // 8
			new ISOTable(N, 8), // 9
			new ISOTable(N, 8), // 10
			new ISOTable(N, 6), // 11 trace number
			new ISOTable(N, 6), // 12 local time
			new ISOTable(N, 4), // 13 local date
			new ISOTable(N, 4), // 14 expiry
			new ISOTable(N, 4), // 15 settlement date
			new ISOTable(N, 4), // 16
			new ISOTable(N, 4), // 17
			new ISOTable(N, 4), // 18
			new ISOTable(N, 3), // 19
			new ISOTable(N, 3), // 20
			new ISOTable(N, 3), // 21
			new ISOTable(N, 3), // 22 entry mode
			new ISOTable(N, 3), // 23 card sequence number
			new ISOTable(N, 3), // 24
			new ISOTable(N, 2), // 25 condition code
			new ISOTable(N, 2), // 26 PIN capture code
			new ISOTable(N, 1), // 27
			new ISOTable(AN, 9), // 28
			new ISOTable(AN, 9), // 29
			new ISOTable(AN, 9), // 30
			new ISOTable(AN, 9), // 31
			new ISOTable(LLN, 11), // 32 acquirer code
			new ISOTable(LLN, 11), // 33
			new ISOTable(LLANS, 28), // 34
			new ISOTable(LLN, 37), // 35 track 2
			new ISOTable(LLLN, 104), // 36 track 3
			new ISOTable(AN, 12), // 37 reference number
			new ISOTable(AN, 6), // 38 auth code
			new ISOTable(AN, 2), // 39 response code
			new ISOTable(LLLANS, 999), // 40
			new ISOTable(ANS, 8), // 41 terminal id
			new ISOTable(ANS, 15), // 42 merchant id
			new ISOTable(ANS, 40), // 43
			new ISOTable(LLANS, 25), // 44 issuer and acquirer
			new ISOTable(LLANS, 76), // 45
			new ISOTable(LLLANS, 999), // 46
			new ISOTable(LLLANS, 999), // 47
			new ISOTable(LLLN, 322), // 48 additional data
			new ISOTable(AN, 3), // 49 currency
			new ISOTable(AN, 3), // 50
			new ISOTable(AN, 3), // 51
			new ISOTable(B, 8), // 52 PIN block, in bytes
			new ISOTable(N, 16), // 53 security control
			new ISOTable(LLLAN, 20), // 54 balance
			new ISOTable(LLLANS, 255), // 55 IC data
			new ISOTable(LLLANS, 999), // 56
			new ISOTable(LLLANS, 999), // 57
			new ISOTable(LLLANS, 100), // 58
			new ISOTable(LLLANS, 600), // 59
			new ISOTable(LLLN, 17), // 60 reserved
			new ISOTable(LLLN, 29), // 61 original transaction
			new ISOTable(LLLANS, 512), // 62 reserved
			new ISOTable(LLLANS, 163), // 63 reserved
			new ISOTable(B, 8), // 64 MAC, in bytes
			new ISOTable(B, 8), // 65
	};
}
