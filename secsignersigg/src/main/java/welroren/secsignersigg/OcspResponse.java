package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class represents an OCSP response.
 *
 */
public class OcspResponse extends AsnElement implements Marker { 
   
   public static int statusSuccessful = 0;
   public static int statusMalformedRequest = 1;
   public static int statusInternalError = 2;
   public static int statusTryLater = 3;
   public static int statusMustSignRequest = 5;
   public static int statusUnauthorized = 6;


   /** Parses the given OCSP response and constructs the model.
    *
    * @param resp The buffer to read the response from.
    */
   public OcspResponse(byte[] resp) throws ParseException, IOException {
      // Parses the whole buffer as one DER element; any bytes after the first element are not
      // read.
      this(new ByteArrayInputStream(resp));
   }
   
   
   /** Parses the OCSP response read from is and constructs the model.
    *
    * @param is The stream to read the response from.
    */
   public OcspResponse(InputStream is) throws ParseException, IOException {
      // Only the outer OCSPResponse SEQUENCE is accepted here; any other top-level element is
      // rejected before parsing starts.
      AsnElement e = AsnParser.parse(is);

      if (e instanceof AsnSequence) {
         response = (AsnSequence) e;
      } else {
         throw new ParseException("Invalid OCSP resp class: " + e.getClass().getName(), 0);
      }

      // False means the status and responseBytes are read from the parsed structure instead of
      // being built locally.
      parseResponse(false);
   }

   
   /**
    * Construct an OcspResponse from either a parsed OCSP response or
    * an already buffered basic OCSP response.
    * 
    * @param basicResp The OCSP response or, if buffered, the basic OCSP response.
    * @param buffered True, if this is a buffered basic OCSP response, false
    *   otherwise.
    * @throws ParseException If this OCSP response cannot be parsed
    */
   public OcspResponse(AsnSequence basicResp, boolean buffered)
      throws ParseException {
      // When buffered, a full OCSPResponse with status successful and type basic is built around
      // basicResp, so getEncoded returns a complete response and parseResponse can skip the outer
      // layer.
      if (buffered) {
         // Wrap the basic response into a successful OCSP response
         response = new AsnSequence(true);
         responseStatus = new AsnEnumerated(BigInteger.valueOf(statusSuccessful));
         response.add(responseStatus);
         responseBytes = new AsnSequence(true);
         response.add(new AsnTaggedObject(responseBytes, 0, false));
         responseType = new AsnObjectId(AsnObjectId.OCSP_BASIC);
         responseBytes.add(responseType);

         basicResponse = basicResp;
         // The octet string takes the basic response's DER encoding, which is why basicResponse is
         // set first.
         responseBytes.add(new AsnOctetString(basicResponse.getEncoded()));
      } else {
         response = basicResp;
      }
      
      // With buffered true the outer fields are already set, so parsing starts at the basic
      // response.
      parseResponse(buffered);
   }
   
   
   /** Parse this OCSP response and build the OCSP response model. */
   private final void parseResponse(boolean buffered)
      throws ParseException, UnsupportedAlgorithmException {
      AsnElement e;
      AsnTaggedObject tag;
      int tagNo;
      int extIdx;
      Extension ext;
      AsnSequence exts;

      int idx = 0;

      if (! buffered) {
         // Read response status and response bytes.
         responseBytes = null;
         responseStatus = (AsnEnumerated) response.get(idx++);

         // Any status other than successful ends parsing here; later getters such as getProducedAt
         // then fail on null fields.
         if (responseStatus.getValue().intValue() != 0) {
            // tbsResponseData and certs do not exist in this case.
            return;
         }

         // responseBytes is the [0] explicit tag that follows the status.
         responseBytes = (AsnSequence) ((AsnTaggedObject) response.get(idx++)).getObject();

         responseType = (AsnObjectId) responseBytes.get(0);
         if (! responseType.matches(AsnObjectId.OCSP_BASIC)) {
            throw new ParseException("OCSP response type must be basic, but is: " +
               responseType.toString(), 0);
         }
         
         // Parses the DER in responseBytes.response.
         
         AsnOctetString responseOctets = (AsnOctetString) responseBytes.get(1);
         basicResponse = null;
         
         try {
            // The response OCTET STRING holds a nested DER BasicOCSPResponse that has to be parsed
            // separately.
            e = AsnParser.parse(new ByteArrayInputStream(responseOctets.getValueBytes()));
            if (! (e instanceof AsnSequence)) {
               throw new ParseException("Invalid basic OCSP resp class: " + e.getClass().getName(), 0);
            }
            basicResponse = (AsnSequence) e;
         } catch (IOException exc) {
            throw new ParseException("OCSP response: error reading basic response: " + 
               exc.getMessage(), 0);
         }
      }

      // Read current basic OCSP response from basicResponse.
      tbsResponseData = (AsnSequence) basicResponse.get(0);
      
      // The version field is optional with a [0] tag, so the index of the responder ID depends on
      // whether it is there.
      idx = 0;
      tag = (AsnTaggedObject) tbsResponseData.get(idx);
      if (tag.getTagNumber() == 0) {
         // First ASN.1 sub-element is the version.
         version = ((AsnInteger) tag.getObject()).getValue().intValue() + 1;
         idx = 1;
      } else {
         version = 1;
      }

      // Read the tag of the responder ID.
      tag = (AsnTaggedObject) tbsResponseData.get(idx++);

      // Tag 1 means the responder is given by name and tag 2 by key hash; format and the
      // signer-cert search below use this value.
      responderIdType = tag.getTagNumber();

      switch (responderIdType) {
      case 1:
         setResponderName(tag);
         break;
         
      case 2:
         responderKeyHash = (AsnOctetString) tag.getObject();
         break;
         
      default:
         throw new ParseException("OCSP responserID has unknown tag: " + tag.getTagNumber(), 0);
      }

      // idx now points past version and responderID, so producedAt and responses are read in that
      // order.
      producedAt = (AsnGeneralizedTime) tbsResponseData.get(idx++);
      responses = (AsnSequence) tbsResponseData.get(idx++);

      // One SingleResponse is created per entry, in the same order as responses, so format can
      // index both with the same i.
      singleResponses = new SingleResponse[responses.size()];
      
      for (int i = 0; i < responses.size(); ++i) {
         SingleResponse singleResp = new SingleResponse();
         singleResponses[i] = singleResp;
         AsnSequence singleSeq = (AsnSequence) responses.get(i);
         AsnSequence certIdSeq = (AsnSequence) singleSeq.get(0);
         
         AlgorithmId hashAlg = new AlgorithmId((AsnSequence) certIdSeq.get(0));
         AsnOctetString issuerNameHash = (AsnOctetString) certIdSeq.get(1);
         AsnOctetString issuerKeyHash = (AsnOctetString) certIdSeq.get(2);
         AsnInteger serialNumber = (AsnInteger) certIdSeq.get(3);
         
         try {
            singleResp.setCertId(new CertId(hashAlg, issuerNameHash.getValueBytes(),
               issuerKeyHash.getValueBytes(), serialNumber.getValue()));
         } catch (IOException exc) {
            throw new ParseException("Cannot read OCSP-CertID " + exc, 0);
         }
         
         tag = (AsnTaggedObject) singleSeq.get(1);
         tagNo = tag.getTagNumber();
         // The status tag number (0 good, 1 revoked, 2 unknown) is stored as is, and
         // SingleResponse.formatStatus relies on these values.
         singleResp.setStatus(tagNo);
         
         switch (tagNo) {
         case 0:
            // Good
            tag.getImplicit(5);
            break;
            
         case 1:
            // Revoked
            AsnSequence revokedInfo = (AsnSequence) tag.getImplicit(16);
            singleResp.setRevocationTime(((AsnGeneralizedTime) revokedInfo.get(0)).getDate());
            
            // revocationReason is optional; with no reason element it is set to null.
            if (revokedInfo.size() > 1) {
               singleResp.setRevocationReason(
                  ((AsnEnumerated) ((AsnTaggedObject) 
                     revokedInfo.get(1)).getObject()).getValue().intValue());
            } else {
               singleResp.setRevocationReason(null);
            }
            
            break;
            
         case 2:
            // Unknown
            tag.getImplicit(5);
            break;

         default:
            throw new ParseException("OCSP response has unknown status: " + tagNo, 0);
         }
         
         singleResp.setThisUpdate((AsnGeneralizedTime) singleSeq.get(2));
            
         // Elements from index 3 on are optional: [0] is nextUpdate and [1] is singleExtensions.
         // Any other tag is rejected.
         for (int j = 3; singleSeq.size() > j; ++j) {
            tag = (AsnTaggedObject) singleSeq.get(j);
            tagNo = tag.getTagNumber();
            e = tag.getObject();
            
            switch(tagNo) {
            case 0:
               singleResp.setNextUpdate((AsnGeneralizedTime) e);
               break;
               
            case 1:
               exts = (AsnSequence) e;
               for (extIdx = 0; extIdx < exts.size(); ++extIdx) {
                  AsnSequence extSeq = (AsnSequence) exts.get(extIdx);
                  
                  try {
                     ext = Extension.parse(extSeq);
                     // An invalidity-date extension here also overwrites the revocation time read
                     // above.
                     singleResp.putExtension(ext.getOid(), ext);
                  }
                  catch (IOException exc) {
                     throw new ParseException("Cannot parse single OCSP response extension: "
                        + " " + exc.getMessage(),
                        extIdx);
                  }                  
               }
               
               break;
               
            default:
               throw new ParseException("Unknown tag in single response: " + tagNo, i);
            }
         }
      }

      // After the loop idx points at the optional responseExtensions; it is present only when more
      // elements follow.
      if (idx < tbsResponseData.size()) {
         exts = (AsnSequence) ((AsnTaggedObject) tbsResponseData.get(idx)).getObject();
         for (extIdx = 0; extIdx < exts.size(); ++extIdx) {
            AsnSequence extSeq = (AsnSequence) exts.get(extIdx);

            try {
               ext = Extension.parse(extSeq);
               responseExtensions.put(ext.getOid(), ext);
            } catch (Exception exc) {
               throw new ParseException("Cannot parse OCSP response extension: " +
                  " " + exc.getMessage(),
                  extIdx);
            }
         }
      }
      
      // The elements of BasicOCSPResponse are tbsResponseData, then signatureAlgorithm at index 1,
      // then signature, then optional certs.
      idx = 1;
      
      // Store the signature algorithm in this.signatureAlgorithm.
      AlgorithmId sigAlgId = new AlgorithmId((AsnSequence) basicResponse.get(idx++));
      
      signatureAlgorithm = sigAlgId.getAlgorithm();
      
      
      // The digest is picked from the signature OID so that the hash of tbsResponseData can be
      // computed here, before any verify call.
      if (signatureAlgorithm.matches(AsnObjectId.RSASSA_PSS)) {
         // RSA PSS: the hash algorithm is given by the PSS parameters.
         pssParams = new PssParameters((AsnSequence) sigAlgId.getParameters(), null);
         digestCalculator = DigestFactory.create(pssParams.getHashAlgorithm());
      } else if (signatureAlgorithm.matches(AsnObjectId.SHA1_WITH_RSA)) {
         digestCalculator = new Sha1Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.SHA3_256_WITH_RSA)) {
         digestCalculator = new Sha3_256Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.SHA3_384_WITH_RSA)) {
         digestCalculator = new Sha3_384Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.SHA3_512_WITH_RSA)) {
         digestCalculator = new Sha3_512Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.SHA3_224_WITH_RSA)) {
         digestCalculator = new Sha3_224Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.SHA256_WITH_RSA)) {
         digestCalculator = new Sha256Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.SHA384_WITH_RSA)) {
         digestCalculator = new Sha384Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.SHA512_WITH_RSA)) {
         digestCalculator = new Sha512Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.SHA224_WITH_RSA)) {
         digestCalculator = new Sha224Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.GOST3411_WITH_RSA)) {
         digestCalculator = new Gost3411Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.MD2_WITH_RSA)) {
         digestCalculator = new Md2Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.MD5_WITH_RSA)) {
         digestCalculator = new Md5Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.SM3_WITH_RSA)) {
         digestCalculator = new Sm3Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA1) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA1)) {
         digestCalculator = new Sha1Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA3_224) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA3_224)) {
         digestCalculator = new Sha3_224Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA3_256) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA3_256)) {
         digestCalculator = new Sha3_256Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA3_384) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA3_384)) {
         digestCalculator = new Sha3_384Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA3_512) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA3_512)) {
         digestCalculator = new Sha3_512Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA224) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA224)) {
         // ECDSA signature with SHA-224 hash
         digestCalculator = new Sha224Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA256) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA256)) {
         // ECDSA signature with SHA-256 hash
         digestCalculator = new Sha256Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA384) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA384)) {
         // ECDSA signature with SHA-384 hash
         digestCalculator = new Sha384Digest();
      } else if (signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA512) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA512)) {
         // ECDSA signature with SHA-512 hash
         digestCalculator = new Sha512Digest();
      } else {
         throw new ParseException("Unknown hash algorithm used by this OCSP response: " + sigAlgId,
            0);
      }
      
      // digestCalculator has to be set before this call; an OID not listed above throws instead of
      // reaching this point.
      tbsResponseHash = computeTbsHash();

      // Only the bit string's bytes are kept; verifySignature works on these.
      signature = ((BitString) basicResponse.get(idx++)).getBytes();

      // Read an optional cert sequence.
      if (basicResponse.size() > idx) {
         // certs is an explicit [0] tag around a SEQUENCE of certificates.
         AsnSequence certSeq = (AsnSequence) ((AsnTaggedObject) basicResponse.get(idx++)).getObject();
         LinkedList<X509CertificateData> certList;
         X509CertificateData cert;

         // signerCert is set to the last cert that matches the responder ID, or stays null if none
         // match.
         signerCert = null;
         
         certList = new LinkedList<X509CertificateData>();
         
         for (int i = 0; i < certSeq.size(); ++i) {
            cert = new X509CertificateData((AsnSequence) certSeq.get(i));
            certList.add(cert);

            // Scan the responder's cert chain for the certificate with the
            // responderName. This is the responder's certificate.
            if (null != responderName) {
               // Matching by name is used only when the responder ID is of the name type.
               if (cert.getSubject().equals(responderName)) {
                  signerCert = cert;
               }
            } else if (null != responderKeyHash) {
               // Compute SHA-1 hash of the subjectPublicKey
               Sha1Digest sha1 = new Sha1Digest();
               sha1.update(cert.getPublicKeyBytes());
               try {
                  // The key hash type compares the SHA-1 of each cert's public key bytes with
                  // responderKeyHash. Errors are only logged, and that cert is skipped.
                  if (Arrays.equals(responderKeyHash.getValueBytes(),
                     sha1.digest())) {
                     signerCert = cert;
                  }
               } catch (Exception exc) {
                  Logger.debug("OCSPKeyHashComp " + exc);
               }
            } else if (matchesResponderId(cert)) {
               // An overriding subclass supplies an implementation of this method.
               signerCert = cert;
            }
         }

         // Add the certs to the OCSP response.
         certs = certList.toArray(new X509CertificateData[0]);
      }

      // A missing signer cert is not an error here; verifySignature can fall back to a certificate
      // supplied by the caller.
      if (null == signerCert) {
         Logger.info("This OCSP response does not contain the signing certificate of this OCSP response.");
      }
   }
   
   
   /**
    * Override this method to decide whether the certificate "cert" matches
    * this OCSP response's responderId.
    * 
    * @param cert The certificate to be checked out.
    * @return True, iff the cert matches the OCSP response's responderId.
    * @throws ParseException On error parsing cert.
    */
   protected boolean matchesResponderId(X509CertificateData cert)
      throws ParseException {
      // The default implementation throws an OCSPNoRespId exception.
      throw new ParseException("OCSPNoRespId", 0);
   }
   
   
   /**
    * Computes hash(tbsResponseData) of this OCSP response using the
    * hash algorithm variable "digestCalculator".
    * 
    * @return hash(tbsResponseData).
    */
   public byte[] computeTbsHash() {
      // This buffer was just parsed from the OCSP responder's DER data.
      byte[] tbsBuffer = tbsResponseData.getEncoded();
      // A new digest instance is used for each call, so digestCalculator itself is not updated and
      // the method can be called again.
      Digest digest = digestCalculator.newInstance();
      digest.update(tbsBuffer);
      return digest.digest();
   }
   
   
   final void setResponderName(AsnTaggedObject tag) throws ParseException {
      responderName = new DistinguishedName((AsnSequence) tag.getObject());
   }
   
   
   /** Get the value bytes of this response.
    *
    * @return The value bytes of the response.
    */
   @Override
   public byte[] getValueBytes() {
      // All encoding methods pass through to the outer response sequence, so the encoding covers
      // the complete OCSPResponse and not only the basic part.
      return response.getValueBytes();
   }

   /** Get the DER length of this response.
    *
    * @return The DER length of the response in bytes.
    */
   @Override
   public long getEncodedLength() {
      return response.getEncodedLength();
   }

   /** Receive the length of this response when it is DER encoded with
    *  indefinite length.
    *
    * @return The length of this response when it is DER encoded with
    *  indefinite length.
    */
   @Override
   public long getIndefiniteLength() {
      return response.getIndefiniteLength();
   }


   /** Write the DER encoding of this response into os.
    *
    * @param os The stream to write the encoded response into.
    */
   @Override
   public void writeTo(OutputStream os) throws IOException {
      response.writeTo(os);
   }
   
   /** Get the DER encoding of this response.
    *
    * @return The encoded response.
    */
   @Override
   public byte[] getEncoded() {
      return response.getEncoded();
   }

   /**
    * Get the time when the basic response was produced.
    * @return The producedAt attribute of the basic response.
    */
   public Date getProducedAt() {
      // Throws NullPointerException when the status was not successful, since producedAt is then
      // never set.
      return producedAt.getDate();
   }

   /**
    * Get the archive cutoff time of this OCSP response.
    *
    * @return The archive cutoff time or null, if this response has no
    *  archive cutoff extension.
    */
   public Date getArchiveCutoff() {
      // The cast assumes that the extension parser creates an ArchiveCutoffExtension for this OID.
      ArchiveCutoffExtension archiveCutoff = (ArchiveCutoffExtension)
         getExtension(new AsnObjectId(AsnObjectId.OCSP_ARCHIVE_CUTOFF));
      if (null != archiveCutoff) {
         return archiveCutoff.getDate();
      } else {
         return null;
      }
   }

   /**
    * Get the responder name.
    * @return The responder name (as it is encoded in this OCSP response).
    */
   public DistinguishedName getResponderName() {
      return responderName;
   }
   
   /**
    * Get the certificate that signed this OCSP response.
    * @return The certificate that signed this OCSP response.
    */
   public X509CertificateData getSignerCert() {
      return signerCert;
   }

   /**
    * Get the certificates of this OCSP response. These are provided
    * by the OCSP responder for "convenience".
    * @return The certificates that are provided for this OCSP response.
    */
   public X509CertificateData[] getCerts() {
      return this.certs;
   }

   /**
    * Get all single responses that this OCSP response contains.
    * @return The single responses of this OCSP response.
    */
   public SingleResponse[] getSingleResponses() {
      return singleResponses;
   }

   /**
    * Get the nonce that is contained in this OCSP response.
    * @return The nonce contained in this OCSP response.
    */
   public NonceExtension getNonce() {
      // The cast assumes that Extension.parse returns a NonceExtension for the nonce OID. The
      // result is null when there is no nonce.
      return (NonceExtension) responseExtensions.get(new AsnObjectId(AsnObjectId.OCSP_NONCE));
   }

   /**
    * Get the extension for this OCSP response.
    * @param oid The extension's OID.
    * @return The extension for this OCSP response or null, if it was not found.
    */
   public Extension getExtension(AsnObjectId oid) {
      return (Extension) responseExtensions.get(oid);
   }

   /**
    * Set the date for which this response is checked.
    * @param checkDate The date the certificate status must hold for.
    */
   public void setCheckDate(Date checkDate) {
      this.checkDate = checkDate;
   }

   public Date getCheckDate() {
      return checkDate;
   }

   /**
    * Set the list that receives the verification messages of the check.
    * @param messageList The list of VerificationMessage objects.
    */
   public void setMessageList(List messageList) {
      this.messageList = messageList;
   }

   public List getMessageList() {
      return messageList;
   }

   /**
    * Get the text lines written while this response was checked.
    * @return The lines about the check of this response.
    */
   public List getMessages() {
      return messages;
   }

   /**
    * Get the basic OCSP response.
    * @return The BasicOCSPResponse sequence or null, if the status was not successful.
    */
   public AsnSequence getBasicResponse() {
      return basicResponse;
   }

   /**
    * @return True, if this response has no nonce extension.
    */
   public boolean isNonceMissing() {
      return null == getNonce();
   }

   
   
   /**
    * OCSP: Verify this OCSP response's signature with the certificate that
    *   signed it or, if this response does not contain it, with the given
    *   issuer certificate. Afterwards, the suitability of the used
    *   algorithms is checked at the time the response was produced.
    *
    * @param encryptionCert The issuer certificate of the certificate to be
    *   verified. Used if this response does not contain its signer certificate.
    *
    * @return True, if successful. Otherwise false will be returned.<br/>
    *
    * @throws ParseException Thrown, if no certificate is available to verify
    *   the signature or the signature cannot be parsed.
    */
   public boolean verifySignature(X509CertificateData encryptionCert)
      throws ParseException, CryptoException, UnsupportedAlgorithmException {
      // keySize and blockBitSize are passed to verifier.checkValidity; blockBitSize stays -1 for RSA.
      int keySize;
      int blockBitSize;
      X509CertificateData verifyCert;

      // The caller's certificate is used only when no signer cert was found during parsing.
      if (null == signerCert) {
         Logger.info(
            "The OCSP response does not contain the OCSP responder's certificate. " +
            "Will try to validate this OCSP response with the issuer certificate of the certificate to be verified.");
         verifyCert = encryptionCert;
         if (null == encryptionCert) {
            throw new ParseException("The OCSP response does not contain the OCSP responder's " +
               "certificate and the caller of this verification did not supply the issuer " +
               "certificate of the certificate to be verified. Thus, no chance to verify " +
               "this OCSP response's signature.", 0);
         }
      } else {
         verifyCert = signerCert;
      }
      
      PaddingScheme padding = null;

      // PSS and PKCS#1 are exclusive, so padding ends up as at most one scheme, or null for ECDSA.
      final boolean isPss = (signatureAlgorithm.matches(AsnObjectId.RSASSA_PSS));

      if (isPss) {
         padding = new PssPadding();
      }

      final boolean isRsa = signatureAlgorithm.matches(AsnObjectId.RSA_ENCRYPTION) ||
         signatureAlgorithm.matches(AsnObjectId.MD5_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.MD2_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.SHA1_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.MD4_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.SHA3_256_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.SHA3_384_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.SHA3_512_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.SHA3_224_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.SHA224_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.SHA256_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.SHA384_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.SHA512_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.SM3_WITH_RSA) ||
         signatureAlgorithm.matches(AsnObjectId.GOST3411_WITH_RSA);

      if (isRsa) {
         padding = new Pkcs1Padding();
      }

      SignatureVerifier verifier;
      boolean isValid;

      if (signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA1) ||
         signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA3_224) ||
         signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA3_256) ||
         signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA3_384) ||
         signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA3_512) ||
         signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA224) ||
         signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA256) ||
         signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA384) ||
         signatureAlgorithm.matches(AsnObjectId.ECDSA_WITH_SHA512)) {
         // ECDSA X.9.62 with SHA-...
         AsnSequence sigSeq = (AsnSequence)
            AsnParser.parse(signature);

         ECPoint ecPoint = verifyCert.getEcPublicKey();
         // For ECDSA the field size and the bit length of the curve order are passed to the
         // validity check.
         blockBitSize = ecPoint.getFieldSize();
         keySize = ecPoint.getCurve().getOrder().bitLength();

         try {
            EcdsaVerifier ecdsaVerifier = new EcdsaVerifier(ecPoint.getCurve());
            verifier = ecdsaVerifier;
            isValid = ecdsaVerifier.verify(sigSeq, tbsResponseHash, ecPoint);
         } catch (Exception exc) {
            throw new ParseException("ECDSA X9.62 OCSP response verify: " + exc, 0);
         }

      } else if (signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA1) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA224) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA256) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA384) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA512) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA3_224) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA3_256) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA3_384) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_SHA3_512) ||
         signatureAlgorithm.matches(AsnObjectId.PLAIN_ECDSA_WITH_RIPEMD160)) {
         // Plain ECDSA signature: r and s concatenated, each of field size.
         ECPoint ecPoint = verifyCert.getEcPublicKey();
         blockBitSize = ecPoint.getFieldSize();
         keySize = ecPoint.getCurve().getOrder().bitLength();
         // A plain signature is r and s concatenated, each as many bytes as the curve order needs,
         // so the total is twice that. For example, a 256-bit order gives 32 + 32 = 64 bytes.
         int len = (keySize + 7) / 8;

         if (2 * len != signature.length) {
            throw new ParseException("Plain ECDSA OCSP response signature has wrong length " +
               HexUtil.toHex(signature), 0);
         }

         byte[] rBytes = new byte[len];
         System.arraycopy(signature, 0, rBytes, 0, len);
         // Signum 1 reads each half as an unsigned big-endian number.
         BigInteger r = new BigInteger(1, rBytes);
         byte[] sBytes = new byte[len];
         System.arraycopy(signature, len, sBytes, 0, len);
         BigInteger s = new BigInteger(1, sBytes);

         try {
            EcdsaVerifier ecdsaVerifier = new EcdsaVerifier(ecPoint.getCurve());
            verifier = ecdsaVerifier;
            isValid = ecdsaVerifier.verify(r, s, tbsResponseHash, ecPoint);
         } catch (Exception exc) {
            throw new ParseException("ECDSA plain OCSP response verify: " + exc, 0);
         }

      } else if (isRsa || isPss) {
         // This must be a direct signature.
         verifier = new RsaVerifier();
         // A salt length of 0 is passed for PKCS#1; only PSS takes it from the parameters.
         int saltLen = 0;

         if (isPss) {
            saltLen = pssParams.getSaltLength();
            Logger.info("Validating a RSA PSS OCSP response signature with hash alg=" + 
               digestCalculator.getName() + " and salt length=" + saltLen +
               ".");
         }

         RsaPublicKey rsaPub =
            new RsaPublicKey(new BigInteger(1, verifyCert.getModulusBytes()),
            new BigInteger(1, verifyCert.getExponentBytes()));

         // getModulusLength counts bytes; shifting left by 3 turns it into bits. For example, 256
         // bytes gives 2048.
         keySize = verifyCert.getModulusLength() << 3;
         blockBitSize = -1;

         isValid = RsaVerifier.verify(signature, tbsResponseHash,
            saltLen, digestCalculator.getHashId(), rsaPub);

      } else {
         // UNSUPPORTED
         String algName = signatureAlgorithm.toString();
         throw new UnsupportedAlgorithmException(
            "Unsupported signature alg: " + algName,
            algName);
      }

      // A failed check is only logged and returned as false; the algorithm checks below still run.
      if (! isValid) {
         Logger.error(
            "OCSP response verify failed. Sig=" + HexUtil.toHex(signature) +
            ", tbsRespHash="  + HexUtil.toHex(tbsResponseHash) +
            ", pub key=" + HexUtil.toHex(verifyCert.getPublicKeyBytes()));
      }

      // Check the algorithms' suitability at the time the response was produced.
      Date startDate = null;
      boolean timeVT = false;
      List excludedOids = null;
      Date producedAtDate = producedAt.getDate();
      boolean checkCrls = true;

      // Algorithm suitability is judged at producedAt, not at the current time. These checks may
      // throw even when isValid is true.
      digestCalculator.checkValidity(startDate, producedAtDate, checkCrls, -1, -1, timeVT, excludedOids);
      if (null != padding) {
         padding.checkValidity(startDate, producedAtDate, checkCrls, -1, -1, timeVT, excludedOids);
      }
      verifier.checkValidity(startDate, producedAtDate, checkCrls, keySize, blockBitSize, timeVT, excludedOids);

      if (isValid) {
         // After a successful verify, the certificate that was used becomes signerCert, including
         // a fallback cert supplied by the caller.
         signerCert = verifyCert;
      }

      return isValid;
   }
   
   
   /**
    * Retrieve a formatted string in multi-line output.
    *
    * @param prefix The prefix for subsequent lines. This is used for the child
    *  classes.
    * @param useIndent Flag whether prefix is prepended.
    *
    * @return The formatted OCSP response.
    */
   @Override
   public String format(String prefix, boolean useIndent)
      throws ParseException {
      String pre1 = prefix + "    ";
      String pre2 = prefix + "        ";
      String pre3 = prefix + "            ";
      String pre4 = prefix + "                ";
      String pre5 = prefix + "                    ";
      String pre6 = prefix + "                        ";
      String pre7 = prefix + "                            ";
      String pre8 = prefix + "                                ";

      StringBuilder buf = new StringBuilder();

      if (useIndent) {
         buf.append(prefix);
      }

      buf.append("{\n");
      buf.append(pre1 + "responseStatus = ");
      buf.append(getResponseStatusText() + "\n");

      // responseBytes is null for a non-successful status, so the output then shows only the
      // status.
      if (null != responseBytes) {
         buf.append(pre1 + "[responseBytes]\n");
         buf.append(pre1 + "{\n");
         buf.append(pre2 + "responseType = ");
         buf.append(responseType.toString() + '\n');
         buf.append(pre2 + "response =\n");
         buf.append(pre2 + "{\n");
         buf.append(pre3 + "tbsResponseData =\n");
         buf.append(pre3 + "{\n");
         buf.append(pre4 + "version = " + version + '\n');
         buf.append(pre4 + "[responderID ");
         switch (responderIdType) {
         case 1:
            buf.append("(name)]\n");
            buf.append(pre4 + "{\n");
            buf.append(formatResponderId(pre5, true) + '\n');
            buf.append(pre4 + "}\n");
            break;
            
         case 2:
            buf.append("(key)]\n");
            buf.append(pre4 + "{\n");
            buf.append(responderKeyHash.format(pre5, true) + '\n');
            buf.append(pre4 + "}\n");
            break;
         }
         buf.append(pre4 + "producedAt = ");
         buf.append(producedAt.toString() + '\n');
         buf.append(pre4 + "responses =\n");
         buf.append(pre4 + "{\n");

         // Reads the raw responses again for certID and times, but takes certStatus and extensions
         // from the parsed singleResponses at the same index.
         for (int i = 0; i < responses.size(); ++i) {
            buf.append(pre5 + "{\n");
            
            AsnSequence singleSeq = (AsnSequence) responses.get(i);
            AsnSequence certIdSeq = (AsnSequence) singleSeq.get(0);
            buf.append(pre6 + "certID =\n");
            buf.append(pre6 + "{\n");
            buf.append(pre7 + "hashAlgorithm =\n");
            buf.append(
               new AlgorithmId(
               (AsnSequence) certIdSeq.get(0)).format(pre7, true) + '\n');
            buf.append(pre7 + "issuerNameHash=\n");
            buf.append(
               certIdSeq.get(1).format(pre8, true) + '\n');
            buf.append(pre7 + "issuerKeyHash=\n");
            buf.append(
               certIdSeq.get(2).format(pre8, true) + '\n');
            buf.append(pre7 + "serialNumber=\n");
            buf.append(
               certIdSeq.get(3).format(pre8, true) + '\n');
            buf.append(pre6 + "}\n");
            
            buf.append(pre6 + "certStatus =\n");
            buf.append(singleResponses[i].formatStatus(pre6, true));
            buf.append(pre6 + "\n");
            
            // singleSeq.get(1) = certStatus
            
            AsnGeneralizedTime updateTime = (AsnGeneralizedTime) singleSeq.get(2); // thisUpdate
            buf.append(pre6 + "thisUpdate = ");
            buf.append(updateTime.toString() + '\n');

            if (singleSeq.size() > 3) {
               AsnTaggedObject nextTag = (AsnTaggedObject) singleSeq.get(3);
               // Only a [0] at index 3 is nextUpdate; a [1] there is singleExtensions, which are
               // printed separately.
               if (nextTag.getTagNumber() == 0) {
                  updateTime = (AsnGeneralizedTime) nextTag.getObject(); // nextUpdate
                  buf.append(pre6 + "nextUpdate = ");
                  buf.append(updateTime.toString() + '\n');
               }
            }

            buf.append(pre6 + "singleExtensions =\n");
            buf.append(
               singleResponses[i].formatExtensions(pre6, true) + '\n');
            
            buf.append(pre5 + "}\n");
         }

         buf.append(pre4 + "}\n");

         if (responseExtensions.size() > 0) {
            buf.append(pre4 + "[responseExtensions]\n");
            buf.append(pre4 + "{\n");
            Iterator<?> i = responseExtensions.values().iterator();
            while (i.hasNext()) {
               Extension ext = (Extension) i.next();
               buf.append(ext.getOid().format(pre5, true));
               buf.append(" = ");
               buf.append(ext.format(pre5, false) + '\n');
            }
            buf.append(pre4 + "}\n");
         }

         buf.append(pre3 + "}\n");
         buf.append(pre3 + "signatureAlgorithm =\n");

         // Indexes 1 and 2 are signatureAlgorithm and signature, matching the layout read in
         // parseResponse.
         buf.append(
            new AlgorithmId(
            (AsnSequence) basicResponse.get(1)).format(pre3, true) + '\n');

         buf.append(pre3 + "signature =\n");
         buf.append(pre3 + "{\n");
         buf.append(
            ((BitString) basicResponse.get(2)).format(pre4, true) + '\n');
         buf.append(pre3 + "}\n");

         if (null != certs) {
            buf.append(pre3 + "[certs]\n");
            buf.append(pre3 + "{\n");
            for (int i = 0; i < certs.length; ++i) {
               buf.append(certs[i].format(pre4, true) + '\n');
            }

            buf.append(pre3 + "}\n");
         }

         buf.append(pre2 + "}\n");
         buf.append(pre1 + "}\n");
      }

      buf.append(prefix);
      buf.append("}");

      return buf.toString();
   }

   
   
   public String formatResponderId(String prefix, boolean useIndent)
      throws ParseException {
      // Throws NullPointerException when the responder is identified by key hash, because
      // responderName is then null.
      return getResponderName().format(prefix, useIndent);
   }

   public int getResponseStatusCode() {
      return responseStatus.getValue().intValue();
   }

   public String getResponseStatusText() {
      String s;
      // The codes match the static status constants; code 4 and any other value print as unknown.
      switch (responseStatus.getValue().intValue()) {
         case 0: s = "successful"; break;
         case 1: s = "malformed request"; break;
         case 2: s = "internal error in issuer"; break;
         case 3: s = "try again later"; break;
         case 5: s = "must sign the request"; break;
         case 6: s = "request unauthorized"; break;
         default: s = "unknown"; break;
      }

      return s;
   }

   private PssParameters pssParams;
   private byte[] tbsResponseHash;
   private AsnObjectId signatureAlgorithm;
   private Digest digestCalculator;
   
   private AsnEnumerated responseStatus;
   private AsnObjectId responseType;
   private AsnSequence responseBytes;
   private AsnSequence basicResponse;
   private AsnSequence tbsResponseData;

   private AsnGeneralizedTime producedAt;
   private int version;
   
   // responderIdType (1/2) == this.responderName/responderKeyHash.
   private int responderIdType;
   private DistinguishedName responderName;
   private AsnOctetString responderKeyHash;

   // The responses sequence of tbsResponseData.
   private AsnSequence responses;
   private SingleResponse[] singleResponses;

   /**
    * Filled only from the optional responseExtensions; empty when there are none.
    */
   private Hashtable<AsnObjectId, AsnElement> responseExtensions = new Hashtable<AsnObjectId, AsnElement>();

   private byte[] signature;
   // The certificate that signed this OCSP response, if it was found
   // in the certs of this OCSP response or verified the signature.
   private X509CertificateData signerCert;
   private X509CertificateData[] certs;

   private AsnSequence response;

   private Date checkDate;
   private List messageList;
   private List<String> messages = new LinkedList<String>();
}
