package welroren.secsignersigg;

public class AttributeCertificate {


}
