package co.com.sc.pki.cipher.common.implementations.asymmetric.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.certificatemanagement.common.implementations.x509.core.X509CertificateManagement;
import co.com.sc.pki.cipher.common.implementations.asymmetric.exception.AsymmetricCipherManagementException;
import co.com.sc.pki.cipher.core.GenericAbstractCipherComponent;
import co.com.sc.utilities.core.encoding.Base64EncodingUtilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * <p>
 * <b>AsymmetricCipherManagementRSA</b><br>
 * Componente cifrador asimétrico que encapsula las funcionalidades del cifrador por el metodo RSA. <br>
 */
public class AsymmetricCipherManagementRSA extends GenericAbstractCipherComponent {

  /**
   * <b>Constructor de la clase</b><br>
   * 
   * @param cipherLogger Declaracion del objeto loggin del sistema
   * @param encryptionEngine Cifrador de encriptacion la cual se va a utilizar
   * @throws AsymmetricCipherManagementException Partiendo por el archivo que contiene la
   *         declaracion de las excepciones
   */
  public AsymmetricCipherManagementRSA(SCLogger cipherLogger, String encryptionEngine)
      throws AsymmetricCipherManagementException {
    super(cipherLogger, encryptionEngine);
  }

  /**
   * <b>Cifrado por flujos, no implementado</b><br>
   * 
   * @param in Flujo fuente a cifrar
   * @param out Flujo de salida
   * @throws AsymmetricCipherManagementException Siempre, el metodo no esta implementado
   */
  @Override
  public void encrypt(InputStream in, OutputStream out) throws SCGenericException {
    throw new AsymmetricCipherManagementException("019", new Exception("MEtodo no implementado"), null,
        cipherLogger);
  }

  /**
   * <b>Descifrado por flujos, no implementado</b><br>
   * 
   * @param in Flujo fuente a descifrar
   * @param out Flujo de salida
   * @throws AsymmetricCipherManagementException Siempre, el metodo no esta implementado
   */
  @Override
  public void decrypt(InputStream in, OutputStream out) throws SCGenericException {
    throw new AsymmetricCipherManagementException("020", new Exception("MEtodo no implementado"), null,
        cipherLogger);

  }

  /**
   * <b>Metodo que implementa el cifrador propiamente dicho</b><br>
   * 
   * @param source Dato fuente a cifrar
   * @return El dato cifrado
   * @throws AsymmetricCipherManagementException Con manejo de excepciones
   */
  @Override
  public byte[] encrypt(byte[] source) throws SCGenericException {

    // Encrypts with the public key of the first certificate only; later certificates in the list
    // are never used. The cipher is obtained before the empty check, so a missing transformation
    // is reported as 013 even when no certificate is set.
    try {

      // Obtenemos el cipher
      Cipher cipher = Cipher.getInstance(_SETUP_TRANSFORMATION);

      // Validamos que exista un certificado
      if (certificates == null || certificates.isEmpty()) {
        // None of the catch clauses below match this exception type, so the 018 error reaches the
        // caller unchanged.
        throw new AsymmetricCipherManagementException("018", new Exception("Llave de desciframiento invAlida"), null,
            cipherLogger);
      }

      // Inicializamos el cipher en modo cifrado
      cipher.init(Cipher.ENCRYPT_MODE, certificates.get(0).getCertificate());

      // resultado
      return cipher.doFinal(source);
    }
    catch (NoSuchAlgorithmException exception) {
      // The transformation string is the message parameter, so the error names what the provider
      // could not supply.
      String[] parameters = {_SETUP_TRANSFORMATION};
      throw new AsymmetricCipherManagementException("013", exception, parameters, cipherLogger);
    }
    catch (NoSuchPaddingException exception) {
      String[] parameters = {_SETUP_TRANSFORMATION};
      throw new AsymmetricCipherManagementException("014", exception, parameters, cipherLogger);
    }
    catch (InvalidKeyException exception) {
      // The key and block errors can only arise after the empty check has passed, so get(0) here
      // always finds an element.
      String[] parameters = {certificates.get(0).getCertificateSubject()};
      throw new AsymmetricCipherManagementException("015", exception, parameters, cipherLogger);
    }
    catch (IllegalBlockSizeException exception) {
      String[] parameters = {certificates.get(0).getCertificateSubject()};
      throw new AsymmetricCipherManagementException("016", exception, parameters, cipherLogger);
    }
    catch (BadPaddingException exception) {
      String[] parameters = {certificates.get(0).getCertificateSubject()};
      throw new AsymmetricCipherManagementException("017", exception, parameters, cipherLogger);
    }
  }
  
  /**
   * <b>Metodo que cifra con la primera llave publica en formato crudo</b><br>
   * 
   * @param source Dato fuente a cifrar
   * @return El dato cifrado
   * @throws AsymmetricCipherManagementException Con manejo de excepciones
   */
  @Override
  public byte[] encryptRawPublicKey(byte[] source) throws SCGenericException {

    // Same flow as encrypt(byte[]), but uses the first key loaded by setRawPublicKeys. Raw keys
    // carry no subject, so error messages show the key algorithm name instead.
    try {

      // Obtenemos el cipher
      Cipher cipher = Cipher.getInstance(_SETUP_TRANSFORMATION);

      // Validamos que exista una llave publica
      if (rawPublicKeys == null || rawPublicKeys.isEmpty()) {
        throw new AsymmetricCipherManagementException("018", new Exception("Llave de desciframiento invAlida"), null,
            cipherLogger);
      }

      // Inicializamos el cipher en modo cifrado
      cipher.init(Cipher.ENCRYPT_MODE, rawPublicKeys.get(0));

      // resultado
      return cipher.doFinal(source);
    }
    catch (NoSuchAlgorithmException exception) {
      String[] parameters = {_SETUP_TRANSFORMATION};
      throw new AsymmetricCipherManagementException("013", exception, parameters, cipherLogger);
    }
    catch (NoSuchPaddingException exception) {
      String[] parameters = {_SETUP_TRANSFORMATION};
      throw new AsymmetricCipherManagementException("014", exception, parameters, cipherLogger);
    }
    catch (InvalidKeyException exception) {
      String[] parameters = {rawPublicKeys.get(0).getAlgorithm()};
      throw new AsymmetricCipherManagementException("015", exception, parameters, cipherLogger);
    }
    catch (IllegalBlockSizeException exception) {
      String[] parameters = {rawPublicKeys.get(0).getAlgorithm()};
      throw new AsymmetricCipherManagementException("016", exception, parameters, cipherLogger);
    }
    catch (BadPaddingException exception) {
      String[] parameters = {rawPublicKeys.get(0).getAlgorithm()};
      throw new AsymmetricCipherManagementException("017", exception, parameters, cipherLogger);
    }
  }

  /**
   * <b>Metodo que implementa el descifrador propiamente dicho</b><br>
   * 
   * @param source Dato fuente a descifrar
   * @return El dato plano
   * @throws AsymmetricCipherManagementException Con manejo de excepciones
   */
  @Override
  public byte[] decrypt(byte[] source) throws SCGenericException {

    // Declared outside the try so the catch clauses can name its subject. It stays null if the
    // failure comes before the certificate is read, and then the fallback text is used.
    X509Certificate certificate = null;
    String currentCertificateError = " Certificate not defined";

    // The provider is registered before the cipher is requested. Decryption uses the key store's
    // private key, and its error codes run from 008 to 012, apart from encryption's 013 to 017.
    try {
      // Adicionamos el proveedor de seguridad
      addSecurityProvider();
      // Recuperamos la llave privada a utilizar
      PrivateKey privateKey = keyStore.getKeyStorePrivateKey();
      certificate = keyStore.getDigitalCertificate();

      // Obtenemos el cipher
      Cipher cipher = Cipher.getInstance(_SETUP_TRANSFORMATION);

      // Inicializamos el cipher en modo decrypt
      cipher.init(Cipher.DECRYPT_MODE, privateKey);

      // resultado
      return cipher.doFinal(source);
    }
    catch (NoSuchAlgorithmException exception) {
      String[] parameters = {_SETUP_TRANSFORMATION};
      throw new AsymmetricCipherManagementException("008", exception, parameters, cipherLogger);
    }
    catch (NoSuchPaddingException exception) {
      String[] parameters = {_SETUP_TRANSFORMATION};
      throw new AsymmetricCipherManagementException("009", exception, parameters, cipherLogger);
    }
    catch (InvalidKeyException exception) {
      String[] parameters = {certificate != null ? certificate.getSubjectDN().getName() : currentCertificateError};
      throw new AsymmetricCipherManagementException("010", exception, parameters, cipherLogger);
    }
    catch (IllegalBlockSizeException exception) {
      String[] parameters = {certificate != null ? certificate.getSubjectDN().getName() : currentCertificateError};
      throw new AsymmetricCipherManagementException("011", exception, parameters, cipherLogger);
    }
    catch (BadPaddingException exception) {
      String[] parameters = {certificate != null ? certificate.getSubjectDN().getName() : currentCertificateError};
      throw new AsymmetricCipherManagementException("012", exception, parameters, cipherLogger);
    }
  }

  /**
   * <b>Metodo que establece las llaves para el cifrador</b><br>
   * 
   * @param keys Llaves a configurar para su uso
   * @throws SCGenericException Partiendo por la clase asociada el archivo que contiene la declaracion de las excepciones
   */
  @Override
  public void setKeys(List<String> keys) throws SCGenericException {

    // Each entry is tried in order: PEM read as UTF-16, PEM read as UTF-8, then base64 of the
    // encoded certificate. If all three fail, the UTF-8 attempt's exception is thrown. Neither
    // keys nor certificates is assigned until every entry has loaded, so one bad entry leaves both
    // fields as they were.
    List<X509CertificateManagement> currentKeyArray = new ArrayList<X509CertificateManagement>();
    for (String pemCertificate : keys) {
      X509CertificateManagement currentCertificateManagement = null;

      // Intentamos cargar el certificado como un PEM
      try {
        currentCertificateManagement =
            new X509CertificateManagement(pemCertificate, "X.509", "UTF-16",
                cipherLogger);
      }
      catch (Exception e) {
        try {
          currentCertificateManagement =
              new X509CertificateManagement(pemCertificate, "X.509", "UTF-8",
                  cipherLogger);
        }
        catch (Exception e2) {
          // Intentamos cargar el certificado como base64
          try {

            Base64EncodingUtilities encodingUtilities = new Base64EncodingUtilities(cipherLogger);
            byte[] keyBytes = encodingUtilities.decode(pemCertificate);

            // Binary form is the last resort, used only after both PEM readings failed.
            currentCertificateManagement =
                new X509CertificateManagement(keyBytes, "X.509", cipherLogger);

          }
          catch (Exception exception) {
            // Si no ha podido cargar el certificado, entregamos la excepcion correspondiente
            throw e2;
          }
        }
      }
      // Agregamos el manejador encapsulado
      currentKeyArray.add(currentCertificateManagement);
    }
    // Actualizamos la lista
    this.keys = keys;
    // Agregamos los certificados de procedencia
    this.certificates = currentKeyArray;
  }

  /**
   * @return the certificates
   */
  public List<X509CertificateManagement> getCertificates() {
    // Returns the internal list itself, so changes made by the caller affect later encrypt calls.
    return certificates;
  }
  
  /**
   * @return the raw public keys
   */
  public List<PublicKey> getRawPublicKeys() {
    return rawPublicKeys;
  }  

  /**
   * @param certificates the certificates to set
   */
  public void setCertificates(List<X509CertificateManagement> certificates) throws SCGenericException {
    // Keeps keys in step with certificates by storing each certificate's PEM text. Both fields are
    // assigned only after every PEM is read.
    List<String> currentKeyArray = new ArrayList<String>();
    for (X509CertificateManagement currentCertificateManagement : certificates) {
      String currentStringKey = currentCertificateManagement.getCertificatePEM();
      currentKeyArray.add(currentStringKey);
    }
    this.certificates = certificates;
    this.keys = currentKeyArray;
  }

  /**
   * Set a list of public keys in raw format
   * @param rawPublicKeys a list of public keys in raw format.
   * @throws SCGenericException
   */
  public void setRawPublicKeys(List<String> rawPublicKeys) throws SCGenericException{
    // The field is replaced before parsing starts, so if a key fails to parse, it holds only the
    // keys parsed before that one.
    this.rawPublicKeys = new ArrayList<PublicKey>();
    for(String currentKey : rawPublicKeys){
      PublicKey publicKey = getPublicKey(currentKey);
      this.rawPublicKeys.add(publicKey);
    }
  }

  /**
   * Get a public key object from a base64 String representation of it.
   * @param base64PublicKey A base64 String representation of a public key.
   * @return A PublicKey object.
   * @throws SCGenericException
   */
  private PublicKey getPublicKey(String base64PublicKey) throws SCGenericException {
    PublicKey publicKey;
    try {
      // Expects base64 of an X.509 SubjectPublicKeyInfo encoding of an RSA key. Any failure other
      // than the two handled below, including base64 decoding, becomes 038.
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(base64PublicKey));
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      publicKey = keyFactory.generatePublic(keySpec);
    }
    catch (NoSuchAlgorithmException e) {
      String[] customParameters = new String[1];
      customParameters[0] = "RSA";
      throw new AsymmetricCipherManagementException("036", e, customParameters, cipherLogger);
    }
    catch (InvalidKeySpecException e) {
      String[] customParameters = new String[1];
      // The literal parameter name is passed, not the key string.
      customParameters[0] = "base64PublicKey";
      throw new AsymmetricCipherManagementException("037", e, customParameters, cipherLogger);
    }
    catch (Exception e) {
      throw new AsymmetricCipherManagementException("038", e, null, cipherLogger);
    }
    return publicKey;
  }


  /**
   * <b>Metodo que agrega el proveedor de seguridad</b><br>
   * Provee el proveedor de seguridad propio del cifrador
   */
  @Override
  public void addSecurityProvider() {
    // Registers BouncyCastle only when no provider named "BC" is installed, so repeated calls add
    // no duplicates. Failures are only logged, and then no security provider is set on the
    // component.
    try {
      // Intentamos obtener el security provider
      Provider currentProvider = Security.getProvider(_SETUP_SECURITY_PROVIDER);
      // Registramos el proveedor si no existe
      if (currentProvider == null) {
        currentProvider = new BouncyCastleProvider();
        Security.addProvider(currentProvider);
      }
      super.setSecurityProvider(currentProvider);
    }
    catch (java.lang.UnsatisfiedLinkError e) {
      // UnsatisfiedLinkError is an Error, not an Exception, so the clause below would not catch
      // it.
      cipherLogger.info("Las librerias de BouncyCastle no estan disponibles. Error de enlace - Mensaje: "
          + e.getMessage());
    }
    catch (Exception e) {
      cipherLogger.info("Las librerias de BouncyCastle no estan disponibles. Mensaje: " + e.getMessage());
    }

  }

  /** Proveedor de seguridad */
  public static final String _SETUP_SECURITY_PROVIDER = "BC";
  /** Algoritmo de cifrado */
  private static final String _SETUP_TRANSFORMATION = "RSA/ECB/PKCS1PADDING";
  /** Certificados utilizados por el manejador */
  private List<X509CertificateManagement> certificates;
  /** Array of raw public keys. */
  private List<PublicKey> rawPublicKeys;

}
