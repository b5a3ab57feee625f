/*
 * Prints one printer template, named by the "template" extra, as soon as the screen first resumes.
 * The template is looked up in the application's template manager and printed with a new
 * transaction context, a printer logic context and the idle handler. Any exception while printing,
 * including a missing template, ends the print through onPrintFinish.
 */
package com.landicorp.android.unionpay;

import android.content.Intent;
import android.os.Bundle;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.printer.PrinterLogicContext;
import com.landicorp.android.finance.transaction.printer.PrinterTemplate;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;

public class PrintParaActivity extends BasePrintActivity{
	private String template;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		template = intent.getStringExtra("template");
	}


	@Override
	protected void onFirstResume() {
		super.onResume();
		// No table query or empty-table text is given, only the template name.
		printByTemplate(template,"","");
	}

	@Override
	protected void printByTemplate(String temp,String tableSql,String empty){
		super.printByTemplate(temp,tableSql,empty);
		FinanceApplication app = (FinanceApplication)getApplication();
		PrinterTemplateManager manager = app.getPrinterTemplateManager();
		PrinterTemplate template = manager.getTemplate(temp);
		// A fresh transaction context is created for each print call.
		DefaultTransactionContext transactionContext = app.createTransactionContext(this, this);
		try {
			LogicContext printerLogicContext = new PrinterLogicContext(this,transactionContext,app.getDatabaseManager());
			template.print(printerLogicContext, getIdleHandler(), this);
		}catch (Exception e){
			e.printStackTrace();
			onPrintFinish();
		}
	}

}
