package welroren.secsignersigg;

public class HashAlgorithmInfo {

    public AsnObjectId getOid() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
