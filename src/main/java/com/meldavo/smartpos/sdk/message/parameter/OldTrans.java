/*
 * Holds the original sale that a reversal refers to. ISO8583Controller.chongZheng fills it from
 * the original's packed fields, and begin replaces it with a new instance when newTrans is set.
 */
package com.meldavo.smartpos.sdk.message.parameter;

/**
 * The original transaction that a reversal refers to, as read back from its message.
 */
public class OldTrans {

	private int transType;
	private int oldTrace;
	private int oldBatch;
	private String oldProcesscode = "";
	/**
	 * The entry mode byte, for example 0x02 from F22 digits 02.
	 */
	private byte oldEntryMode;
	/**
	 * chongZheng sets it to four characters, month then day.
	 */
	private String oldTransDate = "";
	/**
	 * oldAuthCode, oldTID and reversalReason have no setter, so they keep these starting values:
	 * empty strings and 0.
	 */
	private String oldAuthCode = "";
	private String oldTID = "";
	private int reversalReason;
	private byte[] oldResponseCode = new byte[0];

	public int getTransType() { return transType; }
	public void setTransType(int transType) { this.transType = transType; }
	public int getOldTrace() { return oldTrace; }
	public void setOldTrace(int oldTrace) { this.oldTrace = oldTrace; }
	public int getOldBatch() { return oldBatch; }
	public void setOldBatch(int oldBatch) { this.oldBatch = oldBatch; }
	public String getOldProcesscode() { return oldProcesscode; }
	public void setOldProcesscode(String oldProcesscode) { this.oldProcesscode = oldProcesscode; }
	public byte getOldEntryMode() { return oldEntryMode; }
	public void setOldEntryMode(byte oldEntryMode) { this.oldEntryMode = oldEntryMode; }
	public String getOldTransDate() { return oldTransDate; }
	public void setOldTransDate(String oldTransDate) { this.oldTransDate = oldTransDate; }
	public String getOldAuthCode() { return oldAuthCode; }
	public String getOldTID() { return oldTID; }
	public int getReversalReason() { return reversalReason; }
	public void setOldResponseCode(byte[] oldResponseCode) { this.oldResponseCode = oldResponseCode; }
}
