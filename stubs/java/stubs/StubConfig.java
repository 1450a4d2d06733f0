/*
 * Stand-in support (not part of the product): reads the editable files in stubs/ that the
 * stand-ins share, accounts.properties (accounts and their tokens, the primary one first) and
 * settings.properties (ports and other settings). The folder is "stubs" under the working
 * directory unless the system property stubs.dir names another; a system property
 * "stubs.<key>" overrides a setting.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StubConfig {
    private StubConfig() {
    }

    public static File dir() {
        return new File(System.getProperty("stubs.dir", "stubs"));
    }

    /** The accounts in file order (the first is the primary account): username to token. */
    public static Map<String, String> accounts() {
        return read("accounts.properties");
    }

    /** Every line of settings.properties in file order: key to value. */
    public static Map<String, String> settings() {
        return read("settings.properties");
    }

    /** A setting from settings.properties, or its system property override, or the default. */
    public static String setting(String key, String defaultValue) {
        String value = System.getProperty("stubs." + key);
        if (value == null) {
            value = read("settings.properties").get(key);
        }
        return value != null ? value : defaultValue;
    }

    public static int intSetting(String key, int defaultValue) {
        return Integer.parseInt(setting(key, String.valueOf(defaultValue)));
    }

    private static Map<String, String> read(String name) {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        File file = new File(dir(), name);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                    continue;
                }
                entries.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        return entries;
    }
}
