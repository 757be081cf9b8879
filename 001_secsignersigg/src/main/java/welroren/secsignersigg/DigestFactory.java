package welroren.secsignersigg;

public final class DigestFactory {

    public static Digest create(AsnObjectId asnObjectId) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
