/*
 * Builds an in-memory trust store holding one CA certificate for SSL connections, read from the
 * file path given by the cert info. The constructor takes the store password from the cert info
 * and creates an empty keystore of the platform default type. install() then parses the CA file as
 * X.509, adds it as a trusted entry under a fixed alias and returns the store. Failures are
 * printed and reported as a null result rather than thrown.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class TrustCertInstall {

	private static final String TAG = "TrustCertInstall";

	private String mytruststore = "/mnt/sdcard/keystore/mytruststore";// truststore path
    
	private File truststoreFile = new File(mytruststore);

	private KeyStore keystore = null;

	/**
	 * Aliases this instance has added to or found in the store.
	 */
	private List<String> listAliase = new ArrayList<String>();

	private String trustPasswprd = null;// truststore password

	/**
	 * Becomes true once the store holds the CA certificate; later install() calls then return the
	 * same store without reading the file again.
	 */
	private boolean hasLoad = false;

	private SSLSocketConnection.CertInfo mcertInfo;

	public TrustCertInstall(SSLSocketConnection.CertInfo certInfo) {
		this.trustPasswprd = certInfo.getCAPassword();
		mcertInfo = certInfo;
		init();
	}

	private void init() {
		// hasLoad is still false when the constructor calls init(), so this path runs and
		// load(null, null) initialises an empty store, which KeyStore requires before entries can
		// be set.
		if (!hasLoad) {
			try {
				keystore = KeyStore.getInstance(KeyStore.getDefaultType());

				keystore.load(null, null);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			FileInputStream in = null;
			try {

				keystore = KeyStore.getInstance(KeyStore.getDefaultType());

				in = new FileInputStream(truststoreFile);

				keystore.load(in,
						trustPasswprd == null ? null : trustPasswprd
								.toCharArray());

				in.close();

				Log.d(TAG, "init mytruststore from a file");
				hasLoad = true;

				int myksize = keystore.size();
				Log.d(TAG, "myks size=" + Integer.toString(myksize));

				Enumeration<String> aliases = keystore.aliases();
				if (!aliases.hasMoreElements()) {
					Log.d(TAG, "no any aliases");
					return;
				}

				KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(
						trustPasswprd == null ? null : trustPasswprd
								.toCharArray());
				// Every alias is recorded and read back with the store password as its protection.
				while (aliases.hasMoreElements()) {
					String myalias = (String) aliases.nextElement();
					listAliase.add(myalias);

					KeyStore.Entry kstore_entry = keystore.getEntry(myalias, pp);

					Log.d(TAG, "extracted alias = " + myalias + ", entry="
							+ String.valueOf(kstore_entry.getClass()));
					
					if (kstore_entry instanceof KeyStore.TrustedCertificateEntry) {
						Log.d(TAG, "is trustEntry!");
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * install cert files
	 * 
	 * @return myKeyStore Instance, or null if the cert could not be installed
	 */
	public KeyStore install() {

		if (hasLoad)
			return keystore;

		KeyStore store = null;

		FileInputStream trustFile = null;

		// A fixed alias, so the store holds a single CA entry under this name.
		String alias = "FinanceCA";
		try {

			KeyStore.TrustedCertificateEntry tcEntry = null;
			CertificateFactory certFactory;
			X509Certificate cert;

			trustFile = new FileInputStream(mcertInfo.getCAFilePath());

			certFactory = CertificateFactory.getInstance("X.509");

			// Reads the first certificate in the stream, in PEM or DER form, and casts it to
			// X.509.
			cert = (X509Certificate) certFactory.generateCertificate(trustFile);

			tcEntry = new KeyStore.TrustedCertificateEntry(cert);

			// Trusted certificate entries carry no password, so no protection parameter is given.
			keystore.setEntry(alias, tcEntry, null);
			listAliase.add(alias);
			// Set only after the entry is stored, so a failed parse leaves install() free to retry
			// on a later call.
			hasLoad = true;
			store = keystore;

		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (trustFile != null)
					trustFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Null when the CA file is missing or the certificate or keystore step failed.
		return store;

	}

	/**
	 * save keystore to a file
	 * 
	 * @param truststorename
	 * @return KeyStore, or null if saving failed
	 */
	private KeyStore saveToFile(String truststorename) {
		KeyStore store = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(truststorename);

			// Writes the store under the same password it was loaded with, or with none when that
			// password is null.
			keystore.store(fos,
					trustPasswprd == null ? null : trustPasswprd.toCharArray());
			Log.d(TAG, "save mytruststore:" + truststorename);
			fos.flush();
			fos.close();
			store = keystore;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return store;
	}
}
