package welroren.secsignersigg;

public class AsnObjectId extends AsnElement {

    public static final String ECDSA_WITH_SHA1 = null;

    public static final String ECDSA_WITH_SHA224 = null;

    public static final String ECDSA_WITH_SHA256 = null;

    public static final String ECDSA_WITH_SHA384 = null;

    public static final String ECDSA_WITH_SHA3_224 = null;

    public static final String ECDSA_WITH_SHA3_256 = null;

    public static final String ECDSA_WITH_SHA3_384 = null;

    public static final String ECDSA_WITH_SHA3_512 = null;

    public static final String ECDSA_WITH_SHA512 = null;

    public static final String GOST3411_WITH_RSA = null;

    public static final String INVALIDITY_DATE = null;

    public static final String MD2_WITH_RSA = null;

    public static final String MD4_WITH_RSA = null;

    public static final String MD5_WITH_RSA = null;

    public static final String OCSP_ARCHIVE_CUTOFF = null;

    public static final String OCSP_BASIC = null;

    public static final String OCSP_NONCE = null;

    public static final String PLAIN_ECDSA_WITH_RIPEMD160 = null;

    public static final String PLAIN_ECDSA_WITH_SHA1 = null;

    public static final String PLAIN_ECDSA_WITH_SHA224 = null;

    public static final String PLAIN_ECDSA_WITH_SHA256 = null;

    public static final String PLAIN_ECDSA_WITH_SHA384 = null;

    public static final String PLAIN_ECDSA_WITH_SHA3_224 = null;

    public static final String PLAIN_ECDSA_WITH_SHA3_256 = null;

    public static final String PLAIN_ECDSA_WITH_SHA3_384 = null;

    public static final String PLAIN_ECDSA_WITH_SHA3_512 = null;

    public static final String PLAIN_ECDSA_WITH_SHA512 = null;

    public static final String RSASSA_PSS = null;

    public static final String RSA_ENCRYPTION = null;

    public static final String SHA1_WITH_RSA = null;

    public static final String SHA224_WITH_RSA = null;

    public static final String SHA256_WITH_RSA = null;

    public static final String SHA384_WITH_RSA = null;

    public static final String SHA3_224_WITH_RSA = null;

    public static final String SHA3_256_WITH_RSA = null;

    public static final String SHA3_384_WITH_RSA = null;

    public static final String SHA3_512_WITH_RSA = null;

    public static final String SHA512_WITH_RSA = null;

    public static final String SM3_WITH_RSA = null;

    public AsnObjectId(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean matches(String s) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static final String KEY_USAGE = null;
}
