package welroren.secsignersigg;

import java.io.InputStream;
import java.util.List;

public class EvidenceRecord {

    public EvidenceRecord(InputStream inputStream) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public static EvidenceRecordResult[] verify(EvidenceRecord[] evidenceRecords, byte[] bs, int i, Object o, byte[] bs2, Object o2, Object o3, CertificateChainValidator certificateChainValidator, int i2, List list) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
