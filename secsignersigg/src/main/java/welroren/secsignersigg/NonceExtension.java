package welroren.secsignersigg;

import java.util.Arrays;

/**
 * The OCSP nonce extension (RFC 6960, RFC 8954).
 */
public class NonceExtension extends Extension {

    private final byte[] nonce;

    NonceExtension(AsnSequence seq) {
        super(seq);
        byte[] v = getValue();
        // RFC 8954 wraps the nonce (1 to 32 bytes) in an OCTET STRING; older responders put the bytes in directly.
        boolean wrapped = v.length > 1 && v[0] == 4 && (v[1] & 0xff) == v.length - 2;
        // Example: 04 10 followed by 16 bytes is 18 bytes, and 0x10 = 18 - 2, so the 16 bytes
        // become the nonce. A length above 127 uses a long-form length, which this check does not
        // match, so such a value is kept whole.
        nonce = wrapped ? Arrays.copyOfRange(v, 2, v.length) : v;
    }

    public byte[] getNonce() {
        return nonce;
    }
}
