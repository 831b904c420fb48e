/*
 * Verifies CMS (PKCS#7) signed data held in the sign field. The data is checked either as
 * detached, against the clearText field, or as attached, in which case the signed content is
 * extracted into clearText. The no-arg verify decodes Base64 input, wraps the fields in byte
 * streams and passes them to the stream overload. That overload parses the structure, checks every
 * signer whose certificate is embedded, and records each one in associatedCertificates with any
 * file-name and signing-time attributes. Parser construction and signer-info reading each get a
 * retry, and failures surface as PKCS7Exception with an id for each failure kind.
 */
package co.com.sc.pki.verify.common.implementations.cms.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.certificatemanagement.common.implementations.x509.core.X509CertificateManagement;
import co.com.sc.pki.certificatemanagement.core.ICertificateManagement;
import co.com.sc.pki.verify.common.implementations.cms.exception.PKCS7Exception;
import co.com.sc.pki.verify.core.GenericAbstractVerifyComponent;
import co.com.sc.utilities.core.encoding.Base64EncodingUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.io.Streams;

public class CMSVerifyComponent extends GenericAbstractVerifyComponent {

	public CMSVerifyComponent() {
		super(null);
	}

	public CMSVerifyComponent(SCLogger verifyLogger) {
		super(verifyLogger);
	}

	@Override
	public void verify() throws SCGenericException {

		ByteArrayInputStream clearText = null;
		ByteArrayOutputStream clearTextCalculated = null;
		ByteArrayInputStream sign = null;
		ByteArrayInputStream signClearText = null;

		try {

			Base64EncodingUtilities base64EncodingUtilities = new Base64EncodingUtilities(this.verifyLogger);

			// When the helper reports Base64 text, this.sign is overwritten with the decoded
			// bytes, so later reads of the field, including the parser fallbacks, see binary data.
			if (base64EncodingUtilities.isBase64Encoded(this.sign)) {
				this.sign = base64EncodingUtilities.decode(new String(this.sign));
			}

			sign = new ByteArrayInputStream(this.sign);

			// A second, independent stream over the same bytes: the first stream is consumed while
			// signers are checked, and this one is parsed again to extract attached content.
			signClearText = new ByteArrayInputStream(this.sign);

			boolean calculatedClearText = false;

			// A non-null clearText means a detached signature. A null clearText means the content
			// is expected inside the signature and is captured into a buffer with an initial size
			// of 4096 bytes.
			if (this.clearText != null) {
				clearText = new ByteArrayInputStream(this.clearText);
			}

			else {
				calculatedClearText = true;
				clearTextCalculated = new ByteArrayOutputStream(4096);
			}

			verify(sign, signClearText, clearText, clearTextCalculated, calculatedClearText);

			if (clearTextCalculated != null) {
				// Only the attached case replaces the field, so after a successful verify
				// this.clearText holds the signed content in both cases.
				this.clearText = clearTextCalculated.toByteArray();
			}

		} catch (SCGenericException e) {
			// Exceptions from the stream overload are already wrapped and pass through unchanged;
			// anything else becomes id 0.
			throw e;
		} catch (Exception e) {
			throw new PKCS7Exception("0", e, null, this.verifyLogger);
		} finally {

			try {
				if (sign != null) {
					sign.close();
				}
				if (signClearText != null) {
					signClearText.close();
				}
				if (clearText != null) {
					clearText.close();
				}

				if (clearTextCalculated != null) {
					clearTextCalculated.flush();
					clearTextCalculated.close();
				}
			} catch (Exception e) {
				this.verifyLogger.warn("Resource input stream could not be closed");

			}
		}
	}

	@Override
	public void verify(InputStream sign, InputStream signClearText, InputStream clearText,
			OutputStream clearTextCalculated, boolean getClearText) throws SCGenericException {

		// The list is recreated on each call. If verification fails part-way, it holds only the
		// signers added before the failure.
		this.associatedCertificates = new ArrayList<>();
		InputStream inputStream = null;
		InputStream inputStreamClearText = null;
		InputStream calculatedClearText = null;
		CMSSignedDataParser cmsSignedDataParser = null;
		CMSSignedDataParser cmsSignedDataParserBackup = null;

		try {

			String securityProvider = "BC";

			inputStream = new BufferedInputStream(sign, 4096);

			// getCmsSignedDataParser drains the signed content first, because the parser must read
			// the content before it can produce signer infos.
			cmsSignedDataParser = getCmsSignedDataParser(clearText, inputStream);
			SignerInformationStore signerInformationStore = null;
			try {
				// If this read fails, a second parser is built with the same arguments. It
				// replaces the first only if it succeeds; otherwise the first error is rethrown.
				signerInformationStore = cmsSignedDataParser.getSignerInfos();
			} catch (Exception e) {
				cmsSignedDataParserBackup = getCmsSignedDataParser(clearText, inputStream);

				try {
					signerInformationStore = cmsSignedDataParserBackup.getSignerInfos();
					cmsSignedDataParser = cmsSignedDataParserBackup;

				} catch (Exception eInner) {
					
					throw e;
				}
			}

			// These are the certificates embedded in the signed data. A signer with no matching
			// certificate here is skipped without error and is not added to the list.
			Store<org.bouncycastle.cert.X509CertificateHolder> store = cmsSignedDataParser.getCertificates();

			Collection<?> signers = signerInformationStore.getSigners();
			Iterator<?> signersIterator = signers.iterator();
			while (signersIterator.hasNext()) {
				SignerInformation signer = (SignerInformation) signersIterator.next();
				AttributeTable attributeTable = signer.getSignedAttributes();
				Selector<org.bouncycastle.cert.X509CertificateHolder> currentSelector = signer.getSID();

				Collection<?> certCollection = store.getMatches(currentSelector);
				Iterator<?> certIt = certCollection.iterator();
				if (certIt.hasNext()) {
					X509CertificateHolder cert = (X509CertificateHolder) certIt.next();

					Exception currentException = null;
					boolean signerVerify = true;

					try {
						// A signature that does not verify and any verifier error, including a
						// certificate that is not valid at the signing time, all end in id 1
						// below, with the signer subject as the message parameter.
						signerVerify = signer
								.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(securityProvider).build(cert));

						if (!signerVerify) {
							String[] customMessages = new String[] { cert.getSubject().toString() };
							new PKCS7Exception("1",
									new Exception("Problemas al tratar de verificar el certificado digital."),
									customMessages, this.verifyLogger);
						}
					} catch (CMSVerifierCertificateNotValidException e) {
						currentException = e;
						signerVerify = false;
					} catch (Exception e) {
						currentException = e;
						signerVerify = false;
					}

					if (!signerVerify) {
						String[] customMessages = new String[] { cert.getSubject().toString() };
						// A generic cause is used when verify returned false without throwing.
						throw new PKCS7Exception("1",
								(currentException == null ? new Exception("Error verificando firma digital.") : currentException),
								customMessages, this.verifyLogger);
					}

					// The certificate is added only after its signer verified, so every list entry
					// is a verified signer.
					ICertificateManagement currentCertificate = new X509CertificateManagement(cert.getEncoded(),
							"X.509", this.verifyLogger);

					// Signed attributes are optional; without them the certificate is added with
					// no file name and no use date.
					if (attributeTable != null) {

						ASN1ObjectIdentifier originalFileNameOID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.1");
						ASN1ObjectIdentifier dateTimeSignOID = CMSAttributes.signingTime;

						Attribute fileName = attributeTable.get(originalFileNameOID);
						Attribute time = attributeTable.get(dateTimeSignOID);

						try {
							if (fileName != null) {
								// The attribute's first value is read as an OCTET STRING holding
								// UTF-16LE text. After trimming, only the part after the last
								// backslash is kept, so C:\docs\contract.pdf becomes contract.pdf.
								String originalFileName = new String(
										((DEROctetString) fileName.getAttrValues().getObjectAt(0)).getOctets(),
										"UTF-16LE").trim();
								int lastIndexOfSlash = originalFileName.lastIndexOf('\\');
								if (lastIndexOfSlash != -1) {
									originalFileName = originalFileName.substring(lastIndexOfSlash + 1);
								}
								currentCertificate.setCertificateOriginalFileName(originalFileName);
							}

							if (time != null) {
								// The signing time is read as UTCTime. Any error in this attribute
								// block, such as a different time type, leaves the field unset and
								// does not stop verification; the signer is still added.
								currentCertificate.setCertificateUseDate(((ASN1UTCTime) time.getAttrValues().getObjectAt(0))
										.getAdjustedDate());
							}
						} catch (Exception e) {
							new PKCS7Exception("6", e, null, this.verifyLogger);
						}
					}

					this.associatedCertificates.add(currentCertificate);
				}
			}

			// extract the clear text from the attached signature
			if (getClearText && clearText == null && clearTextCalculated != null) {
				// The content is parsed from signClearText because inputStream was already
				// consumed by the signer checks. The content stream is piped unchanged into
				// clearTextCalculated.
				inputStreamClearText = new BufferedInputStream(signClearText, 4096);
				CMSSignedDataParser cmsSignedDataParserClearText = new CMSSignedDataParser(
						new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), inputStreamClearText);
				calculatedClearText = cmsSignedDataParserClearText.getSignedContent().getContentStream();
				Streams.pipeAll(calculatedClearText, clearTextCalculated);
			}

		} catch (SCGenericException e) {
			// Already-wrapped exceptions pass through unchanged. Otherwise the ids are 2 for CMS
			// errors, 3 for I/O, 4 for date parsing and 0 for anything else.
			throw e;
		} catch (CMSException e) {
			throw new PKCS7Exception("2", e, null, this.verifyLogger);
		} catch (IOException e) {
			throw new PKCS7Exception("3", e, null, this.verifyLogger);
		} catch (ParseException e) {
			throw new PKCS7Exception("4", e, null, this.verifyLogger);
		} catch (Exception e) {
			throw new PKCS7Exception("0", e, null, this.verifyLogger);
		} finally {
			try {

				// This overload closes the streams it was given as well as its own wrappers and
				// parsers, so callers cannot reuse those streams afterwards.
				if (sign != null) {
					sign.close();
				}
				if (signClearText != null) {
					signClearText.close();
				}
				if (clearText != null) {
					clearText.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (inputStreamClearText != null) {
					inputStreamClearText.close();
				}

				if (calculatedClearText != null) {
					calculatedClearText.close();
				}
				if (cmsSignedDataParser != null) {
					cmsSignedDataParser.close();
				}

				if (cmsSignedDataParserBackup != null) {
					cmsSignedDataParserBackup.close();
				}

			} catch (Exception e) {
				this.verifyLogger.warn("Could not close resources input streams");
			}
		}

	}

	/**
	 * A null clear-text stream selects attached parsing and a non-null one selects detached
	 * parsing. Either way, the content is drained so its digests are computed before signer infos
	 * are read.
	 */
	private CMSSignedDataParser getCmsSignedDataParser(InputStream clearText, InputStream inputStream)
			throws OperatorCreationException, CMSException, Exception {
		CMSSignedDataParser cmsSignedDataParser;
		if (clearText == null) {
			cmsSignedDataParser = getCmsSignedDataParserAttached(inputStream);
		} else {
			cmsSignedDataParser = getCmsSignedDataParserDetached(clearText, inputStream);
		}

		cmsSignedDataParser.getSignedContent().drain();
		return cmsSignedDataParser;
	}

	/**
	 * If the streaming constructor throws and both fields are set, the parser is rebuilt from
	 * this.clearText and the byte array in this.sign. Otherwise it is retried on the same streams,
	 * and the first error is rethrown if that attempt also fails.
	 */
	private CMSSignedDataParser getCmsSignedDataParserDetached(InputStream clearText, InputStream inputStream)
			throws CMSException, OperatorCreationException, Exception {
		CMSSignedDataParser cmsSignedDataParser = null;
		try {
			cmsSignedDataParser = new CMSSignedDataParser(
					new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), new CMSTypedStream(clearText),
					inputStream);
		} catch (Exception e) {

			if (this.sign != null && this.clearText != null) {
				cmsSignedDataParser = new CMSSignedDataParser(
						new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), new CMSTypedStream(new ByteArrayInputStream(this.clearText)), this.sign);
			} else {

			
				try {
				
					inputStream.mark(0);
					inputStream.reset();
					try {
						clearText.mark(0);
						clearText.reset();
					} catch (Exception eInner) {
						// A clear-text stream that cannot be reset only logs a warning; the retry
						// still goes ahead.
						this.verifyLogger.warn("Could not reset resources input streams");
					}
					
					cmsSignedDataParser = new CMSSignedDataParser(
							new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), new CMSTypedStream(clearText),
							inputStream);
				
				} catch (Exception eInner) {
					throw e;
				}
			}

		}
		return cmsSignedDataParser;
	}

	private CMSSignedDataParser getCmsSignedDataParserAttached(InputStream inputStream)
			throws OperatorCreationException, CMSException {
		CMSSignedDataParser cmsSignedDataParser;
		try {
			JcaDigestCalculatorProviderBuilder jcaDigestCalculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder();
			JcaDigestCalculatorProviderBuilder newJcaDigestCalculatorProviderBuilder = jcaDigestCalculatorProviderBuilder
					.setProvider("BC");
			DigestCalculatorProvider digestCalculatorProvider = newJcaDigestCalculatorProviderBuilder.build();
			cmsSignedDataParser = new CMSSignedDataParser(digestCalculatorProvider, inputStream);

		} catch (Exception e) {

			// The fallback uses the byte array in this.sign, which may have been Base64-decoded,
			// in preference to the stream. The stream is retried only when the field is null.
			if (this.sign != null ) {
				cmsSignedDataParser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(),this.sign);
				
			} else {
				try {
					inputStream.mark(0);
					inputStream.reset();
					cmsSignedDataParser = new CMSSignedDataParser(
							new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), inputStream );
				} catch (Exception eInner) {
					throw e;
				}
			}
		}
		return cmsSignedDataParser;
	}

}
