/*
 * Body part whose only change to MimeBodyPart is widening the protected updateHeaders to public,
 * so any caller, not only subclasses, can make it refresh its headers.
 */
package co.com.sc.pki.sign.common.implementations.smime.utils;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class UpdatableMimeBodyPart extends MimeBodyPart{

	public UpdatableMimeBodyPart() {
		super();
	}

	public UpdatableMimeBodyPart(InputStream in) throws MessagingException {
		super(in);
	}

	@Override
	public void updateHeaders() throws MessagingException {
		super.updateHeaders();
	}
	

}
