/*
 * Builds a TransactionSet from an XML configuration. The set parser yields lists of relative
 * paths, and each path is opened next to the set file and parsed into a Transaction. Each parsed
 * object is sorted by type into steps, global config, reversal handler or record handlers. Each
 * transaction then takes the set's area, application and controller where its own are null, and is
 * saved into the set. A single transaction can also be loaded from a stream and attached to an
 * existing set.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class TransactionConfigLoader {
	/**
	 * Opens the named file through the helper and parses it as a transaction set.
	 */
	public TransactionSet load(String p_xmlFile, FileOpenHelper p_handler)
			throws FileNotFoundException {
		InputStream is = p_handler.openInputFile(p_xmlFile);

		TransactionSetParser parser = new TransactionSetParser(is, p_xmlFile,
				p_handler);

		return this.loadInner(parser, p_xmlFile, p_handler);
	}

	/**
	 * Parses from an already-loaded DOM element; p_xmlFile is still passed because transaction
	 * paths are resolved relative to it.
	 */
	public TransactionSet load(String p_xmlFile, Element node,
			FileOpenHelper p_handler) throws FileNotFoundException {
		TransactionSetParser parser = new TransactionSetParser(node, p_xmlFile,
				p_handler);

		return this.loadInner(parser, p_xmlFile, p_handler);
	}

	/**
	 * Loads one transaction from a stream and applies the set's defaults before saving it into the
	 * set.
	 */
	public Transaction loadTransaction(InputStream is, TransactionSet transSet) {
		Transaction transaction = this.loadTransaction(is);
		this.attachToTransactionSet(transaction, transSet);
		return transaction;
	}

	private Transaction loadTransaction(InputStream is) {
		TransactionParser parser = new TransactionParser(is);

		Transaction transaction = new Transaction();

		// Pulls parsed objects until the parser ends; an object of any other type, or null, is
		// silently ignored.
		while (!parser.isEnd()) {
			Object config = parser.nextConfig();
			if (config instanceof TransactionStep) {
				transaction.addStep((TransactionStep) config);
			} else if (config instanceof TransactionGlobalConfig) {
				transaction
						.setGlobalConfig((TransactionGlobalConfig) config);
			} else if (config instanceof ReversalHandler) {
				transaction.setReversalHandler((ReversalHandler) config);
			} else if (config instanceof RecordHandler) {
				transaction.addRecordHandler((RecordHandler) config);
			}
		}

		// Area and application come from the transaction's own attributes and are null when
		// absent, which lets attachToTransactionSet fill them from the set.
		Map<String, String> attr = parser.getAttributes();
		transaction.setAttributes(attr);
		transaction.setName(parser.getName());
		transaction.setArea(attr.get("area"));
		transaction.setApplicationName(attr.get("application"));
		return transaction;
	}

	private Transaction loadTransaction(String currentXmlFile, String fileName,
			FileOpenHelper handler) throws FileNotFoundException {
		InputStream is = handler.openRelativeInputFile(currentXmlFile, fileName);
		// A null stream is turned into FileNotFoundException so callers of load see one error type
		// for a missing transaction file.
		if (is == null) {
			throw new FileNotFoundException();
		}
		try{
			return this.loadTransaction(is);
		}catch (ParserException exp) {
			// Only ParserException is caught: the failing file name goes to stderr and the
			// exception is rethrown, so the load still fails.
			System.err.println("[出错文件:" + fileName + "]");
			throw exp;
		}
	}

	private TransactionSet loadInner(TransactionSetParser parser,
			String p_xmlFile, FileOpenHelper handler)
			throws FileNotFoundException {

		TransactionSet transSet = new TransactionSet();

		String application = parser.getRootAttribute("application");
		String area = parser.getRootAttribute("area");
		String controller = parser.getRootAttribute("controller");

		transSet.setApplication(application);
		transSet.setArea(area);
		transSet.setController(controller);

		while (!parser.isEnd()) {
			@SuppressWarnings("unchecked")
			List<String> config = (List<String>) parser.nextConfig();
			// A null list or an empty path is only logged at debug level and skipped; the
			// remaining paths still load.
			if (config != null) {
				for (String path : config) {
					if (path.length() != 0) {
						Transaction transaction = loadTransaction(p_xmlFile,
								path, handler);
						attachToTransactionSet(transaction, transSet);
					} else {
						Log.d("FINANCE_TRANS","无效的配置信息");
					}
				}
			} else {
				Log.d("FINANCE_TRANS","无效的配置信息");
			}
		}
		return transSet;
	}

	private void attachToTransactionSet(Transaction transaction,
			TransactionSet transSet) {
		// Only null fields are filled, so a transaction's own value wins: with set area "A", a
		// transaction without an area gets "A", while one declaring "B" keeps "B".
		if (transaction.getArea() == null) {
			transaction.setArea(transSet.getArea());
		}
		if (transaction.getApplicationName() == null) {
			transaction.setApplicationName(transSet.getApplication());
		}
		// The controller is copied as an attribute only when the set defines one and the
		// transaction has no controller attribute.
		if (transSet.getController() != null) {
			String name = transaction.getAttribute("controller");
			if (name == null) {
				transaction.setAttribute("controller",
						transSet.getController());
			}
		}
		transSet.saveTransaction(transaction);
	}
}
