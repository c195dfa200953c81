/*
 * Runs the three decrypt programs end to end and checks the config, conversion and error rules
 * they rely on. setUp writes a config that points at four folders under a JUnit temporary folder
 * and at key files in the test resources, publishes it through system property appconfig, and runs
 * checkAppConfigDecrypt so the folders exist. Each end-to-end test copies one encrypted statement
 * in as a.pgp and b.asc, runs a main, and compares the MT940 output and the final folder contents.
 * The failure test runs each main in its own JVM to read its exit status.
 */
package decrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each program on a config of its own in a temporary folder, then the rules and error paths
 * that the programs rest on.
 */
public class BCPGPDecryptTest {
    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    private static final String RESOURCES = "src/test/resources/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File decrypt;
    private File result;
    private File mt;
    private File backup;
    private File passphrase;

    @Before
    public void setUp() throws Exception {
        decrypt = new File(tmp.getRoot(), "decrypt");
        result = new File(tmp.getRoot(), "result");
        mt = new File(tmp.getRoot(), "mt");
        backup = new File(tmp.getRoot(), "backup");
        passphrase = tmp.newFile("passphrase.txt");
        // failedDecryptExitsWithError overwrites this file with "wrong" to make decryption fail.
        Files.write(passphrase.toPath(), "secret\n".getBytes());
        Properties config = new Properties();
        config.setProperty("folderDecrypt", decrypt.getPath());
        config.setProperty("folderDecryptResult", result.getPath());
        config.setProperty("folderMt", mt.getPath());
        config.setProperty("folderBackup", backup.getPath());
        // Relative to the working directory and not copied into the temporary folder, so it must
        // exist or setUp fails.
        config.setProperty("fileMnemonic", "config/mnemonic.properties");
        config.setProperty("filePrivateKeyDecrypt", RESOURCES + "secret.asc");
        config.setProperty("filePublicKeyDecrypt", RESOURCES + "public.asc");
        config.setProperty("filePassphraseDecrypt", passphrase.getPath());
        File file = tmp.newFile("AppConfig.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            config.store(out, null);
        }
        // A JVM-wide property, so it stays set for later tests and is passed on to child JVMs.
        System.setProperty("appconfig", file.getPath());
        new BCPGPFileAndFolder().checkAppConfigDecrypt();
    }

    private void dropStatements() throws Exception {
        // The same statement is copied under two extensions, so the programs are expected to take
        // both .pgp and .asc inputs.
        for (String name : new String[] {"a.pgp", "b.asc"}) {
            Files.copy(Paths.get(RESOURCES + "stmt.asc"), new File(decrypt, name).toPath());
        }
    }

    private void assertConverted(String adminCode) throws Exception {
        for (String name : new String[] {"a.pgp", "b.asc"}) {
            // The closing balance follows from 1000000,00 + 250000,00 - 50000,50 = 1199999,50.
            // Each output is the input name plus ".txt", and its :20: line is the name up to the
            // first dot.
            assertEquals(Arrays.asList(":20:" + name.charAt(0), ":25:1234567890", ":28C:1", ":60F:C261215IDR1000000,00",
                    ":61:261215C250000,00NTRFNONREF", ":86:Transfer in", ":61:261215D50000,50N" + adminCode + "NONREF", ":86:Admin fee",
                    ":62F:C261215IDR1199999,50"), Files.readAllLines(new File(mt, name + ".txt").toPath()));
        }
        // Every input and every result file must have moved to backup.
        assertEquals(0, decrypt.list().length);
        assertEquals(0, result.list().length);
        String[] backedUp = backup.list();
        Arrays.sort(backedUp);
        assertArrayEquals(new String[] {"a.pgp", "a.pgp.txt", "b.asc", "b.asc.txt"}, backedUp);
    }

    private void writeNegativeStatement() throws Exception {
        // Opening balance -100.00 with one debit of 50.25.
        Files.write(new File(result, "neg.pgp.txt").toPath(), Arrays.asList("1234567890;IDR;20261215;-100.00", "20261215;D;50.25;ADM;Fee"));
    }

    @Test
    public void decryptMapsCodesThroughMnemonic() throws Exception {
        dropStatements();
        BCPGPDecrypt.main(new String[0]);
        // Expects the mnemonic file to map ADM to CHG.
        assertConverted("CHG");
    }

    @Test
    public void decryptMAPKeepsCodes() throws Exception {
        dropStatements();
        BCPGPDecryptMAP.main(new String[0]);
        assertConverted("ADM");
    }

    @Test
    public void decryptOVOKeepsCodes() throws Exception {
        dropStatements();
        BCPGPDecryptOVO.main(new String[0]);
        assertConverted("ADM");
    }

    @Test
    public void wrongPasswordThrows() {
        // Registers the "BC" provider that the decryptor's builders name.
        Security.addProvider(new BouncyCastleProvider());
        BCPGPDecryptor decryptor = new BCPGPDecryptor();
        decryptor.setPrivateKeyFilePath(RESOURCES + "secret.asc");
        decryptor.setPassword("wrong");
        decryptor.setSigned(true);
        decryptor.setSigningPublicKeyFilePath(RESOURCES + "public.asc");
        assertThrows(PGPException.class, () -> decryptor.decryptFile(RESOURCES + "stmt.asc", new File(tmp.getRoot(), "out.txt").getPath()));
    }

    @Test
    public void failedDecryptExitsWithError() throws Exception {
        dropStatements();
        Files.write(passphrase.toPath(), "wrong".getBytes());
        for (String main : new String[] {"BCPGPDecrypt", "BCPGPDecryptMAP", "BCPGPDecryptOVO"}) {
            // The child JVM gets the same config path and classpath, so it reads the same wrong
            // passphrase.
            Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dappconfig=" + System.getProperty("appconfig"),
                    "-cp", System.getProperty("java.class.path"), "decrypt." + main).inheritIO().start();
            assertEquals(1, run.waitFor());
        }
    }

    @Test
    public void configCreatesFoldersAndNeedsItsFiles() {
        // Deleting mt checks that the folders are created again before the missing passphrase file
        // raises the exception.
        mt.delete();
        passphrase.delete();
        assertThrows(FileNotFoundException.class, () -> new BCPGPFileAndFolder().checkAppConfigDecrypt());
        assertTrue(mt.isDirectory());
    }

    @Test
    public void negativeBalancesAreDebits() throws Exception {
        writeNegativeStatement();
        new ConvertMT940().convertDecryptMAP(decrypt, result, mt, backup);
        List<String> lines = Files.readAllLines(new File(mt, "neg.pgp.txt").toPath());
        // Index 3 is :60F: and index 6 is :62F:. -100.00 gives D with 100,00, and after the debit
        // -150.25 gives 150,25.
        assertEquals(":60F:D261215IDR100,00", lines.get(3));
        assertEquals(":62F:D261215IDR150,25", lines.get(6));
    }

    @Test
    public void emptyDecryptFolderConvertsNothing() throws Exception {
        writeNegativeStatement();
        // With the decrypt folder empty, the MAP program is expected to write nothing and leave
        // the existing result file in place.
        BCPGPDecryptMAP.main(new String[0]);
        assertEquals(0, mt.list().length);
        assertTrue(new File(result, "neg.pgp.txt").exists());
    }
}
