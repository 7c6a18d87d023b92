package org.alsavo.tdfdfit;

/**
 * The artefacts that the training-data generator can add to a model spectrum: smiley artefacts,
 * a randomly varying baseline and residual water lines scaled to a reference component.
 */
public class ImperfectSpectrumModelParameters {

   private static ImperfectSpectrumModelParameters theInstance = null;

   /**
    * Numeric patterns whose name contains this text scale the residual water lines.
    */
   private String m_selectedReferenceComponent = "NAA";

   private boolean m_includeSmileyArtefacts = false;
   private float m_maxSmileyAmplitudeFactor = 0.1f;
   private float m_maxSmileyPhaseDifference = (float)Math.PI;
   private float m_maxSmileyDecayConstant = 10.0f;

   private float m_generalBaseLineAmplitudeFactor = 0.1f;
   private float m_generalBaseLineMaxPhase = (float)Math.PI;
   private float m_generalBaseLineOffsetVar = 1.0f;
   private float m_generalBaseLineDamping = 10.0f;

   /**
    * One entry per residual water line: amplitude factor, offset (points), phase (degrees) and
    * width factor; each random value is drawn within these bounds.
    */
   private float[] m_residualWaterAmplFactors = { 0.5f, 0.3f};
   private float[] m_residualWaterOffsetValues = { 10.0f, 20.0f};
   private float[] m_residualWaterPhaseValues = { 90.0f, 90.0f};
   private float[] m_residualWaterLWidthValues = { 1.0f, 1.5f};

   private ImperfectSpectrumModelParameters() {
   }

   public static ImperfectSpectrumModelParameters getInstance() {
      if ( theInstance == null) {
         theInstance = new ImperfectSpectrumModelParameters();
      }
      return theInstance;
   }

   public String getSelectedReferenceComponent() { return m_selectedReferenceComponent; }
   public boolean getIncludeSmileyArtefacts() { return m_includeSmileyArtefacts; }
   /**
    * Set by the generator frame from its smiley check box.
    */
   public void setIncludeSmileyArtefacts( boolean include) { m_includeSmileyArtefacts = include; }
   public float getMaxSmileyAmplitudeFactor() { return m_maxSmileyAmplitudeFactor; }
   public float getMaxSmileyPhaseDifference() { return m_maxSmileyPhaseDifference; }
   public float getMaxSmileyDecayConstant() { return m_maxSmileyDecayConstant; }
   public float getGeneralBaseLineAmplitudeFactor() { return m_generalBaseLineAmplitudeFactor; }
   public float getGeneralBaseLineMaxPhase() { return m_generalBaseLineMaxPhase; }
   public float getGeneralBaseLineOffsetVar() { return m_generalBaseLineOffsetVar; }
   public float getGeneralBaseLineDamping() { return m_generalBaseLineDamping; }
   public int getNumberOfWaterCompoments() { return m_residualWaterAmplFactors.length; }
   public float[] getResidualWaterAmplFactors() { return m_residualWaterAmplFactors; }
   public float[] getResidualWaterOffsetValues() { return m_residualWaterOffsetValues; }
   public float[] getResidualWaterPhaseValues() { return m_residualWaterPhaseValues; }
   public float[] getResidualWaterLWidthValues() { return m_residualWaterLWidthValues; }
}
