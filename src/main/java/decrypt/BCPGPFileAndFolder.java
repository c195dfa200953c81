/*
 * Loads the decrypt settings from the properties file named by system property appconfig (default
 * config/AppConfig.properties) and hands out its folders and file paths. checkAppConfigDecrypt
 * must run first, since until then config is empty. It creates the four folders before checking
 * the four files, so the folders exist even when the check fails. LOGGER is static and shared, and
 * ConvertMT940 logs its file moves through it.
 */
package decrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Settings and log of the decrypt programs: reads the config file named by system property
 * appconfig, creates its folders and checks that its files exist.
 */
public class BCPGPFileAndFolder {
    /**
     * Static, so every instance and ConvertMT940 write through the same logger.
     */
    static final Logger LOGGER = Logger.getLogger("decrypt");
    private final Properties config = new Properties();

    public void createLog() throws IOException {
        new File("log").mkdirs();
        // Appends to one log file relative to the working directory. Each call adds another
        // handler, so calling createLog twice writes every record twice.
        FileHandler handler = new FileHandler("log/decrypt.log", true);
        handler.setFormatter(new SimpleFormatter());
        LOGGER.addHandler(handler);
    }

    public Logger getLogger() {
        return LOGGER;
    }

    public void checkAppConfigDecrypt() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("appconfig", "config/AppConfig.properties"))) {
            config.load(in);
        }
        // mkdirs leaves existing folders alone. A missing folder key makes its getter throw
        // NullPointerException here.
        for (File folder : new File[] {getFolderDecrypt(), getFolderDecryptResult(), getFolderMt(), getFolderBackup()}) {
            folder.mkdirs();
        }
        // All missing files are collected, so one exception names every one, space-separated, for
        // example "a b".
        String missing = "";
        for (String file : new String[] {getFileMnemonic(), getFilePrivateKeyDecrypt(), getFilePublicKeyDecrypt(), getFilePassphraseDecrypt()}) {
            if (!new File(file).exists()) {
                LOGGER.log(Level.WARNING, "File {0} not found", file);
                missing += file + " ";
            }
        }
        if (!missing.isEmpty()) {
            throw new FileNotFoundException(missing.trim());
        }
    }

    /**
     * With the key absent, new File receives null and throws NullPointerException.
     */
    public File getFolderDecrypt() {
        return new File(config.getProperty("folderDecrypt"));
    }

    public File getFolderDecryptResult() {
        return new File(config.getProperty("folderDecryptResult"));
    }

    public File getFolderMt() {
        return new File(config.getProperty("folderMt"));
    }

    public File getFolderBackup() {
        return new File(config.getProperty("folderBackup"));
    }

    /**
     * Returns null when the key is absent or the config has not been loaded.
     */
    public String getFileMnemonic() {
        return config.getProperty("fileMnemonic");
    }

    public String getFilePrivateKeyDecrypt() {
        return config.getProperty("filePrivateKeyDecrypt");
    }

    public String getFilePublicKeyDecrypt() {
        return config.getProperty("filePublicKeyDecrypt");
    }

    public String getFilePassphraseDecrypt() {
        return config.getProperty("filePassphraseDecrypt");
    }
}
