/*
 * Creates an enveloped XML digital signature with the JSR 105 API, using RSA-SHA256, SHA-256
 * digests and the certificate and private key of the inherited signKeyStore. The stream overload
 * of sign resolves provider and URI settings from signAttributes, then builds in turn the
 * signature factory, the reference, the SignedInfo, the parsed document, the sign context and the
 * KeyInfo, each in its own helper, before calculateSign signs and serializes. The get helpers and
 * calculateSign turn their failures into an XMLEnvelopedException whose id marks the step and
 * error kind, with id 0 for anything else. sign() runs the same path over the inherited clearText
 * bytes and keeps the result in the inherited sign field.
 */
package co.com.sc.pki.sign.common.implementations.xml.enveloped.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.sign.common.implementations.xml.enveloped.exception.XMLEnvelopedException;
import co.com.sc.pki.sign.core.GenericAbstractSignComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLEnvelopedSignComponent extends GenericAbstractSignComponent{

	/**
	 * Key of signAttributes naming the system property that may hold the provider class name.
	 */
	public static final String _SECURITY_PROVIDER_KEY = "SECURITY_PROVIDER_KEY";
	/**
	 * Key of signAttributes holding the provider class name used when that system property is
	 * unset.
	 */
	public static final String _SECURITY_PROVIDER_VALUE = "SECURITY_PROVIDER_VALUE";
	/**
	 * Key of signAttributes holding the reference URI: empty for the whole document, '#' plus an
	 * id for one element, or any other string used as an XPath filter.
	 */
	public static final String _URI_TO_SIGN = "URI_TO_SIGN";
	
	/**
	 * Fallbacks used when a key of signAttributes is missing or maps to null.
	 */
	private Map<String, String> defaultSignAttributes;
	/**
	 * Filled from signAttributes by initializeClassAttributes at the start of every stream sign
	 * call.
	 */
	private String securityProviderKey;
	private String securityProviderValue;
	private String uriToSign;
	
	public XMLEnvelopedSignComponent(SCLogger signLogger)
	{
		super(signLogger);
		initializeSignAttributes();				
	}
	
	public XMLEnvelopedSignComponent()
	{
		initializeSignAttributes();				
	}
	
	@Override
	public void sign() throws SCGenericException
	{
		try
		{
			
			try(InputStream clearTextStream = new ByteArrayInputStream(this.clearText)){
				
				try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream())
				{
					// Every exception, including an XMLEnvelopedException with its own id from the
					// overload, is wrapped again here with id 0, so the specific id survives only
					// in the cause.
					this.sign(clearTextStream, null, null, byteArrayOutputStream);
					this.sign = byteArrayOutputStream.toByteArray();
				}				
			}
		}
		catch (Exception ex) {

			throw new XMLEnvelopedException("0", ex, null, this.signLogger);
		}		
	}
	
	private void calculateSign(SignedInfo signedInfo, KeyInfo keyInfo, DOMSignContext domSignContext, 
			XMLSignatureFactory xmlSignatureFactory, Document document, OutputStream outputStream) throws XMLEnvelopedException
	{
		try{
			XMLSignature xmlSignature = xmlSignatureFactory.newXMLSignature(signedInfo, keyInfo);
			// Appends the Signature element to the parent held by domSignContext, the document
			// root, altering document in place before it is written out.
			xmlSignature.sign(domSignContext);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			String xmlEncoding = document.getXmlEncoding();

			// The input's declared encoding is kept; a document whose declaration names no
			// encoding is written as UTF-8.
			if (xmlEncoding!=null){
				transformer.setOutputProperty(OutputKeys.ENCODING, xmlEncoding);
			} else {
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			}

			transformer.transform(new DOMSource(document), new StreamResult(outputStream));

		} catch (MarshalException ex){
			
			throw new XMLEnvelopedException("15", ex, null, this.signLogger);
		} catch (XMLSignatureException ex){
			
			throw new XMLEnvelopedException("16", ex, null, this.signLogger);
		} catch (TransformerConfigurationException ex){
			
			// This catch must stay before the TransformerException one because
			// TransformerConfigurationException is its subclass; reversed, id 17 could never be
			// reported.
			throw new XMLEnvelopedException("17", ex, null, this.signLogger);
		} catch (TransformerException ex){
			
			throw new XMLEnvelopedException("18", ex, null, this.signLogger);
		} catch (Exception ex) {
			
			throw new XMLEnvelopedException("0", ex, null, this.signLogger);
		}
	}
	
	private KeyInfo getKeyInfo(X509Data x509data, KeyValue keyValue, KeyInfoFactory keyInfoFactory) throws XMLEnvelopedException
	{
		try{
			
			// The KeyInfo lists X509Data first and KeyValue second, following the order of this
			// list.
			List<XMLStructure>  keyInfoContent = new ArrayList<>();
			keyInfoContent.add(x509data);
			keyInfoContent.add(keyValue);

			return keyInfoFactory.newKeyInfo(keyInfoContent);			
		
		} catch (Exception ex) {
			
			throw new XMLEnvelopedException("14", ex, null, this.signLogger);
		}
	}
	
	private KeyValue getKeyValue(KeyInfoFactory keyInfoFactory) throws XMLEnvelopedException
	{
		try{
			
			// The KeyValue carries the public key taken from the certificate; a KeyException from
			// the factory becomes id 13.
			return keyInfoFactory.newKeyValue(this.signKeyStore.getDigitalCertificate().getPublicKey());
		
		} catch (KeyException ex) {
			
			throw new XMLEnvelopedException("13", ex, null, this.signLogger);
		} catch (Exception ex) {
			
			throw new XMLEnvelopedException("0", ex, null, this.signLogger);
		}
	}
	
	private X509Data getX509Data(KeyInfoFactory keyInfoFactory) throws XMLEnvelopedException
	{
		try{
			
			// The certificate is identified by issuer name and serial number and is also embedded
			// whole; any failure here becomes id 12.
			String issuerName = this.signKeyStore.getDigitalCertificate().getIssuerDN().getName();

			BigInteger serialNumber = this.signKeyStore.getDigitalCertificate().getSerialNumber();

			X509IssuerSerial x509IssuerSerial = keyInfoFactory.newX509IssuerSerial(issuerName, serialNumber);
			
			List<Object> x509Content = new ArrayList<>();
			x509Content.add(x509IssuerSerial);
			x509Content.add(this.signKeyStore.getDigitalCertificate());
			
			return keyInfoFactory.newX509Data(x509Content);
			
		} catch (Exception ex) {
			
			throw new XMLEnvelopedException("12", ex, null, this.signLogger);
		}
	}
	
	private DOMSignContext getDOMSignContext(Document document) throws XMLEnvelopedException
	{
		try{

			// Passing the root element as parent is what makes the signature enveloped: signing
			// appends it as the root's last child.
			return new DOMSignContext(this.signKeyStore.getKeyStorePrivateKey(), document.getDocumentElement());
			
		} catch (Exception ex) {
			
			throw new XMLEnvelopedException("11", ex, null, this.signLogger);
		}
	}
	
	private Document getDocument(InputStream inputStream) throws XMLEnvelopedException
	{
		try{

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// The XML signature API works on namespaced elements, so the DOM must be built
			// namespace aware.
			documentBuilderFactory.setNamespaceAware(true);
			// Do not resolve external entities or DTDs from the input document
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			// Parse errors map to id 8, read errors to 9, and parser setup errors, including a
			// feature the parser does not support, to 10.
			return documentBuilderFactory.newDocumentBuilder().parse(inputStream); 						
			
		} catch (SAXException ex) {
			
			throw new XMLEnvelopedException("8", ex, null, this.signLogger);
		} catch (IOException ex) {
			
			throw new XMLEnvelopedException("9", ex, null, this.signLogger);
		} catch (ParserConfigurationException ex) {
			
			throw new XMLEnvelopedException("10", ex, null, this.signLogger);
		} catch (Exception ex) {
			
			throw new XMLEnvelopedException("0", ex, null, this.signLogger);
		}
	}
	
	private SignedInfo getSignedInfo(XMLSignatureFactory xmlSignatureFactory, Reference reference) throws XMLEnvelopedException
	{
		try{

			// Inclusive canonicalization with comments keeps comments inside SignedInfo as part of
			// what is signed.
			CanonicalizationMethod canonicalizationMethod = xmlSignatureFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null);
			
			// RSA-SHA256 needs an RSA private key in signKeyStore; the algorithm URI is passed as
			// the message parameter for ids 6 and 7.
			SignatureMethod signatureMethod = xmlSignatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null);
			
			List<Reference> references = Collections.singletonList(reference);
			
            return xmlSignatureFactory.newSignedInfo(canonicalizationMethod, signatureMethod, references);
			
		} catch (NoSuchAlgorithmException ex) {
			
			throw new XMLEnvelopedException("6", ex, new String[]{SignatureMethod.RSA_SHA256}, this.signLogger);
		} catch (InvalidAlgorithmParameterException ex) {
			
			throw new XMLEnvelopedException("7", ex, new String[]{SignatureMethod.RSA_SHA256}, this.signLogger);
		} catch (Exception ex) {
			
			throw new XMLEnvelopedException("0", ex, null, this.signLogger);
		}
	}

	private Reference getReference(XMLSignatureFactory xmlSignatureFactory) throws XMLEnvelopedException
	{
		try{
			
			// A null uriToSign would fail at trim below and surface as id 0; the default empty
			// string avoids that when signAttributes has no entry.
			String uri = this.uriToSign;
			
			DigestMethod digestMethod = xmlSignatureFactory.newDigestMethod(DigestMethod.SHA256, null);
			
			List<Transform> transforms = new ArrayList<Transform>();
			
			Transform signTransforms1 = xmlSignatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
			
			// Together with the enveloped transform, this filter drops every node inside any
			// ds:Signature, so signatures already in the document are also left out of the digest.
			Transform signTransforms2 = xmlSignatureFactory.newTransform(Transform.XPATH,
												new XPathFilterParameterSpec("not(ancestor-or-self::dsig:Signature)",
														Collections.singletonMap("dsig",
																XMLSignature.XMLNS)));				
			transforms.add(signTransforms1);
			transforms.add(signTransforms2);
			
            // A value that is neither empty nor a fragment reference is used as an XPath filter over the whole document
            if(!(uri.trim().startsWith("#") || uri.trim().equals("")))
            {
            	Transform signTransforms3 = xmlSignatureFactory.newTransform(Transform.XPATH,
						new XPathFilterParameterSpec(uri));
            	transforms.add(signTransforms3);
            	// Clearing the URI makes the reference start from the whole document, which the
            	// added XPath transform then narrows.
            	uri = "";
            }
            			
			return xmlSignatureFactory.newReference(uri, digestMethod, transforms, null, null);
			
		} catch (NoSuchAlgorithmException ex) {
			
			throw new XMLEnvelopedException("4", ex, new String[]{DigestMethod.SHA256}, this.signLogger);
		} catch (InvalidAlgorithmParameterException ex) {
			
			throw new XMLEnvelopedException("5", ex, new String[]{DigestMethod.SHA256}, this.signLogger);
		} catch (Exception ex) {
			
			throw new XMLEnvelopedException("0", ex, null, this.signLogger);
		}
	}

	private XMLSignatureFactory getXMLSignatureFactory() throws XMLEnvelopedException
	{
		try{
			
			// Example with defaults: unless the system property jsr105Provider is set, the class
			// org.jcp.xml.dsig.internal.dom.XMLDSigRI is loaded; an empty key makes getProperty
			// throw IllegalArgumentException, reported as id 0.
			String providerName = System.getProperty(this.securityProviderKey, this.securityProviderValue);

			// The class is created reflectively through its no-argument constructor; a class that
			// is not a Provider fails the cast and becomes id 0, while ids 1 to 3 carry the key
			// and value as parameters.
			return XMLSignatureFactory.getInstance("DOM", (Provider) Class.forName(providerName).newInstance());
			
		} catch (InstantiationException ex) {
			
			throw new XMLEnvelopedException("1", ex, new String[]{this.securityProviderKey, this.securityProviderValue}, this.signLogger);
		} catch (IllegalAccessException ex) {
			
			throw new XMLEnvelopedException("2", ex, new String[]{this.securityProviderKey, this.securityProviderValue}, this.signLogger);
		} catch (ClassNotFoundException ex) {
			
			throw new XMLEnvelopedException("3", ex, new String[]{this.securityProviderKey, this.securityProviderValue}, this.signLogger);
		} catch (Exception ex) {
			
			throw new XMLEnvelopedException("0", ex, null, this.signLogger);
		}
	}
	
	private void initializeSignAttributes()
	{
		// Replaces the inherited signAttributes map with one preloaded with the default values;
		// entries changed there later override them, and removed or null entries fall back to
		// defaultSignAttributes.
		signAttributes = new HashMap<String, String>(); 
		defaultSignAttributes = new HashMap<String, String>();
		
		signAttributes.put(_SECURITY_PROVIDER_KEY, "jsr105Provider");
		signAttributes.put(_SECURITY_PROVIDER_VALUE, "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
		signAttributes.put(_URI_TO_SIGN, "");
		
		defaultSignAttributes.put(_SECURITY_PROVIDER_KEY, "jsr105Provider");
		defaultSignAttributes.put(_SECURITY_PROVIDER_VALUE, "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
		defaultSignAttributes.put(_URI_TO_SIGN, "");
	}
	
	private void initializeClassAttributes() throws XMLEnvelopedException
	{
		// Each setting is read independently, so one null entry falls back to its default without
		// affecting the others.
		this.securityProviderKey = this.signAttributes.get(_SECURITY_PROVIDER_KEY) == null ? this.defaultSignAttributes.get(_SECURITY_PROVIDER_KEY) : this.signAttributes.get(_SECURITY_PROVIDER_KEY);
		this.securityProviderValue = this.signAttributes.get(_SECURITY_PROVIDER_VALUE) == null ? this.defaultSignAttributes.get(_SECURITY_PROVIDER_VALUE) : this.signAttributes.get(_SECURITY_PROVIDER_VALUE);
		this.uriToSign = this.signAttributes.get(_URI_TO_SIGN) == null ? this.defaultSignAttributes.get(_URI_TO_SIGN) : this.signAttributes.get(_URI_TO_SIGN);
	}

    @Override
	public void sign(InputStream clearTextStream, InputStream clearTextStreamCopy, InputStream previousSignStream, OutputStream newSignStream) throws SCGenericException
    {
	        
    	// Must come first: the factory and reference helpers read the fields it sets.
    	this.initializeClassAttributes();    	

   		// The KeyInfoFactory used below comes from this same factory, so all signature objects
   		// share one provider.
   		XMLSignatureFactory xmlSignatureFactory = this.getXMLSignatureFactory();
   		
   		// Reference and SignedInfo do not depend on the document, so they are built before it is
   		// parsed.
   		Reference reference = this.getReference(xmlSignatureFactory);
   		
   		SignedInfo signedInfo = this.getSignedInfo(xmlSignatureFactory, reference);
   		
        Document document = this.getDocument(clearTextStream);

   		DOMSignContext domSignContext = this.getDOMSignContext(document);
   		
        KeyInfoFactory keyInfoFactory = xmlSignatureFactory.getKeyInfoFactory();
        
   		X509Data x509data = this.getX509Data(keyInfoFactory);
   		
   		KeyValue keyValue = this.getKeyValue(keyInfoFactory);
   		
   		KeyInfo keyInfo = this.getKeyInfo(x509data, keyValue, keyInfoFactory);
   		
       	// The signed document is written to newSignStream, which this method leaves open for the
       	// caller.
       	this.calculateSign(signedInfo, keyInfo, domSignContext, xmlSignatureFactory, document, newSignStream);        
    }

	@Override
	public String getSignStandard() {
		
		return "XML signature Enveloped";
	}
}
