/*
 * Loads a native library from a caller-given path when the first WinTools is built, then exposes
 * native methods that pass handles as long values.
 */
package welroren.windows;

import java.io.IOException;

import welroren.secsignerext.b2;

public class WinTools {
    
    /**
     * Set only after System.load succeeds, so a failed load is tried again by the next constructor
     * call.
     */
    private static boolean loaded = false;


    public WinTools(String path) throws IOException {
        
        new b2();
        if (!loaded) {
            try {
                System.load(path);
                loaded = true;
            } catch (ThreadDeath td) {
                throw td; // do not change threaddeath
            } catch (Throwable thr) {
                // Any other load failure, such as a missing file, is rethrown as an IOException.
                throw new IOException("Cannot load DLL: " + thr);
            }
        }
    }
    
    public native long regOpenKeyEx(long root, String valName, long flags) throws IOException;

    public native void regCloseKey(long root) throws IOException;
    
    public native String regQueryValueEx(long root, String valName) throws IOException;

}
