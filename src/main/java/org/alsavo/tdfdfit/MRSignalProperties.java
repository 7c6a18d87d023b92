package org.alsavo.tdfdfit;

/**
 * Properties of the MR signal that every model response and every TDFDFit starting-value file
 * shares: the number of sample points, the frequency scale, the first-order phase and the noise
 * interval.
 */
public class MRSignalProperties {

   private static MRSignalProperties theInstance = null;

   private int m_numberOfSamplePoints = 1024;

   /**
    * Hertz per point of the spectrum.
    */
   private float m_frequencyScale = 1.0f;

   private float m_firstOrderPhase = 0.0f;

   private MRSignalProperties() {
   }

   public static MRSignalProperties getInstance() {
      if ( theInstance == null) {
         theInstance = new MRSignalProperties();
      }
      return theInstance;
   }

   public int getNumberOfSamplePoints() {
      return m_numberOfSamplePoints;
   }

   public void setNumberOfSamplePoints( int numberOfSamplePoints) {
      m_numberOfSamplePoints = numberOfSamplePoints;
   }

   public float getFrequencyScale() {
      return m_frequencyScale;
   }

   public float getFirstOrderPhase() {
      return m_firstOrderPhase;
   }

   /**
    * The noise is estimated at the low-frequency edge of the spectrum, over its first sixteenth.
    */
   public int getMinimumNoiseIntervalPointNumber() {
      return 0;
   }

   public int getMaximumNoiseIntervalPointNumber() {
      return m_numberOfSamplePoints / 16;
   }
}
