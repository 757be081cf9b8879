/*
 * Holds the parsed state of one certificate's entry in an OCSP response: its CertId, a status
 * code, revocation time and reason, update times, and extensions keyed by OID. OcspResponse's
 * parser fills it through the setters in encoding order: certId, status, revocation data,
 * thisUpdate, then nextUpdate and extensions. An invalidity-date extension is put after the
 * revoked info has been read, so putExtension overwrites the revocation time taken from it.
 * formatStatus and formatExtensions render the fields as indented brace blocks that
 * OcspResponse.format splices into its output.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Holds a single response of an embedded OCSP response.
 *
 */
public class SingleResponse {
   /**
    * The parser stores the certStatus tag number here: 0 good, 1 revoked, 2 unknown. It rejects
    * any other tag before calling this.
    */
   public void setStatus(int s) { status = s; }
   public int getStatus() { return status; }

   public void setRevocationTime(Date d) { revocationTime = d; }
   public Date getRevocationTime() { return revocationTime; }

   public void setRevocationReason(Integer i) { revocationReason = i; }
   public Integer getRevocationReason() { return revocationReason; }

      public void setThisUpdate(AsnGeneralizedTime l) { thisUpdate = l; }
   /**
    * Returns null when no thisUpdate has been set, for example on a freshly constructed object.
    */
   public Date getThisUpdate() { return (thisUpdate == null) ? null : thisUpdate.getDate(); }

   public void setNextUpdate(AsnGeneralizedTime l) { nextUpdate = l; }
   public Date getNextUpdate() { return (nextUpdate == null) ? null : nextUpdate.getDate(); }

   public void setCertId(CertId c) { certId = c; }
   public CertId getCertId() { return certId; }

   /**
    * A second extension with the same OID replaces the first in the table.
    */
   public void putExtension(AsnObjectId oid, AsnElement ext) {
      singleExtensions.put(oid, ext);

      // The cast assumes the element stored under this OID is an InvalidityDateExtension; any
      // other type throws ClassCastException after it has already been put.
      if (oid.matches(AsnObjectId.INVALIDITY_DATE)) {
         // Take the revocation time from this extension.
         setRevocationTime(((InvalidityDateExtension) ext).getDate());
      }
   }

   public Extension getExtension(AsnObjectId oid) {
      return (Extension) singleExtensions.get(oid);
   }

   public void setIssuer(CertificateIssuer issuer) {
      certIssuer = issuer;
   }

   /**
    * Reason 7 has no case, so reasonName(7) falls to the default and returns "unknown (7)".
    */
   public static String reasonName(int reason) {
      switch (reason) {
         case 0: return "unspecified";
         case 1: return "keyCompromise";
         case 2: return "cACompromise";
         case 3: return "affiliationChanged";
         case 4: return "superseeded";
         case 5: return "cessationOfOperation";
         case 6: return "certificateHold";
         case 8: return "removeFromCRL";
         case 9: return "privilegeWithdrawn";
         case 10: return "aACompromise";
         default: return "unknown (" + reason + ")";
      }
   }

   public String formatStatus(String prefix, boolean useIndent) {
      String pre1 = prefix + "    ";
      String pre2 = prefix + "        ";
      String pre3 = prefix + "            ";

      StringBuilder buf = new StringBuilder();

      if (useIndent) { buf.append(prefix); }
      buf.append("{\n");

      // Any status outside 0 to 2 yields only the outer braces.
      switch (status) {
         case 0:
            buf.append(pre1 + "[good]\n");
            buf.append(pre1 + "{\n");
            buf.append(pre2 + "<null>\n");
            buf.append(pre1 + "}\n");
            break;

         case 1:
            buf.append(pre1 + "[revoked]\n");
            buf.append(pre1 + "{\n");
            buf.append(pre2 + "revocationTime = ");
            // For status 1 this needs a non-null revocationTime, which the parser sets from
            // revokedInfo right after setStatus.
            buf.append(revocationTime.toString() + '\n');
            if (null != revocationReason) {
               buf.append(pre2 + "[revocationReason]\n");
               buf.append(pre2 + "{\n");
               buf.append(pre3);
               buf.append(reasonName(revocationReason.intValue()));
               buf.append("\n");
               buf.append(pre2 + "}\n");
            }
            buf.append(pre1 + "}\n");
            break;

         case 2:
            buf.append(pre1 + "[unknown]\n");
            break;

      }

      buf.append(prefix);
      buf.append("}");

      return buf.toString();
   }

   @Override
   public String toString() {
      return formatStatus("", false);
   }

   public String formatExtensions(String prefix, boolean useIndent)
   throws ParseException {
      String pre1 = prefix + "    ";

      StringBuilder buf = new StringBuilder();

      if (useIndent) { buf.append(prefix); }
      buf.append("{\n");

      // Hashtable iteration order is not insertion order, so extensions may print in a different
      // order than they were encoded.
      Iterator<?> i = singleExtensions.values().iterator();
      while (i.hasNext()) {
         Extension ext = (Extension) i.next();
         buf.append(ext.getOid().format(pre1, true));
         buf.append(" = ");
         buf.append(ext.format(pre1, false) + '\n');
      }

      buf.append(prefix);
      buf.append("}");

      return buf.toString();
   }

   private CertId certId;

   private Hashtable<AsnObjectId, AsnElement> singleExtensions = new Hashtable<AsnObjectId, AsnElement>();
   private CertificateIssuer certIssuer;

   private int status;
   private Date revocationTime;
   private Integer revocationReason;
   private AsnGeneralizedTime thisUpdate;
   private AsnGeneralizedTime nextUpdate;
}
