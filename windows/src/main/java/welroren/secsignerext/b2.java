package welroren.secsignerext;

/**
 * Created by WinTools before the native library is loaded; it holds no state.
 */
public class b2 {
}
