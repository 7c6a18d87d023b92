/*
 * Holds one shared set of default minimum and maximum values for the five fitting parameters, plus
 * an area maximum factor, reached only through getInstance(). The class has getters and no
 * setters, so every value stays as its field initialiser sets it for the life of the program.
 */
package org.alsavo.tdfdfit;

/**
 * The default ranges that "Set parameter ranges automatically" puts around each parameter's
 * current value, and the factor that sets the maximum area from the current area.
 */
public class DefaultFittingParameterRangeValues {

   /**
    * Created by the first getInstance() call; every later call returns this same object.
    */
   private static DefaultFittingParameterRangeValues theInstance = null;

   private float m_areaMinVal = 0.0f;
   private float m_areaMaxVal = 100.0f;
   private float m_areaMaxFactor = 5.0f;
   /**
    * Chooses between the fixed m_areaMaxVal and m_areaMaxFactor for the area maximum; it starts
    * false, and nothing in this class changes it.
    */
   private boolean m_isAreaMaxDeterminedByFactor = false;
   private float m_offsetMinVal = -10.0f;
   private float m_offsetMaxVal = 10.0f;
   private float m_phaseMinVal = -30.0f;
   private float m_phaseMaxVal = 30.0f;
   private float m_lorentzianWidthMinVal = -5.0f;
   private float m_lorentzianWidthMaxVal = 5.0f;
   private float m_gaussianWidthMinVal = -5.0f;
   private float m_gaussianWidthMaxVal = 5.0f;

   /**
    * Private, so getInstance() is the only way to obtain an instance.
    */
   private DefaultFittingParameterRangeValues() {
   }

   public static DefaultFittingParameterRangeValues getInstance() {
      if ( theInstance == null) {
         theInstance = new DefaultFittingParameterRangeValues();
      }
      return theInstance;
   }

   public float getAreaMinValDecimalValue() { return m_areaMinVal; }
   public float getAreaMaxValDecimalValue() { return m_areaMaxVal; }
   public float getAreaMaxFactorDecimalValue() { return m_areaMaxFactor; }
   public boolean isAreaMaxDeterminedByFactor() { return m_isAreaMaxDeterminedByFactor; }
   public float getOffsetMinValDecimalValue() { return m_offsetMinVal; }
   public float getOffsetMaxValDecimalValue() { return m_offsetMaxVal; }
   public float getPhaseMinValDecimalValue() { return m_phaseMinVal; }
   public float getPhaseMaxValDecimalValue() { return m_phaseMaxVal; }
   public float getLorentzianWidthMinValDecimalValue() { return m_lorentzianWidthMinVal; }
   public float getLorentzianWidthMaxValDecimalValue() { return m_lorentzianWidthMaxVal; }
   public float getGaussianWidthMinValDecimalValue() { return m_gaussianWidthMinVal; }
   public float getGaussianWidthMaxValDecimalValue() { return m_gaussianWidthMaxVal; }
}
