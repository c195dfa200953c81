/*
 * Decrypts one PGP message file to a plain output file and can also check its signature.
 * decryptFile loads the secret key rings, picks the first recipient entry whose key ID is among
 * them, unlocks that key with the password and reads the decrypted packets, unwrapping one layer
 * of compression. The literal data is copied to the output in 4096-byte chunks. When signed is
 * set, each chunk also feeds the one-pass signature, which is then checked against the trailing
 * signature packet. The integrity check runs last. The key path and password setters must be
 * called before decryptFile; signed defaults to false.
 */
package decrypt;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;

/**
 * Decrypts one PGP file with a key of the secret key file and, when signed is set, verifies its
 * one-pass signature with the signer's key from the signing public key file.
 */
public class BCPGPDecryptor {
    /**
     * Points to an ASCII-armored or binary secret key ring, which is read again on every
     * decryptFile call.
     */
    private String privateKeyFilePath;
    /**
     * Unlocks the chosen secret key, so it must not be null, since decryptFile calls toCharArray
     * on it.
     */
    private String password;
    /**
     * When true, the message after decompression must begin with a one-pass signature list, or
     * decryptFile throws PGPException. When false, any signature present is skipped without being
     * checked.
     */
    private boolean signed;
    /**
     * Read only when signed is true.
     */
    private String signingPublicKeyFilePath;

    public void setPrivateKeyFilePath(String privateKeyFilePath) {
        this.privateKeyFilePath = privateKeyFilePath;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void setSigningPublicKeyFilePath(String signingPublicKeyFilePath) {
        this.signingPublicKeyFilePath = signingPublicKeyFilePath;
    }

    public void decryptFile(String inputPath, String outputPath) throws Exception {
        PGPSecretKeyRingCollection secretKeys;
        // getDecoderStream accepts both armored and binary key files, and this stream is closed
        // before the message is opened.
        try (InputStream keyIn = PGPUtil.getDecoderStream(new FileInputStream(privateKeyFilePath))) {
            secretKeys = new PGPSecretKeyRingCollection(keyIn, new JcaKeyFingerprintCalculator());
        }
        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(inputPath))) {
            PGPPublicKeyEncryptedData data = null;
            PGPSecretKey secretKey = null;
            // Each entry is cast to public-key encrypted data, so a password-only entry throws
            // ClassCastException. The break keeps data paired with the first entry whose key is in
            // the ring. An empty list or no match leaves secretKey null.
            for (PGPEncryptedData encrypted : (PGPEncryptedDataList) new JcaPGPObjectFactory(in).nextObject()) {
                data = (PGPPublicKeyEncryptedData) encrypted;
                secretKey = secretKeys.getSecretKey(data.getKeyID());
                if (secretKey != null) {
                    break;
                }
            }
            if (secretKey == null) {
                throw new PGPException("No secret key for " + inputPath);
            }
            // A wrong password makes extractPrivateKey throw PGPException, as wrongPasswordThrows
            // expects. Both builders name provider "BC", which must already be registered in
            // Security.
            InputStream clear = data.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC")
                    .build(secretKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(password.toCharArray()))));
            JcaPGPObjectFactory factory = new JcaPGPObjectFactory(clear);
            Object message = factory.nextObject();
            // From here factory must read the inner stream, so that the later nextObject calls
            // reach the literal and signature packets.
            if (message instanceof PGPCompressedData) {
                factory = new JcaPGPObjectFactory(((PGPCompressedData) message).getDataStream());
                message = factory.nextObject();
            }
            PGPOnePassSignature onePass = null;
            if (signed) {
                if (!(message instanceof PGPOnePassSignatureList)) {
                    throw new PGPException("Message is not signed: " + inputPath);
                }
                // Only the first one-pass entry is used, so only one signer is verified.
                onePass = ((PGPOnePassSignatureList) message).get(0);
                PGPPublicKey signer;
                try (InputStream keyIn = PGPUtil.getDecoderStream(new FileInputStream(signingPublicKeyFilePath))) {
                    // The signer is looked up by the key ID carried in the one-pass packet; null
                    // means the public key file lacks that key.
                    signer = new PGPPublicKeyRingCollection(keyIn, new JcaKeyFingerprintCalculator()).getPublicKey(onePass.getKeyID());
                }
                if (signer == null) {
                    throw new PGPException("Signer not found in " + signingPublicKeyFilePath);
                }
                onePass.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), signer);
            }
            // Runs in both modes, so a signed message read with signed false still reaches its
            // literal data.
            if (message instanceof PGPOnePassSignatureList) {
                message = factory.nextObject();
            }
            // The cast throws ClassCastException if the next packet is not literal data. The
            // output file is written before either check, so it stays on disk when a later check
            // throws.
            try (InputStream literal = ((PGPLiteralData) message).getInputStream(); OutputStream out = new FileOutputStream(outputPath)) {
                byte[] buffer = new byte[4096];
                // Each chunk goes to the file and into the signature hash in the same pass, so the
                // data is read only once.
                for (int n; (n = literal.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    if (onePass != null) {
                        onePass.update(buffer, 0, n);
                    }
                }
            }
            // The signature packet follows the literal data, so it can only be read once the
            // literal stream is consumed; only its first signature is checked.
            if (onePass != null && !onePass.verify(((PGPSignatureList) factory.nextObject()).get(0))) {
                throw new PGPException("Bad signature on " + inputPath);
            }
            // Runs only after the decrypted stream has been read to its end.
            if (!data.verify()) {
                throw new PGPException("Integrity check failed on " + inputPath);
            }
        }
    }
}
