package co.com.sc.pki.hash.core;

import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.hash.exception.HashException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.bouncycastle.cms.CMSProcessableByteArray;

/**
 * Clase genérica para la generación de Hash a partir de un arreglo de bytes y un algoritmo de Hash
 * 
 *
 */


public class HashUtilities {

	private SCLogger logger;
	
	public HashUtilities(SCLogger logger) {
		this.logger = logger;
	}
	
	/* Funcion para genera el digest de acuerdo con el algoritmo, usando el proveedor BC */
	public byte[] computeHash(byte[] bytes, String algorithm) throws HashException{
		MessageDigest dig;
		CMSProcessableByteArray pba;
		byte[] hash=null;
		
		try{
			// Requires a provider registered under the name "BC". Without it, or with an unknown
			// algorithm name, the failure is wrapped as HashException id "1".
			dig = MessageDigest.getInstance(algorithm, "BC"); 
			pba = new CMSProcessableByteArray(bytes); 
			// Streams the input bytes straight into the digest through the adapter below. No
			// intermediate copy of the data is built.
			pba.write(new DOutputStream(dig));                
			hash = dig.digest();
		}catch(Exception e){			
			throw new HashException("1",e,null,logger);
		}
		return hash;
	}
	
	/**
	 * OutputStream adapter that forwards every written byte to the digest and stores nothing
	 * itself.
	 */
	static class DOutputStream extends OutputStream 
    { 
        MessageDigest dig; 

        public DOutputStream(MessageDigest dig) 
        { 
            this.dig = dig; 
        } 

        @Override
        public void write(byte[] b, int off, int len) throws IOException 
        { 
            dig.update(b, off, len); 
        } 

        @Override
        public void write(int b) throws IOException 
        { 
            // Only the low 8 bits of the int are used, as the OutputStream contract requires.
            dig.update((byte)b); 
        } 
    }
  
}
