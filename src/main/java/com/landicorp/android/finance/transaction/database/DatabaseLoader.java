/*
 * Builds a DatabaseManager from a database configuration file opened through FileOpenHelper. The
 * parser's root attributes set the file name and default table, then each parsed table and
 * statement is registered with the manager, and finally init opens the database and binds
 * everything to it. Registration must finish before init, because init reaches only the tables and
 * statements already added.
 */
package com.landicorp.android.finance.transaction.database;

import android.content.Context;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import java.io.InputStream;

/**<p>数据库配置文件加载器，可将数据库配置文件中配置的数据库表格、Statement全部加载到DatabaseManager中。</p>*/
public class DatabaseLoader {
	
	/**加载数据库配置文件。
	 * @param context 上下文
	 * @param name 配置文件名
	 * @param fileOpener 文件操作工具
	 * @return 返回DatabaseManager对象，DatabaseManager可用于操作数据库。
	 * @see DatabaseManager
	 * */
	public DatabaseManager load(Context context, String name, FileOpenHelper fileOpener) {
		// Delegates with a null current path, leaving it to the file opener to resolve the name on
		// its own.
		return load(context, null, name, fileOpener);
	}
	
	/**加载数据库配置文件。数据库配置文件的路径相对于currentPath。
	 * @param context 上下文
	 * @param currentPath 当前路径
	 * @param name 配置文件名
	 * @param fileOpener 文件操作工具
	 * @return 返回DatabaseManager对象，DatabaseManager可用于操作数据库。
	 * @see DatabaseManager
	 * */
	public DatabaseManager load(Context context, String currentPath, String name, FileOpenHelper fileOpener) {
	

		InputStream is = fileOpener.openRelativeInputFile(currentPath, name);
		
		DatabaseManager dbManager = new DatabaseManager();
		
		Object config = null;
		DatabaseConfigParser parser = new DatabaseConfigParser(is);
		dbManager.setDatabaseFileName(parser.getName());
		dbManager.setDefaultTableName(parser.getDefaultName());
		
		while (true) {
			if (parser.isEnd())
				break;
			// A ParserException is printed and the loop keeps going, so one bad entry does not
			// abort loading; a null result or isEnd ends the loop.
			try {
				config = parser.nextConfig();
				if (config == null)
					break;
				if (config instanceof DatabaseTable) {
					dbManager.addTable((DatabaseTable)config);
				} else if (config instanceof DatabaseStatement) {
					dbManager.addStatement((DatabaseStatement)config);
				}
			} catch (ParserException e) {
				e.printStackTrace();
			}
		}
		dbManager.init(context);
		
		return dbManager;
	}

}
