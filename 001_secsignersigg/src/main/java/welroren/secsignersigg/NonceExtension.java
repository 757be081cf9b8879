package welroren.secsignersigg;

public class NonceExtension extends Extension {


}
