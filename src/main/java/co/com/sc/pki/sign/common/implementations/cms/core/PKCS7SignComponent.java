/*
 * Produces CMS/PKCS#7 signed data with Bouncy Castle. It can make a new signature, a co-signature
 * that carries over the signers and certificates of an earlier signature, or a detached signature
 * over a digest the caller supplies. Each stream sign call first refreshes the configuration
 * fields from the string map signAttributes, falling back to a default map, then builds a
 * signer-info generator from the key store's private key and certificate plus a signed-attribute
 * table. signHelper pipes the content through a streaming generator, after cosignHelper and
 * cosignAndAttachedHelper have loaded any earlier signature. Settings must be in signAttributes
 * before sign is called, because every call re-reads them.
 */
package co.com.sc.pki.sign.common.implementations.cms.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.sign.common.implementations.cms.exception.PKCS7Exception;
import co.com.sc.pki.sign.core.GenericAbstractSignComponent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.io.Streams;

/**
 * El objetivo de esta clase es realizar el proceso de sign / cosign sobre un
 * contenido digital.
 */
public class PKCS7SignComponent extends GenericAbstractSignComponent {

  // Atributos globales
  public static final String _SECURITY_PROVIDER_VALUE = "SECURITY_PROVIDER_VALUE";
  /**
   * These keys index signAttributes. Every value is a string, and the flag keys are parsed as
   * booleans by initializeClassAttributes.
   */
  public static final String _SIGNATURE_ALGORITHM_VALUE = "SIGNATURE_ALGORITHM_VALUE";
  public static final String _ATTACHED_SIGN = "ATTACHED_SIGN";
  public static final String _ATTRIBUTE_FLAG_ORIGINAL_FILE_NAME = "ATTRIBUTE_FLAG_ORIGINAL_FILE_NAME";
  public static final String _ATTRIBUTE_VALUE_ORIGINAL_FILE_NAME = "ATTRIBUTE_VALUE_ORIGINAL_FILE_NAME";
  public static final String _ATTRIBUTE_FLAG_DATE_TIME_SIGN = "ATTRIBUTE_FLAG_DATE_TIME_SIGN";
  public static final String _ATTRIBUTE_FLAG_EXTERNAL_SIGNATURE = "ATTRIBUTE_FLAG_EXTERNAL_SIGNATURE";
  private static final String PUBLIC_KEY_ERROR = "Public key not available";

  /**
   * Holds the same values as the initial signAttributes. It is read only as a fallback for the
   * provider, file name and algorithm when signAttributes lacks the key.
   */
  private Map<String, String> defaultSignAttributes;

  // Atributos
  private String securityProviderValue;
  /**
   * These fields are set from signAttributes at the start of every stream sign call. Between calls
   * they keep the values of the previous call.
   */
  private boolean attachedSign;
  private boolean attributeFlagOriginalFileName;
  private String attributeValueOriginalFileName;
  private boolean attributeFlagDateTimeSign;
  private boolean attributeFlagExternalSignature;
  private String signatureAlgorithm;

  /**
   * Constructor de la clase
   *
   * @param signLogger Objeto generador de registros de auditoria de la firma.
   */
  public PKCS7SignComponent(SCLogger signLogger) {
    // The maps are reset here, so any custom attributes must be put into signAttributes after
    // construction.
    super(signLogger);
    initializeSignAttributes(); // Inicializar parámetros adicionales de firma
  }

  /**
   * Constructor de la clase
   */
  public PKCS7SignComponent() {
    // Same reset as the logger constructor: the instance starts with the default attribute values.
    initializeSignAttributes();
  }

  /**
   * Works on the inherited byte fields. The content gets two independent streams because the
   * co-sign path reads it twice. A null clearText passes null streams on. The result overwrites
   * sign, so an earlier signature given for co-signing is replaced by the merged one.
   */
  @Override
  public void sign() throws SCGenericException {

    ByteArrayInputStream clearTextStream = null;
    ByteArrayInputStream clearTextStreamCopy = null;
    ByteArrayInputStream previousSignStream = null;
    // The initial capacity of 4096 bytes only presizes the buffer; it grows as needed.
    ByteArrayOutputStream newSignStream = new ByteArrayOutputStream(4096);

    if (clearText != null) {
      clearTextStream = new ByteArrayInputStream(clearText);
      clearTextStreamCopy = new ByteArrayInputStream(clearText);
    }

    if (sign != null) {
      previousSignStream = new ByteArrayInputStream(sign);
    }

    sign(clearTextStream, clearTextStreamCopy, previousSignStream, newSignStream);
    sign = newSignStream.toByteArray();
  }

  /**
   * Signs a precomputed digest. The signed data is generated from CMSAbsentContent with
   * encapsulation off, so no content is hashed or embedded. The messageDigest value therefore
   * comes only from the attribute table built with the given bytes. Any failure is wrapped with
   * code "0".
   */
  private byte[] signExternal(byte[] messageDigest) throws SCGenericException {
    try {

      // Obtener la tabla de atributos.
      CMSAttributeTableGenerator cmsAttributeTableGenerator = getCMSAttributeTableGenerator(messageDigest);

      // Objeto que de encarga de realizar la firma de acuerdo al algoritmo
      // seleccionado.
      CMSSignedDataGenerator cmsSignedDataGenerator = new CMSSignedDataGenerator();

      // Generar el content signer
      ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm)
        .build(signKeyStore.getKeyStorePrivateKey());

      //ContentSigner builder.
      JcaSignerInfoGeneratorBuilder jcaSignerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(
        new JcaDigestCalculatorProviderBuilder().setProvider(securityProviderValue).build()
      );
      // The attribute generator must be set before build, since the built signer-info generator
      // uses the table it had at that moment.
      jcaSignerInfoGeneratorBuilder.setSignedAttributeGenerator(cmsAttributeTableGenerator);
      cmsSignedDataGenerator.addSignerInfoGenerator(
        jcaSignerInfoGeneratorBuilder.build(
          contentSigner,
          signKeyStore.getDigitalCertificate()
        )
      );
      // Only the signer's own certificate is embedded; no chain is added.
      List<X509Certificate> x509CertificateList = new ArrayList<>();
      x509CertificateList.add(signKeyStore.getDigitalCertificate());
      Store certStore = new JcaCertStore(x509CertificateList);
      cmsSignedDataGenerator.addCertificates(certStore);

      CMSSignedData cmsSignedData = cmsSignedDataGenerator.generate(
        new CMSAbsentContent(),
        false);

      return cmsSignedData.getEncoded();

    } catch (Exception e) {
      throw new PKCS7Exception("0", e, null, signLogger);
    }

  }

  /**
   * With the external flag set, the whole clearText stream is read into memory as the digest, the
   * other streams are ignored, and the method returns early. Otherwise a streaming generator is
   * set up and the call goes to either co-signing or plain signing, depending on cosignFlag.
   */
  @Override
  public void sign(
    InputStream clearText,
    InputStream clearTextCopy,
    InputStream previousSign,
    OutputStream newSign
  ) throws SCGenericException {

    // Inicializar parámetros adicionales de firma
    initializeClassAttributes();

    if (attributeFlagExternalSignature) {

      try {
        // The bytes are used verbatim as the digest; for example, a 32-byte SHA-256 value becomes
        // the messageDigest attribute unchanged.
        byte[] messageDigest = IOUtils.toByteArray(clearText);
        newSign.write(signExternal(messageDigest));
        return;
      } catch (Exception e) {
        throw new PKCS7Exception("0", e, null, signLogger);
      }

    }

    try {

      // Try-with-resources closes these wrappers, and with them the underlying clearText stream,
      // once signing ends or fails.
      try (InputStream clearTextStream = new BufferedInputStream(clearText)) {

        try (InputStream previousSignStream = new BufferedInputStream(clearText, 4096)) {

          // Obtener la tabla de atributos.
          CMSAttributeTableGenerator cmsAttributeTableGenerator = getCMSAttributeTableGenerator(null);

          // Objeto que de encarga de realizar la firma de acuerdo al algoritmo
          // seleccionado.
          CMSSignedDataStreamGenerator cmsSignedDataStreamGenerator = new CMSSignedDataStreamGenerator();

          // Generar el content signer
          ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm)
            .build(signKeyStore.getKeyStorePrivateKey());

          //ContentSigner builder.
          JcaSignerInfoGeneratorBuilder jcaSignerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(
            new JcaDigestCalculatorProviderBuilder().setProvider(securityProviderValue).build()
          );
          jcaSignerInfoGeneratorBuilder.setSignedAttributeGenerator(cmsAttributeTableGenerator);
          cmsSignedDataStreamGenerator.addSignerInfoGenerator(
            jcaSignerInfoGeneratorBuilder.build(
              contentSigner,
              signKeyStore.getDigitalCertificate()
            )
          );
          List<X509Certificate> x509CertificateList = new ArrayList<>();
          x509CertificateList.add(signKeyStore.getDigitalCertificate());
          Store certStore = new JcaCertStore(x509CertificateList);
          cmsSignedDataStreamGenerator.addCertificates(certStore);

          // cosignFlag comes from the parent class. When it is true, the earlier signature's
          // signers and certificates are merged before the new signer is written.
          if (cosignFlag) {
            cosignHelper(
              previousSignStream,
              cmsSignedDataStreamGenerator,
              newSign,
              clearTextStream,
              previousSign,
              clearTextCopy);
          } else {
            signHelper(cmsSignedDataStreamGenerator, newSign, clearTextStream);
          }
        }
      }

    } catch (CertificateEncodingException ce) {
      // The exception message gets the algorithm and the certificate subject, or fixed text when
      // the key store has no certificate.
      String[] customMessage = {
              signatureAlgorithm,
              ((signKeyStore.getDigitalCertificate()) != null)
                      ? signKeyStore.getDigitalCertificate().getSubjectDN().toString()
                      : PUBLIC_KEY_ERROR
      };
      throw new PKCS7Exception("2", ce, customMessage, signLogger);
    } catch (SCGenericException ce) {
      // Exceptions already wrapped by the helpers are rethrown as they are, so their codes are not
      // replaced by the generic "0".
      throw ce;
    } catch (Exception e) {
      throw new PKCS7Exception("0", e, null, signLogger);
    }
  }

  /**
   * The attached branch parses previousSignStream, drains its content, and copies its signer infos
   * and certificates into the generator. A second parser over previousSignStreamCopy then supplies
   * the content that is signed again. The detached branch gives the parser previousSignStreamCopy
   * as the signed content and previousSign as the signature encoding; after copying the signers
   * and certificates, it signs clearTextStream.
   */
  private void cosignHelper(InputStream previousSignStream,
                            CMSSignedDataStreamGenerator cmsSignedDataStreamGenerator,
                            OutputStream newSign, InputStream clearTextStream, InputStream previousSign, InputStream clearTextCopy)
          throws SCGenericException {
    try {

      try (InputStream previousSignStreamCopy = new BufferedInputStream(clearTextCopy, 4096)) {

        // Leer la firma anterior según sea adjunta (attached) o separada
        if (attachedSign) {
          CMSSignedDataParser cmsSignedDataParser = new CMSSignedDataParser(
            new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(),
            previousSignStream
          );
          // The parser streams its input, so the encapsulated content must be fully consumed
          // before signer infos and certificates, which follow it in the encoding, can be read.
          cmsSignedDataParser.getSignedContent().drain();

          // Obtener los atributos anteriores y colocarlos en el nuevo generador.
          cmsSignedDataStreamGenerator.addSigners(cmsSignedDataParser.getSignerInfos());

          // Obtener los certificados anteriores y colocarlos en el nuevo generador.
          Store<?> store = cmsSignedDataParser.getCertificates();
          // Earlier signers are written out unchanged next to the new signer, and the certificates
          // are combined with the one added in sign.
          cmsSignedDataStreamGenerator.addCertificates(store);

          // A fresh parser is needed because the first one has already consumed its stream while
          // draining.
          CMSSignedDataParser cmsSignedDataParser2 = new CMSSignedDataParser(
            new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(),
            previousSignStreamCopy
          );

          cosignAndAttachedHelper(cmsSignedDataParser2, cmsSignedDataStreamGenerator, newSign);

        } else {

          CMSSignedDataParser cmsSignedDataParser = new CMSSignedDataParser(
            new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(),
            new CMSTypedStream(previousSignStreamCopy),
            previousSign
          );
          // As in the attached branch, the content must be drained before the signer infos can be
          // read.
          cmsSignedDataParser.getSignedContent().drain();

          // Obtener los atributos anteriores y colocarlos en el nuevo generador.
          cmsSignedDataStreamGenerator.addSigners(cmsSignedDataParser.getSignerInfos());

          // Obtener los certificados anteriores y colocarlos en el nuevo generador.
          Store<?> store = cmsSignedDataParser.getCertificates();
          cmsSignedDataStreamGenerator.addCertificates(store);

          signHelper(cmsSignedDataStreamGenerator, newSign, clearTextStream);

        }
      }

    } catch (IOException ioException) {
      // Each checked exception type gets its own code. The two crypto-related codes also carry the
      // algorithm and certificate subject.
      throw new PKCS7Exception("4", ioException, null, signLogger);
    } catch (OperatorCreationException operatorCreationException) {
      String[] customMessage = {
              signatureAlgorithm,
              ((signKeyStore.getDigitalCertificate()) != null)
                      ? signKeyStore.getDigitalCertificate().getSubjectDN().toString()
                      : PUBLIC_KEY_ERROR
      };
      throw new PKCS7Exception("1", operatorCreationException, customMessage, signLogger);
    } catch (CMSException cMSException) {
      String[] customMessage = {
              signatureAlgorithm,
              ((signKeyStore.getDigitalCertificate()) != null)
                      ? signKeyStore.getDigitalCertificate().getSubjectDN().toString()
                      : PUBLIC_KEY_ERROR
      };
      throw new PKCS7Exception("3", cMSException, customMessage, signLogger);
    }
  }

  /**
   * Reads the encapsulated content of the parsed signature and signs it again. The new signer
   * therefore covers the same bytes as the earlier ones without a separate content input. Already
   * wrapped exceptions pass through unchanged.
   */
  private void cosignAndAttachedHelper(CMSSignedDataParser cmsSignedDataParser,
                                       CMSSignedDataStreamGenerator cmsSignedDataStreamGenerator, OutputStream newSign)
          throws SCGenericException {

    try {

      try (InputStream data = new BufferedInputStream(cmsSignedDataParser.getSignedContent().getContentStream())) {
        // The stream is closed by the enclosing try once signHelper returns.
        signHelper(cmsSignedDataStreamGenerator, newSign, data);
      }

    } catch (SCGenericException ce) {
      throw ce;
    } catch (Exception e) {
      throw new PKCS7Exception("0", e, null, signLogger);
    }
  }

  /**
   * open writes the CMS header, and closing the returned stream computes the signature and writes
   * the signer infos. Without that close the output would be incomplete. attachedSign decides
   * whether the piped content is embedded in the output or only hashed.
   */
  private void signHelper(CMSSignedDataStreamGenerator cmsSignedDataStreamGenerator,
                          OutputStream newSign, InputStream clearTextStream) throws SCGenericException {
    try {

      // The try-with-resources close is what finalizes the signed data, so no write may follow
      // this block.
      try (OutputStream out = cmsSignedDataStreamGenerator.open(newSign, attachedSign)) {
        Streams.pipeAll(clearTextStream, out);
      }

    } catch (IOException e1) {
      throw new PKCS7Exception("4", e1, null, signLogger);
    } catch (Exception e) {
      throw new PKCS7Exception("0", e, null, signLogger);
    }
  }

  /**
   * Builds the signed-attribute table. A null digest, used for normal signing, leaves only the
   * attributes enabled by the flags, and DefaultSignedAttributeTableGenerator adds the standard
   * ones left out. If any step throws, the table holds whatever attributes were added before the
   * failure, so signing still goes ahead.
   */
  private CMSAttributeTableGenerator getCMSAttributeTableGenerator(byte[] messageDigest) {

    ASN1EncodableVector attributes = new ASN1EncodableVector();
    try {

      if (messageDigest != null) {
        // Crear un reisgitro especial que contiene un message digest (el message
        //digest no es un atributo por default por lo que se tiene que agregar de
        // forma manual)
        Attribute messageDigestAttribute = new Attribute(
          CMSAttributes.messageDigest, new DERSet(new DEROctetString(messageDigest)));
        attributes.add(messageDigestAttribute);
      }

      // Los atributos "ORIGINAL FILE NAME" y "DATE TIME SIGN" se agregan de
      // forma manual.

      // Atributo especial para agregar el nombre del archivo original

      if (attributeFlagOriginalFileName) {
        // The OID is used exactly as written. Its value is the file name encoded in UTF-16LE
        // inside an octet string; for example, "a.txt" becomes 10 bytes.
        ASN1ObjectIdentifier originalFileNameOID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.1");
        DEROctetString originalFileNameValue = new DEROctetString(
          attributeValueOriginalFileName.getBytes("UTF-16LE"));
        ASN1Set originalFileNameASN1Set = new DERSet(originalFileNameValue);
        Attribute originalFileNameAttribute = new Attribute(originalFileNameOID,
          originalFileNameASN1Set);
        attributes.add(originalFileNameAttribute);
      }

      // Atributo especial para agregar la fecha y hora de la firma

      if (attributeFlagDateTimeSign) {
        ASN1ObjectIdentifier dateTimeSignOID = CMSAttributes.signingTime;
        // Uses the local clock at the moment the table is built, encoded as UTC time.
        Calendar calendar = Calendar.getInstance();
        DERUTCTime dateTimeSignValue = new DERUTCTime(calendar.getTime());
        ASN1Set dateTimeSignASN1Set = new DERSet(dateTimeSignValue);
        Attribute dateTimeSignAttribute = new Attribute(dateTimeSignOID, dateTimeSignASN1Set);
        attributes.add(dateTimeSignAttribute);
      }

      // Obtener la tabla configurada de atributos.
      AttributeTable attrTable = new AttributeTable(attributes);
      return new DefaultSignedAttributeTableGenerator(attrTable);

    } catch (Exception e) {
      // Obtención de tabla con los atributos agregados hasta el error.
      AttributeTable attrTable = new AttributeTable(attributes);
      return new DefaultSignedAttributeTableGenerator(attrTable);
    }
  }

  /**
   * Fills two maps with identical defaults. signAttributes is the one callers edit;
   * defaultSignAttributes stays as the fallback. Any earlier signAttributes map is replaced.
   */
  private void initializeSignAttributes() {

    signAttributes = new HashMap<>();
    defaultSignAttributes = new HashMap<>();

    signAttributes.put(_SECURITY_PROVIDER_VALUE, "BC");
    signAttributes.put(_ATTACHED_SIGN, "true");
    signAttributes.put(_ATTRIBUTE_FLAG_ORIGINAL_FILE_NAME, "false");
    signAttributes.put(_ATTRIBUTE_VALUE_ORIGINAL_FILE_NAME, "EvidenciaDigital.txt");
    signAttributes.put(_ATTRIBUTE_FLAG_DATE_TIME_SIGN, "true");
    signAttributes.put(_SIGNATURE_ALGORITHM_VALUE, "SHA256withRSA");
    signAttributes.put(_ATTRIBUTE_FLAG_EXTERNAL_SIGNATURE, "false");

    defaultSignAttributes.put(_SECURITY_PROVIDER_VALUE, "BC");
    defaultSignAttributes.put(_ATTACHED_SIGN, "true");
    defaultSignAttributes.put(_ATTRIBUTE_FLAG_ORIGINAL_FILE_NAME, "false");
    defaultSignAttributes.put(_ATTRIBUTE_VALUE_ORIGINAL_FILE_NAME, "EvidenciaDigital.txt");
    defaultSignAttributes.put(_ATTRIBUTE_FLAG_DATE_TIME_SIGN, "true");
    defaultSignAttributes.put(_SIGNATURE_ALGORITHM_VALUE, "SHA256withRSA");
    defaultSignAttributes.put(_ATTRIBUTE_FLAG_EXTERNAL_SIGNATURE, "false");

  }

  /**
   * The three string settings fall back to the defaults when their key is missing. The four flags
   * are parsed with Boolean.valueOf, so a missing key or any value other than "true" (case
   * ignored) gives false, not the default. For example, removing ATTACHED_SIGN produces a detached
   * signature.
   */
  private void initializeClassAttributes() throws PKCS7Exception {
    securityProviderValue =
      (signAttributes.get(_SECURITY_PROVIDER_VALUE) == null)
        ? defaultSignAttributes.get(_SECURITY_PROVIDER_VALUE)
        : signAttributes.get(_SECURITY_PROVIDER_VALUE);

    attachedSign =
      Boolean.valueOf((signAttributes.get(_ATTACHED_SIGN))).booleanValue();

    attributeFlagOriginalFileName =
      Boolean.valueOf(signAttributes.get(_ATTRIBUTE_FLAG_ORIGINAL_FILE_NAME)).booleanValue();

    attributeValueOriginalFileName =
      (signAttributes.get(_ATTRIBUTE_VALUE_ORIGINAL_FILE_NAME) == null)
        ? defaultSignAttributes.get(_ATTRIBUTE_VALUE_ORIGINAL_FILE_NAME)
        : signAttributes.get(_ATTRIBUTE_VALUE_ORIGINAL_FILE_NAME);

    attributeFlagDateTimeSign =
      Boolean.valueOf(signAttributes.get(_ATTRIBUTE_FLAG_DATE_TIME_SIGN)).booleanValue();

    attributeFlagExternalSignature =
      Boolean.valueOf((signAttributes.get(_ATTRIBUTE_FLAG_EXTERNAL_SIGNATURE))).booleanValue();

    signatureAlgorithm =
      (signAttributes.get(_SIGNATURE_ALGORITHM_VALUE) == null)
        ? defaultSignAttributes.get(_SIGNATURE_ALGORITHM_VALUE)
        : signAttributes.get(_SIGNATURE_ALGORITHM_VALUE);
  }

  /**
   * Returns a fixed label for the standard this component produces.
   */
  @Override
  public String getSignStandard() {
    return "CMS (Cryptographic Message Syntax) / PKCS7";
  }

}
