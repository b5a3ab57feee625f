/*
 * Builds a new PBOC transaction object for a type name and configures it from the attribute map
 * and from the merchant and terminal values stored in the context. Names are matched exactly and
 * case-sensitively, and an unknown name gives null.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.finance.transaction.TransactionContext;

import java.util.Map;

/**
 * 默认的pboc流程工厂
 */
public class DefaultPBOCFactory implements PBOCFactory {

	@Override
	public PBOCTransaction createTransaction(String emvTransType,
			TransactionContext context, Map<String, String> attrs) {
		PBOCTransaction pboc = null;
		if (emvTransType.equals("SALE")) {
			pboc = new PBOCSale();
		} else if (emvTransType.equals("VOID")) {
			pboc = new PBOCVoid();
		} else if (emvTransType.equals("PRE_AUTH")) {
			pboc = new PBOCPreAuth();
		} else if (emvTransType.equals("CHECK_BALANCE")) {
			pboc = new PBOCBalance();
		} else if (emvTransType.equals("EC_LOAD")) {
			pboc = new PBOCECLoad();
		} else if (emvTransType.equals("EC_LOAD_CASH")) {
			pboc = new PBOCECLoadCash();
		} else if (emvTransType.equals("EC_LOAD_CASH_VOID")) {
			pboc = new PBOCECLoadCashVoid();
		} else if (emvTransType.equals("EC_LOAD_U")) {
			pboc = new PBOCECLoadU();
		} else if (emvTransType.equals("TRANSFER_ACCOUNT")) {
			pboc = new PBOCTransferAccount();
		} else if (emvTransType.equals("EC_BALANCE")) {
			pboc = new PBOCECBalance();
		} else if (emvTransType.equals("SIMPLE")) {
			pboc = new PBOCSimple();
		} else if (emvTransType.equals("qPBOC_SALE")) {
			pboc = new QPBOCSale();
		}
		// setConfigs here always returns true, so in this class only an unknown name leads to
		// null. An overriding setConfigs can reject a transaction by returning false.
		if (pboc != null && !setConfigs(pboc, context, attrs))
			pboc = null;
		return pboc;
	}

	public boolean setConfigs(PBOCTransaction pboc, TransactionContext context, Map<String, String> attrs) {
		// Both attrs and context are dereferenced, so neither may be null. Keys that are absent
		// leave the transaction's defaults in place.
		String emvProcCode = attrs.get("emvProcCode");
		if (emvProcCode != null) {
			pboc.setProcCode(emvProcCode);
		}
		// Only the exact lowercase string "true" turns an option on. When onlySupportEC is set,
		// supportEC is never read.
		if ("true".equals(attrs.get("onlySupportEC"))) {
			pboc.setOnlySupportEC();
		} else if ("true".equals(attrs.get("supportEC"))) {
			pboc.setSupportEC(true);
		}
		if ("true".equals(attrs.get("supportPBOCFirst"))) {
			pboc.setSupportPBOCFirst(true);
		}
		pboc.setMerchantId(context.getPersistenceValue("merchantId"));
		pboc.setMerchantName(context.getPersistenceValue("merchantName"));
		pboc.setTerminalId(context.getPersistenceValue("terminalId"));
		return true;
	}

}
