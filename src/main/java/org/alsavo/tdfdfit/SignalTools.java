package org.alsavo.tdfdfit;

/**
 * Small helpers on signal arrays.
 */
public class SignalTools {

   /**
    * The largest value of the array.
    */
   public static float getMaximum( float[] values) {
      float max = values[0];
      for ( int i = 1; i < values.length; i++) {
         if ( values[i] > max) {
            max = values[i];
         }
      }
      return max;
   }
}
