package decrypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.logging.Level;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;

/**
 * Decrypts signed PGP files from the decrypt folder, then runs the MT940 conversion once for the
 * whole batch.
 */
public class BCPGPDecrypt {
    private static String pass;
    private static File fileName;
    private static BCPGPFileAndFolder fileAndFolder = new BCPGPFileAndFolder();

    public static void main(String[] args) throws Exception {

        // The Bouncy Castle provider must be registered before any PGP call below.
        Security.addProvider(new BouncyCastleProvider());

        // The log is created here, so this must run before anything that writes a warning.
        checkFileAndFolder();


        try {
            File dir = fileAndFolder.getFolderDecrypt();
            String[] fileList = dir.list();

            if(fileList.length == 0){
                fileAndFolder.getLogger().warning("Nothing file to Dencrypt");
                return;
            }

            for (String name : fileList) {
                fileName = new File(name);
                System.out.println(fileName);

                 // contains matches anywhere in the name, so "a.pgp.bak" is decrypted too; other
                 // files are logged and left in place.
                 if (fileName.getName().contains(".asc") || fileName.getName().contains(".gpg") || fileName.getName().contains(".pgp")) { // only PGP file names are decrypted
                     decryptSignedFile();
                     System.out.println("test");
                     fileAndFolder.getLogger().log(Level.INFO, "File {0} encrypted", name);
                 } else {
                     fileAndFolder.getLogger().warning("Please check input file.");
                     System.out.println("Eror");
                 }
            }
        }catch (PGPException ex){
            // A PGPException ends the whole batch: later files are skipped, conversion never runs,
            // and the exit status is 1.
            fileAndFolder.getLogger().warning(ex.toString());
            System.exit(1);
        }
        // This runs only after every listed file has been handled.
        convertMT940();
    }

    public static void checkFileAndFolder() throws Exception {
        fileAndFolder.createLog();
        fileAndFolder.checkAppConfigDecrypt();
    }

    public static String getPassDecrypt() throws FileNotFoundException, IOException {
        // Line breaks at the end of the file are not part of the passphrase; the file is
        // read again for each input.
        pass = new String(Files.readAllBytes(Paths.get(fileAndFolder.getFilePassphraseDecrypt()))).replaceAll("[\r\n]+$", "");//return all line to pass variable
        return pass;
    }

    public static void decryptSignedFile() throws Exception {
        BCPGPDecryptor decryptor = new BCPGPDecryptor();
        decryptor.setPrivateKeyFilePath(fileAndFolder.getFilePrivateKeyDecrypt());
        decryptor.setPassword(getPassDecrypt());
        decryptor.setSigned(true);
        decryptor.setSigningPublicKeyFilePath(fileAndFolder.getFilePublicKeyDecrypt());
        // Output keeps the input name plus ".txt", so "stmt.pgp" becomes "stmt.pgp.txt" in the
        // result folder.
        decryptor.decryptFile(fileAndFolder.getFolderDecrypt() + "/" + fileName.toString(), fileAndFolder.getFolderDecryptResult() + "/" + fileName.toString() + ".txt");

    }


    public static void convertMT940() throws Exception {

        ConvertMT940bC convert = new ConvertMT940bC();
        convert.convertDecrypt(fileAndFolder.getFileMnemonic(), fileAndFolder.getFolderDecrypt(), fileAndFolder.getFolderDecryptResult(), fileAndFolder.getFolderMt(), fileAndFolder.getFolderBackup());
        // convertDecrypt backs up every file it converts; these move the last listed name and its
        // result when still in place.
        convert.moveFile(fileName.toString(), fileAndFolder.getFolderDecrypt(), fileAndFolder.getFolderBackup(), "DECRYPT","BACKUP");
        convert.moveFileSplit(fileName.toString(), fileAndFolder.getFolderDecryptResult(), fileAndFolder.getFolderBackup(), "DECRYPT RESULT","BACKUP");
        
    }
}
