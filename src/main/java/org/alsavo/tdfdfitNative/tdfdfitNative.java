package org.alsavo.tdfdfitNative;

/**
 * The JNI binding of the TDFDFit library. The library itself is not part of this program; it is
 * loaded when an object of this class is created, and the program calls it only when asked to
 * use the library instead of the TDFDFit executable.
 */
public class tdfdfitNative {

   public tdfdfitNative() {
      System.loadLibrary( "tdfdfitNative");
   }

   /**
    * Fits the data file with the parameter file, as the executable does.
    *
    * @return the library's result code
    */
   public static native int tdfdfitNativeCall( String installationPath, String dataFile, String parameterFile);
}
