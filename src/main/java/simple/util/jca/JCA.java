/*
 * Thin wrappers over the JDK's getInstance lookups for certificate factories, certificate stores
 * and path validators. Each passes its type straight through and lets the lookup's checked
 * exceptions reach the caller.
 */
package simple.util.jca;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Creates the JDK's certificate services.
 */
public final class JCA
{
	/**
	 * Never instantiated; every member is static.
	 */
	private JCA()
	{
	}

	public static CertificateFactory newCertificateFactory(String type) throws CertificateException
	{
		return CertificateFactory.getInstance(type);
	}

	/**
	 * Throws when the store type is unknown or when params do not suit that type.
	 */
	public static CertStore newCertStore(String type, CertStoreParameters params)
		throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
	{
		return CertStore.getInstance(type, params);
	}

	/**
	 * Throws NoSuchAlgorithmException when no provider offers the named algorithm.
	 */
	public static CertPathValidator newCertPathValidator(String algorithm) throws NoSuchAlgorithmException
	{
		return CertPathValidator.getInstance(algorithm);
	}
}
