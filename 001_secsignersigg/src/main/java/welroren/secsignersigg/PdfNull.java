package welroren.secsignersigg;

public class PdfNull extends PdfObject {


}
