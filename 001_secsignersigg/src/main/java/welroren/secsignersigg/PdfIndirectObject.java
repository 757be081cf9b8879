package welroren.secsignersigg;

public class PdfIndirectObject {


}
