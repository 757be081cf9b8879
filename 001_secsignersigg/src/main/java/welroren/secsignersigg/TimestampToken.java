package welroren.secsignersigg;

public class TimestampToken {


}
