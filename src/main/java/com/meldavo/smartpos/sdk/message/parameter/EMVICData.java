package com.meldavo.smartpos.sdk.message.parameter;

/**
 * The IC card's data as read from the card.
 */
public class EMVICData {

	private static EMVICData instance;

	private String cardSeqNo = "";

	public static synchronized EMVICData getEMVICInstance() {
		if (instance == null) {
			instance = new EMVICData();
		}
		return instance;
	}

	public String getCardSeqNo() {
		return cardSeqNo;
	}

	public void setCardSeqNo(String cardSeqNo) {
		this.cardSeqNo = cardSeqNo;
	}
}
