/*
 * Reads one template XML file, opened relative to an optional current path, and collects every
 * PrinterTemplate the parser yields into a new PrinterTemplateManager.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import java.io.InputStream;

public class PrinterTemplateLoader {

	public PrinterTemplateManager load(String xmlPath, FileOpenHelper opener){
		return load(null, xmlPath, opener);
	}

	public PrinterTemplateManager load(String curXmlPath, String xmlPath, FileOpenHelper opener) {
		InputStream inputStream	=	opener.openRelativeInputFile(curXmlPath, xmlPath);
		PrinterTemplateManager retManager	= new PrinterTemplateManager();
		PrinterTemplateParser	parser	=	new PrinterTemplateParser(inputStream);
		while(!parser.isEnd()){
			Object obj	=	parser.nextConfig();
			// Results that are not templates, such as the null returned for font declarations or
			// for a template without a name, are skipped.
			if(obj instanceof PrinterTemplate)
				retManager.addTemplate((PrinterTemplate)obj);
		}
		return retManager;
	}

}
