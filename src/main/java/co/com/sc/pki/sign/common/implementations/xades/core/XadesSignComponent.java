/*
 * Produces an enveloped XAdES-BES signature over an XML document with xades4j, using the
 * certificate and private key of the inherited signKeyStore. sign() wraps the inherited clearText
 * bytes in a stream, delegates to the stream overload and stores the output bytes in the inherited
 * sign field. The stream overload first resolves uriToSign from signAttributes, then parses the
 * input, appends the signature under the root element and serializes the whole document to the
 * caller's stream. Failures are wrapped in XadesException, with id 1 from the stream overload and
 * id 0 from sign().
 */
package co.com.sc.pki.sign.common.implementations.xades.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.sign.common.implementations.xades.exception.XadesException;
import co.com.sc.pki.sign.core.GenericAbstractSignComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesSigner;
import xades4j.properties.DataObjectDesc;
import xades4j.providers.KeyingDataProvider;
import xades4j.providers.impl.DirectKeyingDataProvider;
import xades4j.utils.DOMHelper;

public class XadesSignComponent extends GenericAbstractSignComponent{

	/**
	 * Key of signAttributes whose value is the reference URI to sign; under XML Signature rules an
	 * empty URI means the whole document.
	 */
	public static final String URI_TO_SIGN = "URI_TO_SIGN";
	
	/**
	 * Fallback values used when signAttributes has no entry, or a null entry, for a key.
	 */
	private Map<String, String> defaultSignAttributes;
	private String uriToSign;
	
	public XadesSignComponent(SCLogger signLogger)
	{
		super(signLogger);
		initializeSignAttributes();				
	}
	
	public XadesSignComponent()
	{
		initializeSignAttributes();				
	}

	private void initializeSignAttributes()
	{
		signAttributes = new HashMap<String, String>(); 
		defaultSignAttributes = new HashMap<String, String>();
		
		signAttributes.put(URI_TO_SIGN,  "");
		
		defaultSignAttributes.put(URI_TO_SIGN, "");
        
	}
	
	private void initializeClassAttributes()
	{
		// Example: if signAttributes maps URI_TO_SIGN to null or lacks it, uriToSign becomes the
		// default empty string.
		this.uriToSign = this.signAttributes.get(URI_TO_SIGN) == null ? this.defaultSignAttributes.get(URI_TO_SIGN) : this.signAttributes.get(URI_TO_SIGN); 
	}

	@Override
	public void sign() throws SCGenericException
	{
		try
		{
			
			try(InputStream clearTextStream = new ByteArrayInputStream(this.clearText)){
				
				try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream())
				{
					// Any exception here, including a XadesException with id 1 from the overload,
					// is wrapped again with id 0, so the specific id is only in the cause.
					this.sign(clearTextStream, null, null, byteArrayOutputStream);
					this.sign = byteArrayOutputStream.toByteArray();
				}				
			}
		}
		catch (Exception ex) {

			throw new XadesException("0", ex, null, this.signLogger);
		}		
	}
	
	@Override
	public void sign(InputStream clearTextStream, InputStream clearTextStreamCopy, InputStream previousSignStream, OutputStream newSignStream) throws SCGenericException
	{
		
		try {
							
			// Runs on every call, so entries changed in signAttributes after construction take
			// effect on the next signature.
			this.initializeClassAttributes();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Do not resolve external entities or DTDs from the input document
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    
		    Document doc = db.parse(clearTextStream);
		    		    		    
		    Element elem = doc.getDocumentElement();
		    // Registers the root element's Id attribute, when it has one, as an XML ID so a
		    // fragment URI such as '#root' can resolve to it.
		    DOMHelper.useIdAsXmlId(elem);
		    
		    // Xades BES signature with enveloped signature transform
		    KeyingDataProvider keyingDataProvider = new DirectKeyingDataProvider(signKeyStore.getDigitalCertificate(), signKeyStore.getKeyStorePrivateKey());
		    
		    // The enveloped transform removes the signature element before digesting, since the
		    // signature ends up inside the content it signs.
		    DataObjectDesc obj = new DataObjectReference(this.uriToSign).withTransform(new EnvelopedSignatureTransform());

		    SignedDataObjects signedDataObjects = new SignedDataObjects().withSignedDataObject(obj);
		    
			XadesSigner signer = new XadesBesSigningProfile(keyingDataProvider).newSigner();
			
			// Appends the ds:Signature element as a child of the root element, changing doc in
			// place before it is serialized.
			signer.sign(signedDataObjects, elem);
			
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(newSignStream);
			    
			transformer.transform(source, result);
		
		} catch (Exception ex) {
			
			throw new XadesException("1", ex, null, this.signLogger);
		}
	}

	@Override
	public String getSignStandard() {
		
		return "Xades - BES";
	}
}
