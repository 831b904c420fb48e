package co.com.sc.pki.cipher.common.implementations.symmetric.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.cipher.common.implementations.symmetric.exception.BasicCipherManagementException;
import co.com.sc.pki.cipher.core.GenericAbstractCipherComponent;
import co.com.sc.utilities.core.encoding.Base64EncodingUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <p>
 * Componente cifrador básico que encapsula las funcionalidades de <code>JCE</code> para su invocación. <br>
 */
public class BasicCipherManagement extends GenericAbstractCipherComponent {

  /**
   * <b>Constructor de la clase</b><br>
   * 
   * @param cipherLogger Declaracion del objeto loggin del sistema
   * @param encryptionEngine Cifrador de encriptacion la cual se va a utilizar
   * @throws BasicCipherManagementException Partiendo por el archivo que contiene la declaracion de las excepciones
   */
  public BasicCipherManagement(SCLogger cipherLogger, String encryptionEngine) throws BasicCipherManagementException {
    // The transformation is just the engine name, so the provider's default mode and padding
    // apply. BouncyCastle is registered first, so algorithms only it provides can resolve. Errors:
    // 001 unknown algorithm, 002 unknown padding, 000 anything else.
    super(cipherLogger, encryptionEngine);
    try {
      // Intentamos obtener el security provider
      Provider currentProvider = Security.getProvider("BC");
      // Registramos el proveedor si no existe
      if (currentProvider == null) {
        currentProvider = new BouncyCastleProvider();
        Security.addProvider(currentProvider);
      }
      this.currentCipher = Cipher.getInstance(this.encryptionEngine);
    }
    catch (NoSuchAlgorithmException e) {
      String[] customMessages = {this.encryptionEngine};
      throw new BasicCipherManagementException("001", e, customMessages, this.cipherLogger);
    }
    catch (NoSuchPaddingException e) {
      throw new BasicCipherManagementException("002", e, null, this.cipherLogger);
    }
    catch (Exception e) {
      throw new BasicCipherManagementException("000", e, null, this.cipherLogger);
    }

  }

  /**
   * <b>Constructor de la clase</b><br>
   * 
   * @param cipherLogger Declaracion del objeto loggin del sistema
   * @param encryptionEngine Cifrador de encriptacion la cual se va a utilizar
   * @param mode Modo del algoritmo de cifrado
   * @param padding Padding del algoritmo de cifrado
   * @throws BasicCipherManagementException Partiendo por el archivo que contiene la declaracion de las excepciones
   */
  public BasicCipherManagement(SCLogger cipherLogger, String encryptionEngine, String mode, String padding)
      throws BasicCipherManagementException {
    super(cipherLogger, encryptionEngine);
    try {
      // Intentamos obtener el security provider
      Provider currentProvider = Security.getProvider("BC");
      // Registramos el proveedor si no existe
      if (currentProvider == null) {
        currentProvider = new BouncyCastleProvider();
        Security.addProvider(currentProvider);
      }
      // Builds a transformation such as "AES/CBC/PKCS5Padding" from the constants at the end of
      // the class.
      this.currentCipher = Cipher.getInstance(this.encryptionEngine + "/" + mode + "/" + padding);
    }
    catch (NoSuchAlgorithmException e) {
      String[] customMessages = {this.encryptionEngine};
      throw new BasicCipherManagementException("001", e, customMessages, this.cipherLogger);
    }
    catch (NoSuchPaddingException e) {
      throw new BasicCipherManagementException("002", e, null, this.cipherLogger);
    }
    catch (Exception e) {
      throw new BasicCipherManagementException("000", e, null, this.cipherLogger);
    }
  }

  @Override
  public byte[] encryptRawPublicKey(byte[] source) throws SCGenericException {
    return null;
  }

  /**
   * <b>Metodo que implementa el cifrador propiamente dicho</b><br>
   * 
   * @param in Dato que va a ser cifrado
   * @param out Carga del archivo resultante
   * @throws BasicCipherManagementException Con manejo de excepciones
   */
  @Override
  public void encrypt(InputStream in, OutputStream out) throws SCGenericException {
    // Every method reinitializes the single shared Cipher, so one instance cannot serve two
    // operations at the same time. With no IV set, only the key is passed to init.
    try {
      // Llamamos al inicializador del cifrador
      if (this.initializationVector == null)
        this.currentCipher.init(Cipher.ENCRYPT_MODE, this.secretKey);
      else
        this.currentCipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.initializationVector);
      // Copia del archivo encriptado
      CipherOutputStream cos = new CipherOutputStream(out, this.currentCipher);

      // Copiamos el paquete de bytes
      byte[] buffer = new byte[4096];
      // Closing the CipherOutputStream runs doFinal, which writes the last padded block, and it
      // also closes out. The buffer is zeroed only when the copy succeeds.
      int bytesReaded;
      while ((bytesReaded = in.read(buffer)) != -1)
        cos.write(buffer, 0, bytesReaded);

      // Cerramos el archivo
      cos.close();
      // Limpiamos el buffer
      Arrays.fill(buffer, (byte) 0);
    }
    catch (InvalidKeyException exception) {
      throw new BasicCipherManagementException("003", exception, null, this.cipherLogger);
    }
    catch (IOException exception) {
      throw new BasicCipherManagementException("004", exception, null, this.cipherLogger);
    }
    catch (Exception exception) {
      throw new BasicCipherManagementException("000", exception, null, this.cipherLogger);
    }
  }

  /**
   * <b>Metodo que implementa el descifrador propiamente dicho</b><br>
   * 
   * @param in Dato que va a ser descifrado
   * @param out Carga del archivo resultante
   * @throws BasicCipherManagementException Con manejo de excepciones
   */
  @Override
  public void decrypt(InputStream in, OutputStream out) throws SCGenericException {
    // Unlike the stream encrypt, out is flushed but not closed here, and the caller keeps
    // ownership of it.
    try {
      // Llamamos al inicializador del decifrador
      if (this.initializationVector == null)
        this.currentCipher.init(Cipher.DECRYPT_MODE, this.secretKey);
      else
        this.currentCipher.init(Cipher.DECRYPT_MODE, this.secretKey, this.initializationVector);

      // Procedemos a desencriptar
      byte[] buffer = new byte[4096];
      // Cargamos el archivo
      int bytesReaded;
      // The doFinal after this loop writes the remaining bytes and checks the padding; a padding
      // failure is reported as 008.
      while ((bytesReaded = in.read(buffer)) != -1) {
        // A read shorter than a block may give no output yet (null)
        byte[] decrypted = this.currentCipher.update(buffer, 0, bytesReaded);
        if (decrypted != null)
          out.write(decrypted);
      }
      // Cortamos la carga
      out.write(this.currentCipher.doFinal());
      // Vaciamos la salida
      out.flush();
    }
    catch (InvalidKeyException exception) {
      throw new BasicCipherManagementException("005", exception, null, this.cipherLogger);
    }
    catch (IOException exception) {
      throw new BasicCipherManagementException("006", exception, null, this.cipherLogger);
    }
    catch (IllegalBlockSizeException exception) {
      throw new BasicCipherManagementException("007", exception, null, this.cipherLogger);
    }
    catch (BadPaddingException exception) {
      throw new BasicCipherManagementException("008", exception, null, this.cipherLogger);
    }
    catch (Exception exception) {
      throw new BasicCipherManagementException("000", exception, null, this.cipherLogger);
    }
  }

  /**
   * <b>Metodo que implementa el cifrador propiamente dicho</b><br>
   * 
   * @param source Dato fuente a cifrar
   * @return El dato cifrado
   * @throws BasicCipherManagementException Con manejo de excepciones
   */
  @Override
  public byte[] encrypt(byte[] source) throws SCGenericException {
    // doFinal handles the whole array in one call, and the cipher is reinitialized each time.
    // Encryption errors are 003, 009 and 010; decryption uses 005, 011 and 012.
    try {
      // Llamamos al inicializador del cifrador
      if (this.initializationVector == null)
        this.currentCipher.init(Cipher.ENCRYPT_MODE, this.secretKey);
      else
        this.currentCipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.initializationVector);
      // Procedemos a cifrar
      return this.currentCipher.doFinal(source);
    }
    catch (InvalidKeyException exception) {
      throw new BasicCipherManagementException("003", exception, null, this.cipherLogger);
    }
    catch (IllegalBlockSizeException exception) {
      throw new BasicCipherManagementException("009", exception, null, this.cipherLogger);
    }
    catch (BadPaddingException exception) {
      throw new BasicCipherManagementException("010", exception, null, this.cipherLogger);
    }
    catch (Exception exception) {
      throw new BasicCipherManagementException("000", exception, null, this.cipherLogger);
    }
  }

  /**
   * <b>Metodo que implementa el descifrador propiamente dicho</b><br>
   * 
   * @param source Dato fuente a descifrar
   * @return El dato plano
   * @throws BasicCipherManagementException Con manejo de excepciones
   */
  @Override
  public byte[] decrypt(byte[] source) throws SCGenericException {
    try {
      // Llamamos al inicializador del decifrador
      if (this.initializationVector == null)
        this.currentCipher.init(Cipher.DECRYPT_MODE, this.secretKey);
      else
        this.currentCipher.init(Cipher.DECRYPT_MODE, this.secretKey, this.initializationVector);
      // Procedemos a descifrar
      return this.currentCipher.doFinal(source);
    }
    catch (InvalidKeyException exception) {
      throw new BasicCipherManagementException("005", exception, null, this.cipherLogger);
    }
    catch (IllegalBlockSizeException exception) {
      throw new BasicCipherManagementException("011", exception, null, this.cipherLogger);
    }
    catch (BadPaddingException exception) {
      throw new BasicCipherManagementException("012", exception, null, this.cipherLogger);
    }
    catch (Exception exception) {
      throw new BasicCipherManagementException("000", exception, null, this.cipherLogger);
    }
  }

  /**
   * <b>Metodo para la creacion de llave</b><br>
   * 
   * @param cipherLogger Declaracion del objeto loggin del sistema
   * @param encryptionEngine Cifrador de encriptacion la cual se va a utilizar
   * @return Una cadena asociada con la llave
   * @throws SCGenericException Partiendo por la clase asociada el archivo que contiene la declaracion de las
   *         excepciones
   */
  public static String generateKey(SCLogger cipherLogger, String encryptionEngine) throws SCGenericException {
    // Uses the provider's default key size for the algorithm. The base64 result is in the form
    // that setKeys reads back.
    try {

      Base64EncodingUtilities encodingUtilities = new Base64EncodingUtilities(cipherLogger);
      KeyGenerator keygen = KeyGenerator.getInstance(encryptionEngine);
      return encodingUtilities.encode(keygen.generateKey().getEncoded());
    }
    catch (NoSuchAlgorithmException e) {
      String[] customMessages = {encryptionEngine};
      throw new BasicCipherManagementException("001", e, customMessages, cipherLogger);
    }
    catch (SCGenericException e) {
      // Rethrown as it is; without this clause, the generic catch below would wrap encoder errors
      // as 000.
      throw e;
    }
    catch (Exception e) {
      throw new BasicCipherManagementException("000", e, null, cipherLogger);
    }
  }

  /**
   * @return the currentCipher
   */
  public Cipher getCurrentCipher() {
    return this.currentCipher;
  }

  /**
   * @param currentCipher the currentCipher to set
   */
  public void setCurrentCipher(Cipher currentCipher) {
    this.currentCipher = currentCipher;
  }

  /**
   * @return the secretKey Llave simétrica
   */
  public SecretKey getSecretKey() {
    return this.secretKey;
  }

  /**
   * @param secretKey Llave simétrica a utilizar
   */
  public void setSecretKey(SecretKey secretKey) throws SCGenericException {
    // Keeps keys in step with the key as a one-element list holding its base64 encoding. The field
    // is assigned before encoding, so a failed encode leaves secretKey updated but keys unchanged.
    this.secretKey = secretKey;
    Base64EncodingUtilities encodingUtilities = new Base64EncodingUtilities(cipherLogger);
    String secretKeyString = encodingUtilities.encode(secretKey.getEncoded());
    List<String> currentKeyArray = new ArrayList<String>();
    currentKeyArray.add(secretKeyString);
    this.keys = currentKeyArray;
  }

  /**
   * <b>Metodo que establece la llave criptografica a utilizar</b><br>
   * 
   * @param keys Lista de llaves en base64; se usa la primera
   */
  @Override
  public void setKeys(List<String> keys) throws SCGenericException {
    // Only the first entry is used. A null or empty list ends in the generic 000 error. keys is
    // assigned before decoding, so a failed decode leaves it changed while secretKey keeps its
    // previous value.
    try {
      // Actualizamos la lista de llaves
      this.keys = keys;
      // Componemos la llave simétrica
      Base64EncodingUtilities encodingUtilities = new Base64EncodingUtilities(cipherLogger);
      byte[] keyBytes = encodingUtilities.decode(keys.get(0));
      // The key's length is not checked here; a wrong length shows up later as InvalidKeyException
      // (003 or 005) when the cipher is initialized.
      this.secretKey = new SecretKeySpec(keyBytes, this.encryptionEngine);
    }
    catch (IllegalArgumentException e) {
      throw new BasicCipherManagementException("013", e, null, this.cipherLogger);
    }
    catch (SCGenericException e) {
      throw e;
    }
    catch (Exception e) {
      throw new BasicCipherManagementException("000", e, null, this.cipherLogger);
    }
  }

  /**
   * <b>Metodo que agrega el proveedor de seguridad</b><br>
   * Provee el proveedor de seguridad de <code>BouncyCastle</code> al sistema.
   */
  @Override
  public void addSecurityProvider() {
    // Intentamos obtener el security provider
    Provider currentProvider = Security.getProvider("BC");
    // Registramos el proveedor si no existe
    if (currentProvider == null) {
      // Added only when no "BC" provider is present, so repeated calls never register a second
      // one.
      currentProvider = new BouncyCastleProvider();
      Security.addProvider(currentProvider);
    }
  }

  /**
   * Vector de inicializacion para el cifrador
   * 
   * @param initializationVector the initializationVector to set
   * @throws BasicCipherManagementException
   */
  public void setInitializationVector(String initializationVector) throws BasicCipherManagementException {
    // The IV length is not checked here; a length that does not match the cipher's block fails at
    // init. Once set, every later init uses this IV.
    try {
      Base64EncodingUtilities encodingUtilities = new Base64EncodingUtilities(cipherLogger);
      byte[] ivBytes = encodingUtilities.decode(initializationVector);
      this.initializationVector = new IvParameterSpec(ivBytes);
    }
    catch (Exception e) {
      throw new BasicCipherManagementException("000", e, null, this.cipherLogger);
    }

  }

  /**
   * Algoritmo AES
   */
  public static final String _ALGORITHM_AES = "AES";
  /**
   * Algoritmo Blowfish
   */
  public static final String _ALGORITHM_Blowfish = "Blowfish";
  /**
   * Algoritmo DES
   */
  public static final String _ALGORITHM_DES = "DES";
  /**
   * Algoritmo DESede
   */
  public static final String _ALGORITHM_DESede = "DESede";
  /**
   * Algoritmo RC2
   */
  public static final String _ALGORITHM_RC2 = "RC2";
  /**
   * Algoritmo RC4
   */
  public static final String _ALGORITHM_RC4 = "RC4";
  /**
   * Algoritmo RC5
   */
  public static final String _ALGORITHM_RC5 = "RC5";
  /**
   * Algoritmo RSA
   */
  public static final String _ALGORITHM_RSA = "RSA";
  /**
   * Algoritmo PBEWithMD5AndDES
   */
  public static final String _ALGORITHM_PBEWithMD5AndDES = "PBEWithMD5AndDES";
  /**
   * Algoritmo PBEWithHmacSHA1AndDESede
   */
  public static final String _ALGORITHM_PBEWithHmacSHA1AndDESede = "PBEWithHmacSHA1AndDESede";
  /**
   * Modo NONE
   */
  public static final String _MODE_NONE = "NONE";
  /**
   * Modo CBC
   */
  public static final String _MODE_CBC = "CBC";
  /**
   * Modo CFB
   */
  public static final String _MODE_CFB = "CFB";
  /**
   * Modo ECB
   */
  public static final String _MODE_ECB = "ECB";
  /**
   * Modo OFB
   */
  public static final String _MODE_OFB = "OFB";
  /**
   * Modo PCBC
   */
  public static final String _MODE_PCBC = "PCBC";
  /**
   * Padding NoPadding
   */
  public static final String _PADDING_NoPadding = "NoPadding";
  /**
   * Padding OAEPWithMD5AndMGF1Padding
   */
  public static final String _PADDING_OAEPWithMD5AndMGF1Padding = "OAEPWithMD5AndMGF1Padding";
  /**
   * Padding PKCS5Padding
   */
  public static final String _PADDING_PKCS5Padding = "PKCS5Padding";
  /**
   * Padding SSL3Padding
   */
  public static final String _PADDING_SSL3Padding = "SSL3Padding";
  /**
   * Padding PKCS7Padding
   */
  public static final String _PADDING_PKCS7Padding = "PKCS7Padding";
  /**
   * Cifrador actual
   */
  private Cipher currentCipher;
  /** Llave secreta simétrica */
  private SecretKey secretKey;
  /** Vector de inicialización para el cifrador */
  private IvParameterSpec initializationVector;

}
