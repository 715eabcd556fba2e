package com.meldavo.smartpos.sdk.message.parameter;

/**
 * Keeps the IC card public keys (CAPK) and EMV parameters current with the host.
 */
public class CapkManager {

	/**
	 * Called on each sign-in reply: the keys and parameters that the host holds may have
	 * changed, so they are to be checked against it again.
	 */
	public static void updateParams() {
		UtilFor8583.getInstance().trans.setIcParamsCapkCheckNeed(true);
	}
}
