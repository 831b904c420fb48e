/*
 * Encrypts and decrypts OpenPGP data with BouncyCastle for a list of recipient public keys.
 * setKeys parses key text into the certificates list, and setCertificates fills it the other way
 * round; encrypt then writes ASCII-armored output encrypted to every listed key, with an integrity
 * packet, ZIP compression and a binary literal packet inside. decrypt passes its input to the
 * inherited keyStore, takes the private key and encrypted-data object from it, unwraps at most one
 * compression layer, copies the literal data out and then checks integrity. The byte-array
 * overloads wrap the stream methods with in-memory streams, and failures become
 * AsymmetricCipherManagementException with a three-digit code.
 */
package co.com.sc.pki.cipher.common.implementations.asymmetric.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.cipher.common.implementations.asymmetric.exception.AsymmetricCipherManagementException;
import co.com.sc.pki.cipher.core.GenericAbstractCipherComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

public class AsymmetricCipherManagementPGP extends GenericAbstractCipherComponent{
    
    //PGP -->
    public static final String _PGP_KEY_CIPHER_WARN = "La llave no permite operaciones de ciframiento";    
    /**
     * Messages wrapped into the exceptions thrown by readPublicKey and decrypt;
     * _PGP_KEY_CIPHER_WARN is only logged, once per skipped non-encryption key.
     */
    public static final String _PGP_KEY_CIPHER_EXCEPTION = "No se pudo encontrar una llave de ciframiento en el anillo de llaves propuesto";    
    public static final String _PGP_EXCEPTION_FORMAT = "Encrypted message contains a signed message - not literal data.";    
    public static final String _PGP_EXCEPTION_UNKNOW_FORMAT = "Message is not a simple encrypted file - type unknown.";
    public static final String _PGP_EXCEPTION_INTEGRITY_CHECK_FAIL = "Message failed integrity check";
    
    /**
     * Accepted values of encryptionEngine; getEncryptionAlgorithm compares them case-sensitively
     * and falls back to Triple DES for anything else.
     */
    public static final String _ALGORITHM_AES128_CBC = "AES128_CBC";
    public static final String _ALGORITHM_AES192_CBC = "AES192_CBC";
    public static final String _ALGORITHM_AES256_CBC = "AES256_CBC";
    public static final String _ALGORITHM_CAST5_CBC = "CAST5_CBC";
    public static final String _ALGORITHM_DES_EDE3_CBC = "DES_EDE3_CBC";
    public static final String _ALGORITHM_BLOWFISH = "BLOWFISH";
    public static final String _ALGORITHM_DES = "DES";
    public static final String _ALGORITHM_IDEA_CBC = "IDEA_CBC";
    public static final String _ALGORITHM_SAFER = "SAFER";
    public static final String _ALGORITHM_TWOFISH = "TWOFISH";
        
    /**
     * Recipient keys for encrypt, kept in step with keys by setKeys and setCertificates; null
     * until one of them has been called.
     */
    private List<PGPPublicKey> certificates;

    /**
     * AsymmetricCipherManagement - Constructor
     *
     * @param cipherLogger SCLogger
     * @param encryptionEngine String
     * @throws AsymmetricCipherManagementException AsymmetricCipherManagementException
     */
    public AsymmetricCipherManagementPGP(SCLogger cipherLogger,
            String encryptionEngine) throws AsymmetricCipherManagementException {
        super(cipherLogger, encryptionEngine);
    }

    //S E C U R I T Y ################################################################################################## 
    
    /**     
     * decrypt - Public method that applies the cipher algorithm of the keys on a InputStream 
     * using the configuration information setup and the keystore. Before call this method it is necessary 
     * to setup the input stream in the security data keystore
     * 
     * @param  in InputStream, input information
     * @param  out OutputStream, flow where the decrypted information will be written
     * @throws SCGenericException  
     */            
    @Override
    public void decrypt(InputStream in, OutputStream out) throws SCGenericException{   
        try{
            // The provider is registered on every call; addSecurityProvider looks it up first, so
            // it is not installed twice.
            this.addSecurityProvider();
            InputStream clear;
            // The keyStore must receive the input before the private key and encrypted-data object
            // are requested, as both are read from it.
            this.keyStore.setKeyStoreBytesInputStream(in);
            PGPPrivateKey privateKey = this.keyStore.getKeyStorePrivateKeyPGP();                                            
            
            // Opens the decrypted stream with the private key; a wrong key or corrupted session
            // data surfaces here as PGPException, code 033.
            clear                           = this.keyStore.getPgpPublicKeyEncryptedData().getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey));    
            PGPObjectFactory plainFact      = new PGPObjectFactory(clear, new BcKeyFingerprintCalculator());    
            Object           message       = plainFact.nextObject();        
            
            // Only one compression layer is unwrapped; a message compressed twice reaches the else
            // branch and fails with 031.
            if (message instanceof PGPCompressedData) {    
                PGPCompressedData cData     = (PGPCompressedData)message;    
                PGPObjectFactory  pgpFact   = new PGPObjectFactory(cData.getDataStream(), new BcKeyFingerprintCalculator());    
                message = pgpFact.nextObject();    
            }     
            
            if (message instanceof PGPLiteralData) {
                PGPLiteralData ld = (PGPLiteralData)message;    
                InputStream    unc = ld.getInputStream();    
                int            ch;    
                // Copies byte by byte until read returns -1, so the whole literal payload,
                // including an empty one, goes to out.
                while ((ch = unc.read()) >= 0) {
                    out.write(ch);
                }
            } else if (message instanceof PGPOnePassSignatureList) {    
                throw new AsymmetricCipherManagementException("030",new PGPException(_PGP_EXCEPTION_FORMAT),null,this.cipherLogger);
            } else {    
                throw new AsymmetricCipherManagementException("031",new PGPException(_PGP_EXCEPTION_UNKNOW_FORMAT),null,this.cipherLogger);
            }     
            // Runs only after the payload has been read to its end, because the modification
            // detection code trails the encrypted data; messages without an integrity packet fail
            // as well. out already holds the plaintext when 032 is thrown.
            if (!this.keyStore.getPgpPublicKeyEncryptedData().isIntegrityProtected()
                    || !this.keyStore.getPgpPublicKeyEncryptedData().verify()) {    
                throw new AsymmetricCipherManagementException("032",new PGPException(_PGP_EXCEPTION_INTEGRITY_CHECK_FAIL),null,this.cipherLogger);
            } 
        }catch(SCGenericException e){
            // Coded exceptions, including 030 to 032 above, pass through unchanged; only the other
            // failures below are mapped to 033, 034 or 035.
            throw e;
        }catch(PGPException e){
            throw new AsymmetricCipherManagementException("033",e,null,this.cipherLogger);     
        }catch(IOException e){
            throw new AsymmetricCipherManagementException("034",e,null,this.cipherLogger);     
        }catch(Exception e){            
            throw new AsymmetricCipherManagementException("035",e,null,this.cipherLogger);     
        } 
    }

    @Override
    public byte[] encryptRawPublicKey(byte[] source) throws SCGenericException {
        return null;
    }


    /**     
     * encrypt - Public method that applies the cipher algorithm of the keys on a InputStream 
     * using the configuration information setup and the keystore. 
     * 
     * @param  in InputStream, input information
     * @param  encOut OutputStream, flow where the encrypted information will be writed
     * @throws SCGenericException  
     */            
    @Override
    public void encrypt(InputStream in, OutputStream encOut) throws SCGenericException{
        OutputStream out = null;
        PGPCompressedDataGenerator pgpCompressedDataGenerator = null;
        OutputStream pgpCompressedDataGeneratorOutputStream = null;
        PGPLiteralDataGenerator pgpLiteralDataGenerator = null;
        OutputStream pgpLiteralDataGeneratorOutputStream = null;
        
        try{   
            // Layers from the outside in: ASCII armor, then encryption, then ZIP compression, then
            // a literal data packet.
            this.addSecurityProvider();
            
            out = encOut;
            out = new ArmoredOutputStream(out);

            // The symmetric algorithm comes from encryptionEngine, e.g. "AES256_CBC" gives
            // AES_256; the integrity packet is what lets decrypt pass its verify check.
            BcPGPDataEncryptorBuilder dataEncryptor = new BcPGPDataEncryptorBuilder(this.getEncryptionAlgorithm());    
            dataEncryptor.setWithIntegrityPacket(true);                        
            dataEncryptor.setSecureRandom(new SecureRandom());
            PGPEncryptedDataGenerator encryptedDataGenerator = new PGPEncryptedDataGenerator(dataEncryptor);
            // One key-encryption method per certificate, so the holder of any listed private key
            // can decrypt; certificates must have been set first, otherwise this loop throws
            // NullPointerException, reported as 029.
            for (PGPPublicKey certificate : this.certificates) {    
                encryptedDataGenerator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(certificate));    
            }        
            // The 65536-byte buffer makes the generator write partial packets of that size, so the
            // input length need not be known in advance.
            pgpLiteralDataGeneratorOutputStream = encryptedDataGenerator.open(out, new byte[(1 << 16)]);                          
            
            pgpCompressedDataGenerator = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);    
            pgpLiteralDataGenerator = new PGPLiteralDataGenerator();    
            // The literal packet is marked binary, uses the console file name and today's date,
            // and writes into the compressor, which writes into the encrypted stream.
            OutputStream pOut = pgpLiteralDataGenerator.open(pgpCompressedDataGenerator.open(pgpLiteralDataGeneratorOutputStream),    
                                PGPLiteralData.BINARY,    
                                PGPLiteralData.CONSOLE,    
                                new Date(),    
                                new byte[(1 << 16)]);  
            
            IOUtils.copy(in, pOut);
            // Closed innermost first, since each close writes that layer's trailing data into the
            // layer around it; closing in another order would cut the output short.
            pgpLiteralDataGenerator.close();    
            pgpCompressedDataGenerator.close();    
            pgpLiteralDataGeneratorOutputStream.close();    
            out.close();            
        }catch(IOException e){
            throw new AsymmetricCipherManagementException("027",e,null,this.cipherLogger);
        }catch(PGPException e){
            throw new AsymmetricCipherManagementException("028",e,null,this.cipherLogger);
        }catch(Exception e){
            throw new AsymmetricCipherManagementException("029",e,null,this.cipherLogger);
        }finally{
            // Repeats the closes for the error path; any exception here is discarded so it cannot
            // replace the one already thrown from the try block.
            try{
                if (out != null) {    
                    out.flush();
                    out.close();
                }    
                if (pgpCompressedDataGenerator != null) {    
                    pgpCompressedDataGenerator.close();    
                }     
                if (pgpCompressedDataGeneratorOutputStream != null) {    
                    pgpCompressedDataGeneratorOutputStream.flush();    
                    pgpCompressedDataGeneratorOutputStream.close();    
                } 
                if (pgpLiteralDataGenerator != null) {    
                    pgpLiteralDataGenerator.close();    
                }     
                if (pgpLiteralDataGeneratorOutputStream != null) {    
                    pgpLiteralDataGeneratorOutputStream.flush();    
                    pgpLiteralDataGeneratorOutputStream.close();    
                } 
            }catch(Exception e){
                //silent
            }
        }
    }

    /**
     * Runs the stream encrypt over in-memory streams and returns the armored bytes; a coded
     * exception from it is rethrown as is, anything else becomes 029.
     */
    @Override
    public byte[] encrypt(byte[] source) throws SCGenericException {
        ByteArrayOutputStream out = null;
        ByteArrayInputStream in = null;
        try{
            out = new ByteArrayOutputStream();
            in = new ByteArrayInputStream(source);
            this.encrypt(in, out);
            return out.toByteArray();
        }catch(SCGenericException e){
            throw e;
        }catch(Exception e){
            throw new AsymmetricCipherManagementException("029",e,null,this.cipherLogger);
        }finally{
            try{
                if (in != null) {
                    in.close();
                }            
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }catch(Exception e){
                //nothing!
            }
        }
    }

    /**
     * Runs the stream decrypt over in-memory streams and returns the plaintext bytes; anything
     * other than a coded exception becomes 035.
     */
    @Override
    public byte[] decrypt(byte[] source) throws SCGenericException {
        ByteArrayOutputStream out = null;
        ByteArrayInputStream in = null;
        try{
            out = new ByteArrayOutputStream();
            in = new ByteArrayInputStream(source);
            this.decrypt(in, out);
            return out.toByteArray();
        }catch(SCGenericException e){
            throw e;
        }catch(Exception e){
            throw new AsymmetricCipherManagementException("035",e,null,this.cipherLogger);
        }finally{
            try{
                if (in != null) {
                    in.close();
                }            
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }catch(Exception e){
                //nothing!
            }
        }
    }  

    
    @Override
    public void setKeys(List<String> keys)  throws SCGenericException{
        PGPPublicKey currentPublicKey;        
        // Every string is parsed before any field changes, so one bad key (codes 021 to 025)
        // leaves keys and certificates as they were.
        ArrayList<PGPPublicKey> currentKeyArray = new ArrayList();
        for(String certificate : keys){
            currentPublicKey = this.readPublicKey(certificate);            
            currentKeyArray.add(currentPublicKey);
        }
        this.keys = keys;
        this.certificates = currentKeyArray;
    }
    
    /**        
     * getCertificates - Public method that returns the certificate list to use on the cipher operations
     */                
    public List<PGPPublicKey> getCertificates() {
        // Returns the stored list itself, so changes made by the caller also change the recipients
        // used by encrypt.
        return this.certificates;
    }
    
    /**        
     * setCertificates - Public method that sets the certificates to use on the cipher operations
     * 
     * @param certificates List<PGPPublicKey>, certicates that are going to be used on the cipher operations
     * @throws SCGenericException 
     */                
    public void setCertificates(List<PGPPublicKey> certificates)  throws SCGenericException{
        String currentStringKey;        
        // Each key's encoded binary bytes are turned into a String with the platform default
        // charset; both fields are assigned only after the loop, so a failure (026) leaves them
        // unchanged.
        ArrayList<String> currentKeyArray = new ArrayList();
        for(PGPPublicKey currentPublicKey : certificates){
            try{                
                currentStringKey = new String(currentPublicKey.getEncoded());
                currentKeyArray.add(currentStringKey);
            }catch(Exception e){
                throw new AsymmetricCipherManagementException("026", e, null, this.cipherLogger);
            }
        }
        this.certificates = certificates;
        this.keys = currentKeyArray;
    }
    
    /**
     * Accepts armored or binary key text and returns the first key, in ring and key order, that
     * can encrypt. For a ring holding a signing-only master key followed by an encryption subkey,
     * it logs one warning and returns the subkey. The string is turned into bytes with the
     * platform default charset.
     */
    private PGPPublicKey readPublicKey(String publicKey) throws SCGenericException {
        
        InputStream publicKeyInputStream = null;
        try{
            publicKeyInputStream = new ByteArrayInputStream(publicKey.getBytes());  
            // getDecoderStream detects ASCII armor and removes it, or leaves binary input as it
            // is.
            publicKeyInputStream = PGPUtil.getDecoderStream(publicKeyInputStream);                                 
            
            PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(publicKeyInputStream, new BcKeyFingerprintCalculator());  
            
            //    
            // we just loop through the collection till we find a key suitable for encryption, in the real    
            // world you would probably want to be a bit smarter about this.    
            //            
    
            Iterator<?> rIt = pgpPub.getKeyRings();    
            while (rIt.hasNext()) {    
                PGPPublicKeyRing kRing = (PGPPublicKeyRing)rIt.next();    
                Iterator<?> kIt = kRing.getPublicKeys();    
                while (kIt.hasNext()) {    
                    PGPPublicKey k = (PGPPublicKey)kIt.next();   
                    if (k.isEncryptionKey()) {    
                        return k;     
                    } 
                    this.cipherLogger.warn(_PGP_KEY_CIPHER_WARN);                   
                }    
            }    
    
            // Reached when no ring holds an encryption key, including an empty collection, and
            // mapped to 021 by the catch below together with any IllegalArgumentException from
            // parsing.
            throw new IllegalArgumentException(_PGP_KEY_CIPHER_EXCEPTION);
        }catch(IllegalArgumentException e){
            throw new AsymmetricCipherManagementException("021", e, null, this.cipherLogger);        }
        catch(NullPointerException e){
            // A null key string fails at getBytes and ends here as 022.
            throw new AsymmetricCipherManagementException("022", e, null, this.cipherLogger);
        }catch(IOException e){
            throw new AsymmetricCipherManagementException("023", e, null, this.cipherLogger);
        }catch(PGPException e){
            throw new AsymmetricCipherManagementException("024", e, null, this.cipherLogger);
        }catch(Exception e){
            throw new AsymmetricCipherManagementException("025", e, null, this.cipherLogger);
        }finally{
            if(publicKeyInputStream != null){
                try {
                    publicKeyInputStream.close();
                } catch (Exception e) {
                    //silent...
                }
            }
            
        }                    
    }
    
    /**
     * Maps encryptionEngine to a BouncyCastle symmetric algorithm tag. Names that match no
     * constant, such as "aes256_cbc" in lower case, give TRIPLE_DES; a null encryptionEngine
     * throws NullPointerException at equals, which the catch reports as 000.
     */
    private int getEncryptionAlgorithm() throws SCGenericException{
        try{
            int encryptionAlgorithm;
            if(this.encryptionEngine.equals(_ALGORITHM_AES128_CBC)){
               encryptionAlgorithm = PGPEncryptedData.AES_128;
            }else if(this.encryptionEngine.equals(_ALGORITHM_AES192_CBC)){
                encryptionAlgorithm = PGPEncryptedData.AES_192;
            }else if(this.encryptionEngine.equals(_ALGORITHM_AES256_CBC)){
                encryptionAlgorithm = PGPEncryptedData.AES_256;
            }else if(this.encryptionEngine.equals(_ALGORITHM_CAST5_CBC)){
                encryptionAlgorithm = PGPEncryptedData.CAST5;
            }else if(this.encryptionEngine.equals(_ALGORITHM_DES_EDE3_CBC)){
                encryptionAlgorithm = PGPEncryptedData.TRIPLE_DES;
            }else if(this.encryptionEngine.equals(_ALGORITHM_BLOWFISH)){
                encryptionAlgorithm = PGPEncryptedData.BLOWFISH;
            }else if(this.encryptionEngine.equals(_ALGORITHM_IDEA_CBC)){
                encryptionAlgorithm = PGPEncryptedData.IDEA;
            }else if(this.encryptionEngine.equals(_ALGORITHM_DES)){
                encryptionAlgorithm = PGPEncryptedData.DES;
            }else if(this.encryptionEngine.equals(_ALGORITHM_SAFER)){
                encryptionAlgorithm = PGPEncryptedData.SAFER;
            }else if(this.encryptionEngine.equals(_ALGORITHM_TWOFISH)){
                encryptionAlgorithm = PGPEncryptedData.TWOFISH;
            }else{
                encryptionAlgorithm = PGPEncryptedData.TRIPLE_DES;
            }
            return encryptionAlgorithm;
        }catch(Exception e){
            throw new AsymmetricCipherManagementException("000", e, null, this.cipherLogger);
        }
    }
    
    /**
     * Same lookup as the BouncyCastle variant: an installed "BC" provider is reused, otherwise a
     * new one is added; failures are logged at info level and never thrown.
     */
    @Override
    public void addSecurityProvider(){
        try{
            Provider currentProvider  = Security.getProvider("BC");        
            if (currentProvider == null) {                                                                            
                currentProvider = new BouncyCastleProvider();                    
                Security.addProvider(currentProvider);                                                                            
            }       
            super.setSecurityProvider(currentProvider);        
        }catch(UnsatisfiedLinkError e){            
            this.cipherLogger.info("Las librerias de BouncyCastle no estan disponibles. Mensaje: "+e.getMessage());  
        }catch(Exception e){
            this.cipherLogger.info("Las librerias de BouncyCastle no estan disponibles. Mensaje: "+e.getMessage());
        }
    }    
    
}
