package decrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * MT940 conversion that maps each line's code through the mnemonic file.
 */
public class ConvertMT940bC extends ConvertMT940 {

    public void convertDecrypt(String fileMnemonic, File folderDecrypt, File folderDecryptResult, File folderMt, File folderBackup) throws IOException {
        Properties mnemonic = new Properties();
        try (InputStream in = new FileInputStream(fileMnemonic)) {
            mnemonic.load(in);
        }
        convert(mnemonic, folderDecrypt, folderDecryptResult, folderMt, folderBackup);
    }

    /**
     * Moves each file of from whose name begins with name, i.e. the decrypted result of that input.
     */
    public void moveFileSplit(String name, File from, File to, String fromName, String toName) throws IOException {
        for (String file : from.list()) {
            if (file.startsWith(name)) {
                moveFile(file, from, to, fromName, toName);
            }
        }
    }
}
