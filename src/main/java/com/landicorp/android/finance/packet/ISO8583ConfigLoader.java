/*
 * Builds an ISO8583Config from an XML file opened through FileOpenHelper, optionally relative to a
 * current path. The compress root attribute is read first because the native config is created
 * with it. The loader then walks the parser's items, sending field layouts and padding to the
 * config and recording the application and area names.
 */
package com.landicorp.android.finance.packet;

import android.content.Context;

import com.landicorp.android.finance.packet.ISO8583ConfigParser.ApplicationName;
import com.landicorp.android.finance.packet.ISO8583ConfigParser.AreaName;
import com.landicorp.android.finance.packet.ISO8583ConfigParser.FieldConfig;
import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import java.io.InputStream;

public class ISO8583ConfigLoader {
	
	public ISO8583Config load(Context context, String path, FileOpenHelper dispatcher) {
		return load(context, null, path, dispatcher);
	}
	
	public ISO8583Config load(Context context, String currentPath, String path, FileOpenHelper dispatcher) {
		InputStream is = dispatcher.openRelativeInputFile(currentPath, path);
		ISO8583ConfigParser parser = new ISO8583ConfigParser(is);
		
		// Only the exact string "false" turns compression off; any other value, including "False",
		// leaves it on.
		boolean compress = !"false".equals(parser.getRootAttribute("compress"));
		@SuppressWarnings("resource")
		ISO8583Config config = new ISO8583Config(compress);
		
		while(!parser.isEnd()){
			Object obj = parser.nextConfig();
			// Null items are skipped; the parser's makeConfig returns null for version and
			// unrecognized elements.
			if(obj != null){
				if(obj instanceof FieldConfig){
					FieldConfig fc = (FieldConfig)obj;
					config.addFieldConfig(fc.getId(),
							fc.getRequestTypeInfo().getLengthType(),
							fc.getRequestTypeInfo().getLen(),
							fc.getRequestTypeInfo().isAlignRight(),
							fc.getRequestTypeInfo().isVarType(),
							fc.getRequestTypeInfo().isLongVar());
					// The response layout and padding are sent only when the field declared
					// respType or padding, and always after the request layout for the same id.
					if(fc.hasResponseType()){
						config.addResponseFieldConfig(fc.getId(),
								fc.getResponseTypeInfo().getLengthType(),
								fc.getResponseTypeInfo().getLen(),
								fc.getResponseTypeInfo().isAlignRight(),
								fc.getResponseTypeInfo().isVarType(),
								fc.getResponseTypeInfo().isLongVar());
					}
					if(fc.hasPadding()){
						config.setPadding(fc.getId(), fc.getPadding());
					}
				} else if (obj instanceof ApplicationName){
					ApplicationName tmp = (ApplicationName) obj;
					config.setApplicationName(tmp.get());
				} else if (obj instanceof AreaName){
					AreaName tmp = (AreaName) obj;
					config.setAreaName(tmp.get());
				}
			}
		}
		// Checked only after the whole file is read, so application and area may appear anywhere;
		// if one is repeated, the last value wins. A file missing either one fails here.
		if(config.getApplicationName() == null || config.getAreaName() == null){
			throw new ParserException("Packet需要写明application和area!");
		}
		return config;
	}
}
