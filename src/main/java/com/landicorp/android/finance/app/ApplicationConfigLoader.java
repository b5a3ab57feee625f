/*
 * Reads an application XML file whose root is Application and turns each recognised child element
 * into a config object. Most elements are built by a matching loader from the file named in their
 * src attribute; TransactionSet is built from the element itself. An anonymous BaseParser subclass
 * maps tag names to these builders. The loop in load then sorts the results by type into an
 * ApplicationConfig. Packet configs are the exception and go to the shared PacketFactory instead.
 */
package com.landicorp.android.finance.app;

import android.content.Context;
import android.util.Pair;

import com.landicorp.android.finance.packet.ISO8583ConfigLoader;
import com.landicorp.android.finance.packet.PacketConfig;
import com.landicorp.android.finance.transaction.CodeDescriptor;
import com.landicorp.android.finance.transaction.TransactionConfigLoader;
import com.landicorp.android.finance.transaction.TransactionSet;
import com.landicorp.android.finance.transaction.communicate.PacketFactory;
import com.landicorp.android.finance.transaction.database.DatabaseLoader;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateLoader;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.w3c.dom.Element;

class ApplicationConfigLoader {
	
	
	public ApplicationConfig load(final Context context, String xmlFile, FileOpenHelper helper) throws ParserException {
		final InputStream is = helper.openInputFile(xmlFile);
		final FileOpenHelper copyHelper = helper;
		BaseParser parser = new BaseParser(is, "Application") {
			@Override
			protected Object makeConfig(Element node) throws ParserException {
				String name = node.getTagName();
				if (name.equals("Print"))
					return makePrintConfig(node);
				else if (name.equals("Database"))
					return makeDatabaseConfig(node);
				else if (name.equals("TransactionSet"))
					return makeTransactionSetConfig(node);
				else if (name.equals("Description"))
					return makeCodeDescription(node);
				else if (name.equals("PacketConfig"))
					return makePacketConfig(node);
				// Unrecognised tags give null, which the loop in load skips.
				return null;
			}
			
			private Object makePrintConfig(Element node) {
				PrinterTemplateLoader loader = new PrinterTemplateLoader();
				return loader.load(xmlFile, getAttribute(node, "src"), copyHelper);
			}
			
			private Object makeDatabaseConfig(Element node) {
				DatabaseLoader loader = new DatabaseLoader();
				return loader.load(context, xmlFile, getAttribute(node, "src"), copyHelper);
			}
			
			private Object makeTransactionSetConfig(Element node) {
				TransactionConfigLoader loader = new TransactionConfigLoader();
				try {
					return loader.load(xmlFile, node, copyHelper);
				} catch (FileNotFoundException e) {
					// A missing transaction file is only printed and becomes null, so loading goes
					// on and the transaction set stays unset.
					e.printStackTrace();
				}
				return null;
			}
			
			private Object makeCodeDescription(Element node) {
				// Reads the attribute directly and opens the file relative to the application XML
				// file.
				String path = node.getAttribute("src");
				InputStream is = copyHelper.openRelativeInputFile(xmlFile, path);
				DescriptionParser parser = new DescriptionParser(is);
				CodeDescriptor desc = new CodeDescriptor();
				// Each code element becomes a name/text pair. Any other element comes back null
				// and is skipped.
				while(!parser.isEnd()) {
					Pair<String, String> p = (Pair<String, String>) parser.nextConfig();
					if (p != null) {
						desc.setCodeConfig(p.first, p.second);
					}
				}
				return desc;
			}
			
			private Object makePacketConfig(Element node) {
				ISO8583ConfigLoader loader = new ISO8583ConfigLoader();
				return loader.load(context, xmlFile, getAttribute(node, "src"), copyHelper);
			}
		};
		// A setting stays unset when the file has no element for it.
		final ApplicationConfig config = new ApplicationConfig();
		while(!parser.isEnd()) {
			// Objects of any type not listed below are dropped.
			Object obj = parser.nextConfig();
			if (obj != null) {
				if (obj instanceof PrinterTemplateManager) {
					config.setPrinterTemplateManager((PrinterTemplateManager)obj);
				} else if (obj instanceof DatabaseManager) {
					config.setDatabaseManager((DatabaseManager)obj);
				} else if (obj instanceof TransactionSet) {
					config.setTransactionSet((TransactionSet)obj);
				} else if (obj instanceof CodeDescriptor) {
					config.setCodeDescriptor((CodeDescriptor)obj);
				} else if (obj instanceof PacketConfig) {
					// Packet configs are added to the process-wide default factory as a side
					// effect of loading. They are not part of the returned config.
					PacketFactory.getDefaultFactory().addConfig((PacketConfig)obj);
				}
			}
		}	
		return config;
	}
}
