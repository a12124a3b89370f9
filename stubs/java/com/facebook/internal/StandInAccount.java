/* Part of the Facebook SDK stand-in (not the real library): the one account that stand-in log-ins
 * sign in as. Its /me fields come from the settings file facebook-account.properties, read from the
 * class path, or else from stubs/facebook-account.properties under the working directory. */
package com.facebook.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public final class StandInAccount {

	public static final String RESOURCE = "facebook-account.properties";
	public static final String FILE = "stubs/facebook-account.properties";

	private StandInAccount() {
	}

	/** Reads the settings file afresh on each call, so edits apply to the next log-in. */
	public static Properties load() throws IOException {
		InputStream in = StandInAccount.class.getClassLoader() != null
				? StandInAccount.class.getClassLoader().getResourceAsStream(RESOURCE) : null;
		if (in == null) {
			File file = new File(FILE);
			if (!file.isFile()) {
				throw new IOException("Stand-in Facebook account settings not found: class path resource " + RESOURCE
						+ " or file " + file.getAbsolutePath());
			}
			in = new FileInputStream(file);
		}
		try {
			Properties account = new Properties();
			account.load(new InputStreamReader(in, "UTF-8"));
			if (account.getProperty("id", "").trim().length() == 0) {
				throw new IOException("Stand-in Facebook account settings give no id");
			}
			return account;
		} finally {
			in.close();
		}
	}
}
