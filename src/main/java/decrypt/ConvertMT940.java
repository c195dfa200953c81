/*
 * Turns each semicolon-separated statement in the result folder into an MT940-style file of the
 * same name in the MT folder. The first line holds account, currency, date and opening balance.
 * Each later line holds date, D or C, amount, a code and a narrative. The balance is updated line
 * by line and written as the closing balance. Then the result file and its source in the decrypt
 * folder are moved to backup. The MAP and OVO entries pass an empty mnemonic, so codes stay as
 * they are.
 */
package decrypt;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Converts the decrypted statements of the result folder to MT940 files in the MT folder, then
 * moves each statement and its source to the backup folder.
 */
public class ConvertMT940 {

    public void convertDecryptMAP(File folderDecrypt, File folderDecryptResult, File folderMt, File folderBackup) throws IOException {
        convert(new Properties(), folderDecrypt, folderDecryptResult, folderMt, folderBackup);
    }

    public void convertDecryptOVO(File folderDecrypt, File folderDecryptResult, File folderMt, File folderBackup) throws IOException {
        convert(new Properties(), folderDecrypt, folderDecryptResult, folderMt, folderBackup);
    }

    /**
     * Converts every file of folderDecryptResult, mapping each line's code through mnemonic.
     */
    protected void convert(Properties mnemonic, File folderDecrypt, File folderDecryptResult, File folderMt, File folderBackup) throws IOException {
        // list() returns null for a missing folder, which throws here. Every entry is read, and an
        // empty file fails at lines.get(0).
        for (String name : folderDecryptResult.list()) {
            List<String> lines = Files.readAllLines(new File(folderDecryptResult, name).toPath());
            String[] head = lines.get(0).split(";");
            // Drops the first two characters, for example 20261215 becomes 261215.
            String date = head[2].substring(2);
            BigDecimal balance = new BigDecimal(head[3]);
            List<String> mt = new ArrayList<>();
            // Reference is the name up to its first dot, so "a.pgp.txt" gives "a".
            mt.add(":20:" + name.split("\\.")[0]);
            mt.add(":25:" + head[0]);
            mt.add(":28C:1");
            mt.add(":60F:" + getBalance(balance, date, head[1]));
            for (String line : lines.subList(1, lines.size())) {
                String[] field = line.split(";");
                BigDecimal amount = new BigDecimal(field[2]);
                // Only "D" subtracts; any other marker adds.
                balance = "D".equals(field[1]) ? balance.subtract(amount) : balance.add(amount);
                // A code missing from mnemonic is written unchanged.
                mt.add(":61:" + field[0].substring(2) + field[1] + getAmount(amount) + "N" + mnemonic.getProperty(field[3], field[3]) + "NONREF");
                mt.add(":86:" + field[4]);
            }
            // For example, opening -100.00 with a D of 50.25 gives -150.25, written as
            // ":62F:D261215IDR150,25".
            mt.add(":62F:" + getBalance(balance, date, head[1]));
            Files.write(new File(folderMt, name).toPath(), mt);
            moveFile(name, folderDecryptResult, folderBackup, "DECRYPT RESULT", "BACKUP");
            // Removes the last four characters, the ".txt", so "a.pgp.txt" moves "a.pgp" from the
            // decrypt folder.
            moveFile(name.substring(0, name.length() - 4), folderDecrypt, folderBackup, "DECRYPT", "BACKUP");
        }
    }

    private static String getBalance(BigDecimal balance, String date, String currency) {
        // The sign picks D or C, and the amount is always written unsigned.
        return (balance.signum() < 0 ? "D" : "C") + date + currency + getAmount(balance);
    }

    private static String getAmount(BigDecimal amount) {
        // Keeps the BigDecimal scale, so 1000000.00 becomes "1000000,00".
        return amount.abs().toPlainString().replace('.', ',');
    }

    public void moveFile(String name, File from, File to, String fromName, String toName) throws IOException {
        File file = new File(from, name);
        // A file that is not there is skipped without a log entry. An existing target is replaced.
        if (file.exists()) {
            Files.move(file.toPath(), new File(to, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            BCPGPFileAndFolder.LOGGER.log(Level.INFO, "File {0} moved from {1} to {2}", new Object[] {name, fromName, toName});
        }
    }
}
