package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** The project's config assets, read as the framework's loader reads them, for the config tests. */
final class ConfigAssets {
	static final File CONFIG = new File("src/main/assets/config");

	static final FileOpenHelper ASSETS = new FileOpenHelper() {
		public InputStream openInputFile(String name) {
			return openRelativeInputFile(null, name);
		}

		public boolean isRelative(String name) {
			return true;
		}

		public InputStream openRelativeInputFile(String base, String rel) {
			try {
				return new FileInputStream(new File(CONFIG, rel));
			} catch (IOException e) {
				return null;
			}
		}

		public List<String> listDir(String base, String rel) {
			return Arrays.asList(new File(CONFIG, rel).list());
		}
	};

	private ConfigAssets() {
	}

	static Element element(File f, String tag) throws Exception {
		return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
				.getElementsByTagName(tag).item(0);
	}

	/** Activity where c is one, else null */
	static Class<?> superActivity(Class<?> c) {
		while (c != null && c != android.app.Activity.class) {
			c = c.getSuperclass();
		}
		return c;
	}
}
