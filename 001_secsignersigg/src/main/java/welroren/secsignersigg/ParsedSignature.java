package welroren.secsignersigg;

public class ParsedSignature {


}
