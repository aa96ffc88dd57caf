/*
 * Checks a certificate chain for revocation, trying OCSP first and falling back to PKIX path
 * validation against a trust store and downloaded CRLs. One shared instance is set by initInstance
 * and read by getInstance; setOCSPConfig and setUseCertCRLs change the defaults used by later
 * calls to validate. validate asks the OCSP handler when one is set and returns at once on
 * success; otherwise it validates the chain without revocation, fetches the CRLs named in each
 * certificate's distribution points through loadCRL and addCRL, then validates again with
 * revocation enabled against every cached CRL. The CRL cache is static, so all instances and
 * validations share it.
 */
package simple.http.connect.pool.certutils;

import com.vmware.vdi.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.X509CRLObject;

import simple.http.connect.pool.certutils.ocsp.OCSPCertificateRevokedException;
import simple.http.connect.pool.certutils.ocsp.OCSPHandler;
import simple.http.connect.pool.certutils.ocsp.OCSPHandlerCreator;
import simple.http.connect.pool.certutils.ocsp.OCSPHandlerException;
import simple.util.jca.JCA;

import sun.security.x509.CRLDistributionPointsExtension;
import sun.security.x509.DistributionPoint;
import sun.security.x509.GeneralName;
import sun.security.x509.X509CertImpl;

public class RevocationCheck {

  /**
   * Start of the string form of a URI general name in the JDK's certificate classes; loadCRL
   * strips it to get the URL.
   */
  private static String PREFIX_URI_NAME = "URIName: ";

  /** Connect and read timeout of a CRL download, in milliseconds: the JDK's own default for CRLs. */
  private static final int CRL_TIMEOUT = 15000;

  /**
   * Null until an initInstance overload succeeds; each successful call replaces it, while earlier
   * callers keep the object they got.
   */
  private static RevocationCheck instance = null;

  /**
   * Replaces the shared instance unconditionally; the factory parses CRLs and builds certificate
   * paths.
   */
  public static RevocationCheck initInstance(KeyStore trustStore, CertificateFactory cf) {
    instance = new RevocationCheck(trustStore, cf);
    return instance;
  }

  public static RevocationCheck initInstance(KeyStore trustStore) {
    try {
      CertificateFactory cf = JCA.newCertificateFactory("X.509");
      instance = new RevocationCheck(trustStore, cf);
    } catch (CertificateException e) {
      // On failure the shared instance is left unchanged, so the return is the previous instance,
      // or null if none was made.
      log.error("Unable to initialize RevocationCheck instance: " + e.getMessage());
      if (log.isDebugEnabled())
        log.debug("Unable to initialize RevocationCheck instance: " + e.getMessage(), e);
    }
    return instance;
  }

  public static RevocationCheck getInstance() {
    return instance;
  }


  private final static Logger log = Logger.getLogger("com.vmware.vdi.simple.http.connect.pool.PooledProcessor");

  KeyStore trustStore;
  CertificateFactory cf;
  /**
   * Downloaded CRLs keyed by URL; guarded by locking the map itself, which also makes downloads
   * run one at a time.
   */
  private static  Map<String, CRL> crlMap = new HashMap<>();
  // A set, so a cached CRL is held once, and safe to add to while another validation reads it
  private static Collection<CRL> crlCollection = new CopyOnWriteArraySet<>();

  /**
   * When false, validate fetches no distribution points and uses only CRLs already cached.
   */
  private boolean useCertCRLs = true;
  boolean ocspEnabled = true;
  /**
   * Matters only when ocspEnabled is true and OCSP fails without reporting revocation: false then
   * fails validation instead of falling back to CRLs.
   */
  boolean allowCRLFailover = true;
  /**
   * Null until setOCSPConfig, and reset to null on a malformed OCSP URL; while null, validate goes
   * straight to the CRL checks.
   */
  OCSPHandler ocsp = null;

  private RevocationCheck(KeyStore trustStore, CertificateFactory cf) {
    this.trustStore = trustStore;
    this.cf = cf;
  }

  /**
   * Makes the CRL at the URL available to validate, reusing the cached copy until its next-update
   * time passes.
   */
  public void addCRL(String crlURLString)
      throws RevocationCheckException
  {
    if (log.isDebugEnabled())
      log.debug("Adding CRL: " + crlURLString);
    CRL crlImpl = null;
    synchronized (crlMap) {
      crlImpl = crlMap.get(crlURLString);
      if (crlImpl != null) {
        Date update;
        if (crlImpl instanceof X509CRL) {
          update= ((X509CRL)crlImpl).getNextUpdate();
        } else if (crlImpl instanceof X509CRLObject) {
          update = ((X509CRLObject)crlImpl).getNextUpdate();
        } else {
          throw new RevocationCheckException("CRL type not handled: " + crlImpl.getClass().getCanonicalName());
        }
        // Example: a CRL whose next update was an hour ago is dropped from both the map and the
        // collection, then downloaded again below.
        if (update.before(new Date())) {
          crlMap.remove(crlURLString);
          crlCollection.remove(crlImpl);
          crlImpl = null;
        }
      }
      try {
        if (crlImpl == null) {
          // Only URLs starting with three slashes after ldap: are rejected here; any other URL is
          // opened as a plain URL connection.
          if (crlURLString.startsWith("ldap:///")) {
            throw new RevocationCheckException("View does not support LDAP CRL stores");
          } else {
            // Timed out, since the download holds the cache lock that every validation waits for
            URLConnection connection = (new URL(crlURLString)).openConnection();
            connection.setConnectTimeout(CRL_TIMEOUT);
            connection.setReadTimeout(CRL_TIMEOUT);
            InputStream crlInputStream = connection.getInputStream();
            try {
              crlImpl =  cf.generateCRL(crlInputStream);
            } finally {
              crlInputStream.close();
            }
          }
          crlMap.put(crlURLString, crlImpl);
        }
      } catch (Exception e) {
        // Every failure, including the LDAP rejection above, is rewrapped with the URL, so callers
        // see a single exception type.
        throw new RevocationCheckException("Error reading CRL: " + crlURLString + "(" + e.getMessage() + ")", e);
      }
    }
    // Runs on cache hits too; the set keeps one copy, and adding happens after the lock is
    // released.
    if (crlImpl != null)
      crlCollection.add(crlImpl);
  }

  /**
   * Distribution point URIs in certificates use the http, ftp or ldap schemes (RFC 5280), or https.
   */
  private static boolean hasCRLDistributionScheme(String url) {
    // Example: for "FTP:x" the colon is at index 3 and the lowered scheme is "ftp", so true; ":x"
    // (colon at 0) and "file:x" both give false.
    int colon = url.indexOf(':');
    if (colon <= 0)
      return false;
    String scheme = url.substring(0, colon).toLowerCase(Locale.ROOT);
    return scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp") || scheme.equals("ldap");
  }

  public void  setUseCertCRLs(boolean use) {
    if (log.isDebugEnabled())
      log.debug("Revocation checking: setting useCertCRLs = " + use);
    useCertCRLs = use;
  }

  /**
   * Replaces any earlier handler; it is built even when enabled is false, with the flag passed
   * through to it.
   */
  public void setOCSPConfig(boolean enabled, String serverURL, String signingCertFile, boolean useNonceVerification, boolean crlFailover) {
    ocspEnabled = enabled;
    allowCRLFailover = crlFailover;
    try {
      ocsp = OCSPHandlerCreator.createBouncyCastleHandler(enabled, trustStore, serverURL, signingCertFile, useNonceVerification);
    } catch (MalformedURLException e) {
      log.error("OCSP URL invalid, will not use OCSP validation: " + e.getMessage());
      if (log.isDebugEnabled())
        log.debug("OCSP URL invalid, will not use OCSP validation: " + e.getMessage(), e);
      ocsp = null;
    }

  }

  /**
   * Extract the CDP from the supplied X509 certificate, and pass each GN entry to the addCRL method.
   * @param certificate
   * @throws CRLException
   */
  private void loadCRL(Certificate certificate, CertificateFactory cf)
      throws CRLException
  {
    // The JDK's own certificate class exposes the distribution points directly; any other
    // X509Certificate is parsed from its raw extension bytes below.
    if (certificate instanceof X509CertImpl){
      X509CertImpl certificateImpl = (X509CertImpl) certificate;

      CRLDistributionPointsExtension crlDistributionPointsExtension = certificateImpl.getCRLDistributionPointsExtension();
      if (crlDistributionPointsExtension != null) {
        try {
          List<DistributionPoint> distributionPoints =
              (List<DistributionPoint>) crlDistributionPointsExtension.get("points");
          for (DistributionPoint distributionPoint : distributionPoints) {
            sun.security.x509.GeneralNames generalNames = distributionPoint.getFullName();
            for (GeneralName generalName : generalNames.names()) {
              String gnString = generalName.toString();
              try {
                // Only URI names are used; other name kinds have a different prefix and are
                // skipped.
                if (gnString.startsWith(PREFIX_URI_NAME)) {
                  String crlURLString = gnString.substring(PREFIX_URI_NAME.length());
                  if (hasCRLDistributionScheme(crlURLString))
                    addCRL(crlURLString);
                  else
                    log.warn("Ignoring CRL distribution point with unsupported scheme: " + crlURLString);
                }
              } catch (RevocationCheckException e) {
                // A failing distribution point is logged and skipped, so the remaining points are
                // still tried.
                log.warn("Problem importing CRL: " + e.getMessage());
                if (log.isDebugEnabled())
                  log.debug("Problem importing CRL: " + e.getMessage(), e);

              }
            }
          }
        } catch (IOException ioe) {
          // An unreadable extension ends this call; validate then logs it and loads no CRLs for
          // the later certificates in the chain.
          throw new CRLException(ioe);
        }
      }
    } else if (certificate instanceof X509Certificate) {
      X509Certificate cert = (X509Certificate) certificate;
      // The value comes back still wrapped in a DER OCTET STRING, hence two reads: the first
      // unwraps the octets, the second parses the distribution point sequence inside.
      byte[] crldpExt = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
      if (crldpExt != null) {
        try {
          ASN1InputStream oAsnInStream = new ASN1InputStream(new ByteArrayInputStream(crldpExt));
          ASN1Primitive derObjCrlDP = oAsnInStream.readObject();
          DEROctetString dosCrlDP =(DEROctetString)derObjCrlDP;
          byte[] crldpExtOctets = dosCrlDP.getOctets();
          ASN1InputStream oAsnInStream2 = new ASN1InputStream(new ByteArrayInputStream(crldpExtOctets));
          ASN1Primitive derObj2 = oAsnInStream2.readObject();

          CRLDistPoint distPoint = CRLDistPoint.getInstance(derObj2);
          for (org.bouncycastle.asn1.x509.DistributionPoint dp : distPoint.getDistributionPoints()) {
            // Points with no name, or named relative to the CRL issuer, are skipped.
            DistributionPointName dpn = dp.getDistributionPoint();
            // Look for URIs in fullName
            if (dpn != null)
            {
              // Look for an URI
              if (dpn.getType() == DistributionPointName.FULL_NAME){
                org.bouncycastle.asn1.x509.GeneralName[] genNames = org.bouncycastle.asn1.x509.GeneralNames.getInstance(dpn.getName()).getNames();
                for (int j = 0; j < genNames.length; j++){
                  try {
                    // Only URI general names, held as IA5String, become CRL URLs.
                    if (genNames[j].getTagNo() == org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier){
                      String url = DERIA5String.getInstance(genNames[j].getName()).getString();
                      if (hasCRLDistributionScheme(url))
                        addCRL(url);
                      else
                        log.warn("Ignoring CRL distribution point with unsupported scheme: " + url);
                    }
                  } catch (RevocationCheckException e) {
                    log.warn("Problem importing CRL: " + e.getMessage());
                    if (log.isDebugEnabled())
                      log.debug("Problem importing CRL: " + e.getMessage(), e);

                  }
                }
              }
            }
          }
        } catch (IOException ioe) {
          throw new CRLException(ioe);
        }

      }
    } else {
      throw new CRLException("Certificate type not handled: " + certificate.getClass().getCanonicalName());
    }
  }

  /**
   * Validate a chain of certificates using the stored trust store and CRLs.
   * @param certs
   * @throws RevocationCheckException
   */
  public void validate (Certificate[] certs)
      throws RevocationCheckException
  {
    // certs[0] is taken as the certificate being checked and must be an X509Certificate, since it
    // is cast for the log messages.
    if (certs == null || certs.length == 0)
      throw new RevocationCheckException("No certificates provided to validate");

    Certificate cert= certs[0];

    log.debug ("Validating certificate: " + ((X509Certificate)cert).getSubjectDN());

    try {
      // A successful OCSP answer ends validation without any CRL or PKIX check.
      if (ocsp != null){
        ocsp.validate(certs);
        if (log.isDebugEnabled())
          log.debug ("OCSP Validation of " + ((X509Certificate)cert).getSubjectDN() + " succeeded");
        return;
      }
    } catch (OCSPCertificateRevokedException e) {
      // hard fail on a revoked cert !
      throw e;
    } catch (OCSPHandlerException e) {
      // Example: ocspEnabled true with allowCRLFailover false turns an OCSP error into a failure;
      // any other combination logs it and continues with CRLs.
      if (ocspEnabled && ! allowCRLFailover)
        throw new RevocationCheckException("OSCP validation of " + ((X509Certificate)cert).getSubjectDN() +
            " failed with  \"" + e.getMessage() + "\". will not attempt CRL validation.", e);
      log.warn("OSCP validation of " + ((X509Certificate)cert).getSubjectDN() +
          " failed with  \"" + e.getMessage() + "\". will attempt CRL validation.");
      if (log.isDebugEnabled())
        log.debug("OSCP validation of " + ((X509Certificate)cert).getSubjectDN() +
            " failed with \"" + e.getMessage() + "\"", e);
    }
    List<Certificate> certList = new LinkedList<Certificate>();
    for (Certificate c: certs)
      certList.add(c);
    CertPath path = null;
    PKIXParameters params;
    try {
      // The path keeps the array order, so certs must run from the checked certificate toward the
      // trust anchor.
      path = cf.generateCertPath(certList);
    } catch (CertificateException e) {
      throw new RevocationCheckException("Error generating certificate path:" + e.getMessage(), e);
    }

    try {
      // Trust anchors come from the key store's trusted certificate entries; a store with none
      // makes this throw InvalidAlgorithmParameterException.
      params = new PKIXParameters(trustStore);
      params.setRevocationEnabled(true);
    } catch (KeyStoreException e) {
      throw new RevocationCheckException("Error generating validator parameters:" + e.getMessage(), e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new RevocationCheckException("Error generating validator parameters:" + e.getMessage(), e);
    }
    if (useCertCRLs){
      try {
        // Distribution points are fetched only from a chain that validates to the trust store
        PKIXParameters chainParams = (PKIXParameters) params.clone();
        // Revocation is off for this pass because the chain's CRLs are not loaded yet; the clone
        // leaves params unchanged for the final check.
        chainParams.setRevocationEnabled(false);
        JCA.newCertPathValidator("PKIX").validate(path, chainParams);
        for (Certificate c: certs) {
          loadCRL(c, cf);
        }
      } catch (CRLException e) {
        log.warn("Could not load CRLs for certificate: " + e.getMessage());
        if (log.isDebugEnabled())
          log.debug("Could not load CRLs for certificate: " + e.getMessage(), e);
      } catch (GeneralSecurityException e) {
        log.warn("Not loading CRLs of a chain that does not validate: " + e.getMessage());
      }
    }
    // Every cached CRL, not just those of this chain, is offered to the validator.
    if (! crlCollection.isEmpty()) {
      try {
        params.addCertStore(JCA.newCertStore("Collection", new CollectionCertStoreParameters(crlCollection)));
      } catch (InvalidAlgorithmParameterException e) {
        throw new RevocationCheckException("Error adding CRLs to validating parameters:" + e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
        throw new RevocationCheckException("Error adding CRLs to validating parameters:" + e.getMessage(), e);
      }
    } else {
      log.debug("Revocation check: CRL list empty");
    }


    CertPathValidator certPathValidator;
    try {
      certPathValidator = JCA.newCertPathValidator("PKIX");
    } catch (NoSuchAlgorithmException e) {
      throw new RevocationCheckException("Error generating PKIX validator:" + e.getMessage(), e);
    }

    try {
      // Revocation is enabled here, so a certificate listed on an offered CRL fails validation.
      CertPathValidatorResult result = certPathValidator.validate(path, params);
      if (log.isTraceEnabled())
        log.trace("=== Certificate Path Validation Result ===\n" + result.toString()
            + "\n====================");
    } catch (CertPathValidatorException e) {
      throw new RevocationCheckException("Certificate validation failed:" + e.getMessage(), e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new RevocationCheckException("Certificate validation parameters invalid, could not validate certificate:" + e.getMessage(), e);
    }
  }

}
