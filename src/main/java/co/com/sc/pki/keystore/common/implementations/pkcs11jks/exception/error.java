/*
 * Declares an empty public class with no fields or methods.
 */
package co.com.sc.pki.keystore.common.implementations.pkcs11jks.exception;

public class error {
}
