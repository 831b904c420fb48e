/*
 * Declares an empty class whose qualified name matches the exceptions' resource bundle path.
 */
package co.com.sc.pki.keystore.exception;

public class error {
}
