package welroren.secsignersigg;

public class CertificateIssuer {


}
