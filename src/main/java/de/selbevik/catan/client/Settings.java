package de.selbevik.catan.client;

import de.selbevik.catan.server.AppServer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * As the login screen is the starting point for the login process and information is carried over from prior applications sessions, this class was introduced to manage the storage of those settings
 */
class Settings{
    private static final String FILE_NAME = "settings.properties";
    private static Settings INSTANCE; // using getSettings to obtain 1 instance only
    private Properties settings;
    private Settings(Properties properties){
        this.settings = properties;
        // A non-empty file is used as it is. Keys it lacks are not filled from defaults, and get
        // returns null for them.
        if(!properties.isEmpty()){
            return;
        }
        // else: nothing was loaded and we can predefine the default settings
        for(Options o : Options.values()){
            settings.setProperty(o.iniPropertyName, o.defaultValue);
        }
    }

    static Settings getSettings() throws IOException {
        if(INSTANCE != null){
            return INSTANCE;
        }
        Properties settingsFromFile = new Properties();
        // Relative path, resolved against the working directory. Other I/O errors leave INSTANCE
        // null, so the next call tries again.
        try (FileInputStream propsFile = new FileInputStream(FILE_NAME)){
            settingsFromFile.load(propsFile);
            INSTANCE = new Settings(settingsFromFile);
            return INSTANCE;
        } catch (FileNotFoundException exception) { // no settings file yet
            // A missing file counts as a first start, so every default is applied.
            INSTANCE = new Settings(settingsFromFile); // settings is empty anyway
            return INSTANCE;
        }
    }

    // typed access via the Options keys
    String get(Options option){
        return settings.getProperty(option.iniPropertyName);
    }

    void set(Options option, String value){
        settings.setProperty(option.iniPropertyName, value);
    }

    void saveToDisk() throws IOException {
        try (OutputStream output = new FileOutputStream(FILE_NAME)){
            // The null comment still leaves the date line that Properties.store always writes. The
            // file is overwritten each time.
            settings.store(output, null);
        }
    }

    /**
     * enum equivalent to INI Key of properties file
     */
    enum Options{
        NAME("username", "user"),
        /**
         * Generated once when the enum initialises. It only survives a restart after saveToDisk
         * has stored it.
         */
        UUID("uuid", java.util.UUID.randomUUID().toString()),
        SERVER("server_address", "%s:%d".formatted(AppServer.DEFAULT_HOSTNAME, AppServer.DEFAULT_PORT));

        private final String iniPropertyName;
        private final String defaultValue;

        Options(String iniPropertyName, String defaultValue) {
            this.iniPropertyName = iniPropertyName;
            this.defaultValue = defaultValue;
        }
    }
}
