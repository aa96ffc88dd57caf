/*
 * Pulls the first text string out of a DER-encoded value, returning null when none is found or the
 * bytes cannot be read. parse reads one top-level object and hands it to getStringFromObject,
 * which recurses depth-first through sequences and tagged objects; object identifiers and
 * unexpected types yield null, so the walk moves on to the next element.
 */
package simple.http.connect.pool.certutils;

import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;

public class DERPrincipalNameParser {

  private static Logger log = Logger.getLogger(DERPrincipalNameParser.class);

  private static String getStringFromTaggedObject(DERTaggedObject t) {
    return getStringFromObject(t.getObject());
  }

  private static String getStringFromObject(ASN1Primitive der) {
    // Example: a SEQUENCE holding an OID and a [0]-tagged string gives null for the OID, then the
    // tagged object is unwrapped and its string returned.
    if (der instanceof DERSequence || der instanceof DLSequence)
      return getStringFromSequence((ASN1Sequence) der);
    else if (der instanceof ASN1ObjectIdentifier)
      return null;
    else if (der instanceof DERTaggedObject)
      return getStringFromTaggedObject((DERTaggedObject) der);
    else if (der instanceof ASN1String) {
      log.trace("String of type " + der.getClass().getName());
      return ((ASN1String)der).getString();
    }
    else {
      log.warn("Unexpected DER type, ignoring (" + der.getClass().getName() + "): " + der.toString());
      return null;
    }
  }

  private static String getStringFromSequence (ASN1Sequence seq) {
    Enumeration e = seq.getObjects();
    while (e.hasMoreElements()) {
      ASN1Primitive n = (ASN1Primitive) e.nextElement();
      String out = getStringFromObject(n);
      if (out != null)
        return out;
    }
    return null;


  }

  public static String parse (byte[] data) {
    ASN1StreamParser p = new ASN1StreamParser(data);
    try {
      ASN1Encodable d= p.readObject();
      ASN1Primitive der = d.toASN1Primitive() ;
      return getStringFromObject(der);
    } catch (IOException e) {
      // Only read errors are caught here; a null result means no name was extracted.
      if (log.isDebugEnabled()) {
        log.debug("Unable to extract User Principal Name: " + e.getMessage());
      }
      return null;
    }
  }

}
