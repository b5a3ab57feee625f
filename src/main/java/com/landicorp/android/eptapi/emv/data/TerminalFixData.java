/*
 * Holds the terminal's fixed acquirer, country, currency and merchant category values as a CStruct
 * of fixed-width buffers with no length bytes. Each array setter copies through setBytes; the
 * reference currency exponent is a single byte stored as given.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The terminal's fixed EMV data: acquirer, country, currencies and merchant category.
 */
public class TerminalFixData extends CStruct {
	private static final long serialVersionUID = 1L;

	/**
	 * 6 bytes; the country, currency and category fields are 2 bytes each.
	 */
	private byte[] aquirerID = new byte[6];
	private byte[] countryCode = new byte[2];
	private byte[] transactionCurrency = new byte[2];
	private byte[] merchantCategoryCode = new byte[2];
	private byte[] referenceCurrency = new byte[2];
	private byte referenceCurrencyExp;

	public TerminalFixData() {
	}

	@Override
	protected String[] getDeclaredMemberNames() {
		// Member order here is the order of the struct's fields.
		return new String[] {"aquirerID", "countryCode", "transactionCurrency", "merchantCategoryCode", "referenceCurrency", "referenceCurrencyExp"};
	}

	public void setAquirerID(byte[] value) {
		setBytes(aquirerID, value);
	}

	public void setCountryCode(byte[] value) {
		setBytes(countryCode, value);
	}

	public void setTransactionCurrency(byte[] value) {
		setBytes(transactionCurrency, value);
	}

	public void setMerchantCategoryCode(byte[] value) {
		setBytes(merchantCategoryCode, value);
	}

	public void setReferenceCurrency(byte[] value) {
		// Paired with referenceCurrencyExp, the only single-byte member.
		setBytes(referenceCurrency, value);
	}

	public void setReferenceCurrencyExp(byte value) {
		this.referenceCurrencyExp = value;
	}
}
