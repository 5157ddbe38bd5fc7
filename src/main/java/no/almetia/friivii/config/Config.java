package no.almetia.friivii.config;

/**
 * Server settings. Each value comes from a Java system property, so a run can point the app at
 * another server (for example the backend replacement on this machine).
 */
public class Config {

    public static final Config SERVER_CONFIG = new Config();

    public String getApiUrl() {
        return System.getProperty("friivii.api.url", "http://127.0.0.1:8089");
    }

    public String getGoogleApiKey() {
        return System.getProperty("friivii.google.api.key", "");
    }
}
