/* Backend replacement (stubs/server): a small local stand-in for the app's backend server, not the real one.
 * Settings of the replacement, read from stubserver.properties. */
package com.mimelor.stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Settings {

    public static final String FILE_NAME = "stubserver.properties";

    public final String host;
    public final int port;
    public final String path;
    public final String appId;
    public final String publicKey;
    public final String privateKey;
    public final boolean authCheck;
    public final int sessionMinutes;
    public final String dateFormat;
    public final String seed;
    public final boolean logRequests;

    public Settings(Properties p) {
        host = p.getProperty("host", "127.0.0.1").trim();
        port = Integer.parseInt(p.getProperty("port", "18080").trim());
        path = p.getProperty("path", "/api").trim();
        appId = p.getProperty("appid", "").trim();
        publicKey = p.getProperty("public_key", "").trim();
        privateKey = p.getProperty("private_key", "").trim();
        authCheck = Boolean.parseBoolean(p.getProperty("auth_check", "true").trim());
        sessionMinutes = Integer.parseInt(p.getProperty("session_minutes", "0").trim());
        dateFormat = p.getProperty("date_format", "yyyy-MM-dd HH:mm:ss").trim();
        seed = p.getProperty("seed", "seed.json").trim();
        logRequests = Boolean.parseBoolean(p.getProperty("log_requests", "false").trim());
    }

    /** Base of every URL this server hands out, e.g. http://127.0.0.1:18080 */
    public String baseUrl() {
        return "http://" + host + ":" + port;
    }

    /** Reads stubserver.properties from the class path, else from stubs/server/resources. */
    public static Settings load() throws IOException {
        Properties p = new Properties();
        InputStream in = Settings.class.getClassLoader().getResourceAsStream(FILE_NAME);
        if (in == null) {
            File f = new File("stubs/server/resources/" + FILE_NAME);
            if (!f.isFile()) {
                throw new IOException(FILE_NAME + " not found on the class path nor in stubs/server/resources");
            }
            in = new FileInputStream(f);
        }
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return new Settings(p);
    }

    /** Opens a resource named in the settings: class path first, then as a file (relative to stubs/server/resources too). */
    public static InputStream open(String name) throws IOException {
        InputStream in = Settings.class.getClassLoader().getResourceAsStream(name);
        if (in != null) {
            return in;
        }
        File f = new File(name);
        if (!f.isFile()) {
            f = new File("stubs/server/resources/" + name);
        }
        if (!f.isFile()) {
            throw new IOException(name + " not found");
        }
        return new FileInputStream(f);
    }
}
