package org.alsavo.tdfdfit;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.alsavo.randomforestregression.DataGeneratorMain;
import org.alsavo.xyplot.Curve;
import org.alsavo.xyplot.XYPlotFrame;

/**
 * Holds the model components and signal properties from which random ground-truth spectra are
 * built and written as CSV training data.
 */
public class TDFDFitPrototypeModelSpectrumParameters implements ActionListener{
  
  private LinkedList<MRLineModelParameters> m_simpleLineList = new LinkedList<>();
  private LinkedList<MRParametricPattern> m_parametricPatternList = new LinkedList<>();
  private LinkedList<MRMetaboliteModel> m_metaboliteList = new LinkedList<>();
  private LinkedList<MRNumericPattern> m_numericPatternList = new LinkedList<>();
  private MRSignalProperties m_MRSignalProperties;
  /**
   * Filled by each call to the generator method and returned from it; a later call replaces the
   * previous set.
   */
  MRLineModelSpectralResponse[] m_randomModelResponses;
  
/**
 * Generates a number of time domain spectral signal responses in which the parameters 
 * such as offset etc of the selected model parameters is modified by random and is 
 * not subject to fitting. The method can be used to create a group of synthetic spectra 
 * for machine learning and calls MRLineModelSpectralResponse.addNoiseInTimeDomain, to add
 * a constant level noise in time domain. That allows the frequency domain spectral quality 
 * of the spectra to vary.
 *
 * Additional to the variation of the amplitudes, the simulation optionally
 * adds smiley artefacts, a randomly varying baseline and residual water lines.
 * 
 * @param TDFDFitRandomModelSignalGeneratorFrm the frame is an input parameter because many of the
 * options directly originate from user input via the frame.
 * 
 * @return list of model time domain spectral responses, however, it is expected that the primary 
 * reason for the call is to store the responses in csv files that can be directly used with MATLAB or 
 * Octave machine learning programs.
*/
  
  public MRLineModelSpectralResponse[] createGroundtruthModelSpectralResponsesAndRandomParameterVariationsAsCSV(TDFDFitRandomModelSignalGeneratorFrame TDFDFitRandomModelSignalGeneratorFrm) {

  // Limits the example plots to a single frame per call.
  boolean once = false;
   
      // Base name for all output files; each writer appends its own suffix.
      String outputGroundTruthFileName = defineFileNameForMachineLearningTrainingDataSet();
       
      TextFileWriter groundTruthWriterForRandomForestRegression = null;
        TextFileWriter groundTruthTDSumSignalsWriter = null;
        TextFileWriter groundTruthTDArtefactSignalsWriter = null;
       
      int numberOfResponsesToCalculate = TDFDFitRandomModelSignalGeneratorFrm.getNumberOfResponsesToCalculate();
     // Sized to the requested count. With a count of zero no rows are written, but the header is
     // still written.
     m_randomModelResponses = new MRLineModelSpectralResponse[numberOfResponsesToCalculate];
        
        double minimalAmplitudeFactor = TDFDFitRandomModelSignalGeneratorFrm.getMinimalAmplitudeFactor();
        double maximalAmplitudeFactor = TDFDFitRandomModelSignalGeneratorFrm.getMaximalAmplitudeFactor();
        double minimalOffsetShift = TDFDFitRandomModelSignalGeneratorFrm.getOffsetLeftShift();
        double maximalOffsetShift = TDFDFitRandomModelSignalGeneratorFrm.getOffsetRightShift();
        double minimalPhaseVariation = TDFDFitRandomModelSignalGeneratorFrm.getMinimalPhaseVariation();
        double maximalPhaseVariation = TDFDFitRandomModelSignalGeneratorFrm.getMaximalPhaseVariation();
        double minimalLorentzianVariation = TDFDFitRandomModelSignalGeneratorFrm.getMinimalLorentzianVariation();
        double maximalLorentzianVariation = TDFDFitRandomModelSignalGeneratorFrm.getMaximalLorentzianVariation();
        double minimalGaussianVariation = TDFDFitRandomModelSignalGeneratorFrm.getMinimalGaussianVariation();
        double maximalGaussianVariation = TDFDFitRandomModelSignalGeneratorFrm.getMaximalGaussianVariation();
  
        int minFDIndexPoint = TDFDFitRandomModelSignalGeneratorFrm.getMinimalOffsetRangeFrequencyIndexPoint();
        int maxFDIndexPoint = TDFDFitRandomModelSignalGeneratorFrm.getMaximalOffsetRangeFrequencyIndexPoint();
        int maxTDIndexPoint = TDFDFitRandomModelSignalGeneratorFrm.getNumberOfTDSignalIndexPoint(); 
 
        float simulatedNoiseTD = TDFDFitRandomModelSignalGeneratorFrm.getTDNoiseLevel();
       
//create writers: one for Random Forest, one for the summed TD signals and, optionally, one for the artefacts only
        
 try {
            groundTruthWriterForRandomForestRegression = new TextFileWriter(new FileWriter(outputGroundTruthFileName+".csv"));
            groundTruthTDSumSignalsWriter = new TextFileWriter(new FileWriter(outputGroundTruthFileName+"_all_sum_TD_responses.csv"));
           
           // The artefact file is opened from the frame's flags, while the smiley arrays depend on
           // imperfectModelPars.getIncludeSmileyArtefacts.
           if(TDFDFitRandomModelSignalGeneratorFrm.getIncludeSmileyArtifactIntoBaseline() 
                   || TDFDFitRandomModelSignalGeneratorFrm.getIncludeResidualWaterBaseline()
                   || TDFDFitRandomModelSignalGeneratorFrm.getIncludeRandomlyVaryingBaseline())
            {
                // Written only when at least one artefact option is selected in the frame; later
                // writes check this writer for null.
                groundTruthTDArtefactSignalsWriter = new TextFileWriter(new FileWriter(outputGroundTruthFileName+"_all_artefacts_only_TD_responses.csv"));
            }
            groundTruthWriterForRandomForestRegression.setNumberFormat("0.000000000000E00");
            groundTruthTDSumSignalsWriter.setNumberFormat("0.000000000000E00");
            if(groundTruthTDArtefactSignalsWriter!=null)groundTruthTDArtefactSignalsWriter.setNumberFormat("0.000000000000E00");
 
            //create header with spectral lines to be optimized
 
           Iterator lineIterForColumnNames = m_simpleLineList.iterator();
           
           // The overall parameter columns come before any area column; this flag keeps them to a
           // single set.
           boolean overall_parameter_headers_set = false;
           while (lineIterForColumnNames.hasNext()) {
             // The line is wrapped with the copy constructor here only to read its name for the
             // header.
             MRLineModelParameters simpleLine = new MRLineModelParameters((MRLineModelParameters) lineIterForColumnNames.next());
        
              if (!overall_parameter_headers_set) {
                 groundTruthWriterForRandomForestRegression.writeString("overall_offset,overall_gaussw,overall_zero_phase,overall_lorentz_width,");
                 overall_parameter_headers_set=true; 
               }
              
               groundTruthWriterForRandomForestRegression.writeString("line_"+simpleLine.getName()+"_area,");
           
           }
           
           //create header with numeric patterns
           
           Iterator numericPatternIterForColumnNames = m_numericPatternList.iterator();
           // Writes the overall columns only when the simple line list was empty, so they appear
           // exactly once in the header.
           while (numericPatternIterForColumnNames.hasNext()) {                    
                 MRNumericPattern numPat = (MRNumericPattern) numericPatternIterForColumnNames.next();
                if (!overall_parameter_headers_set) {
                   groundTruthWriterForRandomForestRegression.writeString("overall_offset,overall_gaussw,overall_zero_phase,overall_lorentz_width,");
                    overall_parameter_headers_set=true;
                  
                }
           }

           
           // The reference component's values set the scale of the residual water lines.
           ImperfectSpectrumModelParameters imperfectModelPars = ImperfectSpectrumModelParameters.getInstance();
           String referenceSpectralComponentName = imperfectModelPars.getSelectedReferenceComponent();

           float reference_component_area = 0.0f;
           float reference_component_offset = 0.0f;
           float reference_component_lwidth = 0.0f;
           float reference_component_phase = 0.0f;
           float reference_component_gwidth = 0.0f; 
           
       Iterator mrNumPatIterForColumnNames = m_numericPatternList.iterator();
           
           while (mrNumPatIterForColumnNames.hasNext()) {
                  
                  MRNumericPattern numPat = (MRNumericPattern) mrNumPatIterForColumnNames.next();
                  groundTruthWriterForRandomForestRegression.writeString("num_pat_"+numPat.getName()+"_area,");
                 
                  // Substring match on the name. If several patterns match, the last one wins. If
                  // none matches, all reference values stay 0, which makes the water lines and
                  // their written areas and widths zero.
                  if (numPat.getName().contains(referenceSpectralComponentName)) {
                      reference_component_offset = numPat.getFittingParameters().getOffset();
                      reference_component_lwidth = numPat.getFittingParameters().getLorentzianLineWidth();
                      reference_component_phase = numPat.getFittingParameters().getPhase();
                      reference_component_gwidth = numPat.getFittingParameters().getGaussianWidth();
                      
                         reference_component_area = numPat.getFittingParameters().getArea();
                      
                  }

                 
            }
           
    // The number of water column groups comes from getNumberOfWaterCompoments. The values are
    // written once per entry of the residual water arrays, so the columns line up only if the two
    // counts match.
    if (TDFDFitRandomModelSignalGeneratorFrm.getIncludeResidualWaterBaseline()){        
        int num_water = imperfectModelPars.getNumberOfWaterCompoments();
        
        for (int ii=0;ii<num_water;ii++)
        {
             
           groundTruthWriterForRandomForestRegression.writeString("Water_area_"+ii+",Water_shift_"+ii+",Water_phase_"+ii+",Water_width_"+ii+",");
        }
    } 
    
     // Inclusive range; with min 100 and max 199 this gives 100 absFD columns, then 100 dispFD
     // columns.
     for (int z=minFDIndexPoint;z<=maxFDIndexPoint;z++) {
          groundTruthWriterForRandomForestRegression.writeString("absFD["+z+"]"+",");   
     }
     
      for (int z=minFDIndexPoint;z<=maxFDIndexPoint;z++) {
          groundTruthWriterForRandomForestRegression.writeString("dispFD["+z+"]"+",");   
     }
 
     // Bounds are inclusive, giving maxTDIndexPoint+1 columns per channel. maxTDIndexPoint must be
     // below the TD length, and maxFDIndexPoint below the FD length, or the row writes below fail.
     for (int z=0;z<=maxTDIndexPoint;z++) {
          groundTruthWriterForRandomForestRegression.writeString("absTD["+z+"]"+",");   
     }
     
      for (int z=0;z<=maxTDIndexPoint;z++) {
          groundTruthWriterForRandomForestRegression.writeString("dispTD["+z+"]"+",");   
     }

           groundTruthWriterForRandomForestRegression.writeString("\n");
 
           
              
           for (int i=0;i<numberOfResponsesToCalculate;i++) {
            
                System.out.println("Signal "+i+" is computed ..");
                
                boolean overall_parameter_values_set = false;
               
               
                MRLineModelSpectralResponse localCompleteModelSpectralResponse = null; 

               
               // A new response per iteration collects every component, artefact and the noise for
               // that sample.
               localCompleteModelSpectralResponse = new MRLineModelSpectralResponse(m_MRSignalProperties.getNumberOfSamplePoints());

              
                
               localCompleteModelSpectralResponse.setMRSignalProperties(m_MRSignalProperties);

               localCompleteModelSpectralResponse.setCurveColor(Color.red);
             
           
         Iterator lineIter = m_simpleLineList.iterator();
           
            //create offset variations ...
           double randomOffsetVariationValue = getRandomOffsetVariationValue(minimalOffsetShift,maximalOffsetShift);
           double randomLorentzianVariationValue = getRandomLorentzianVariationValue(minimalLorentzianVariation,maximalLorentzianVariation);
           double randomGaussianVariationValue =  getRandomGaussianVariationValue(minimalGaussianVariation,maximalGaussianVariation);
           double randomPhaseVariationValue =  getRandomPhaseVariationValue(minimalPhaseVariation,maximalPhaseVariation); 
           
              while (lineIter.hasNext()) {
                   
                 MRLineModelParameters simpleLine = new MRLineModelParameters((MRLineModelParameters) lineIter.next());
              
                float oldArea = simpleLine.getArea();
                float oldFreq = simpleLine.getOffset();
                float oldLorentz = simpleLine.getLorentzianLineWidth();
                float oldGauss = simpleLine.getGaussianWidth();
                float oldPhase = simpleLine.getPhase();
                
                System.out.println("Writing line : "+(String)simpleLine.getName());
            
                double randomAreaVariationValue =  getRandomAreaVariationValue(simpleLine.getArea(),minimalAmplitudeFactor,maximalAmplitudeFactor);
                
                //write into random spectral responses                   
                simpleLine.setArea((float)randomAreaVariationValue);  
                simpleLine.setOffset((float)(simpleLine.getOffset()+randomOffsetVariationValue));  
                simpleLine.setLorentzianWidth((float)(simpleLine.getLorentzianLineWidth()+randomLorentzianVariationValue));  
                simpleLine.setGaussianWidth((float)(simpleLine.getGaussianWidth()+randomGaussianVariationValue));  
                simpleLine.setPhase((float)(simpleLine.getPhase()+randomPhaseVariationValue));  
                                
                // For simple lines the overall columns hold the first line's varied absolute
                // values, written in the header's order: offset, gauss width, phase, Lorentz
                // width.
                if (!overall_parameter_values_set) { 
                   groundTruthWriterForRandomForestRegression.writeDouble(simpleLine.getOffset());
                   groundTruthWriterForRandomForestRegression.writeString(",");
                   groundTruthWriterForRandomForestRegression.writeDouble(simpleLine.getGaussianWidth());
                   groundTruthWriterForRandomForestRegression.writeString(",");   
                   groundTruthWriterForRandomForestRegression.writeDouble(simpleLine.getPhase());
                   groundTruthWriterForRandomForestRegression.writeString(",");
                   groundTruthWriterForRandomForestRegression.writeDouble(simpleLine.getLorentzianLineWidth());
                   groundTruthWriterForRandomForestRegression.writeString(",");
                   overall_parameter_values_set = true;
                }  
                
                groundTruthWriterForRandomForestRegression.writeDouble(randomAreaVariationValue);
                groundTruthWriterForRandomForestRegression.writeString(",");

                MRLineModelSpectralResponse resp = new MRLineModelSpectralResponse(simpleLine,m_MRSignalProperties);
                
                localCompleteModelSpectralResponse.addTimeDomainResponse(resp.getAbsorptionChannelTD(),
                                                                         resp.getDispersionChannelTD());
                                                          
                // Puts back the stored values so variations never carry over into the next
                // response.
                simpleLine.setArea(oldArea);
                simpleLine.setOffset(oldFreq);
                simpleLine.setLorentzianWidth(oldLorentz);
                simpleLine.setGaussianWidth(oldGauss);
                simpleLine.setPhase(oldPhase);
            }
          
            //parametric patterns
                  Iterator parPatIter = m_parametricPatternList.iterator();
                 
                  while (parPatIter.hasNext()) {
                      
                      MRParametricPattern parPat = (MRParametricPattern) parPatIter.next();
                      // Parametric patterns are still varied and added to the signal, but they get
                      // no CSV column.
                      System.out.println("Warning: createGroundtruthModelSpectralResponsesAndRandomParameterVariationsAsCSV does not support parametric patterns!");
                      
                        float oldArea = parPat.getFittingParameters().getArea();
                        float oldFreq = parPat.getFittingParameters().getOffset();
                        float oldLorentz = parPat.getFittingParameters().getLorentzianLineWidth();
                        float oldGauss = parPat.getFittingParameters().getGaussianWidth();
                        float oldPhase = parPat.getFittingParameters().getPhase();
                        
                       
             
                       double randomAreaVariationValue =  getRandomAreaVariationValue(oldArea,minimalAmplitudeFactor,maximalAmplitudeFactor);
                    
                        System.out.println("Writing parametric pattern area : "+randomAreaVariationValue);
                        
                       parPat.getFittingParameters().setArea((float)randomAreaVariationValue);  
                     
                       parPat.getFittingParameters().setOffset((float)(parPat.getFittingParameters().getOffset()+randomOffsetVariationValue));  
                       parPat.getFittingParameters().setLorentzianWidth((float)(parPat.getFittingParameters().getLorentzianLineWidth()+ randomLorentzianVariationValue));  
                       parPat.getFittingParameters().setGaussianWidth((float)(parPat.getFittingParameters().getGaussianWidth()+ randomGaussianVariationValue));  
                       parPat.getFittingParameters().setPhase((float)(parPat.getFittingParameters().getPhase()+ randomPhaseVariationValue));  
                     
                   
                       MRLineModelSpectralResponse resp = parPat.getSpectralResponse(m_MRSignalProperties);
                       localCompleteModelSpectralResponse.addTimeDomainResponse(resp.getAbsorptionChannelTD(),
                                                                                resp.getDispersionChannelTD());
                       
                       // Same restore as for numeric patterns, so parametric patterns also start
                       // each response from their stored values.
                       parPat.getFittingParameters().setArea(oldArea);
                       parPat.getFittingParameters().setOffset(oldFreq);
                       parPat.getFittingParameters().setLorentzianWidth(oldLorentz);
                       parPat.getFittingParameters().setPhase(oldPhase);
                       parPat.getFittingParameters().setGaussianWidth(oldGauss);
                  }            
                
            //mr numeric patterns
           
            Iterator mrNumPatIter = m_numericPatternList.iterator();
                  
            while (mrNumPatIter.hasNext()) {
                      		
                MRNumericPattern numPat = (MRNumericPattern) mrNumPatIter.next();
             
                float oldArea = numPat.getFittingParameters().getArea();
                float oldFreq = numPat.getFittingParameters().getOffset();
                float oldLorentz = numPat.getFittingParameters().getLorentzianLineWidth();
                float oldGauss = numPat.getFittingParameters().getGaussianWidth();              
                float oldPhase = numPat.getFittingParameters().getPhase();
                
                System.out.println("Writing numeric pattern : "+(String)numPat.getName());
                
                // Reached only when no simple line exists. Here the overall columns hold the drawn
                // variations themselves, in the same order as the header.
                if (!overall_parameter_values_set) { 
               
                   groundTruthWriterForRandomForestRegression.writeDouble(randomOffsetVariationValue);
                   groundTruthWriterForRandomForestRegression.writeString(","); 
                   groundTruthWriterForRandomForestRegression.writeDouble(randomGaussianVariationValue);
                   groundTruthWriterForRandomForestRegression.writeString(",");
                   groundTruthWriterForRandomForestRegression.writeDouble(randomPhaseVariationValue);
                   groundTruthWriterForRandomForestRegression.writeString(",");
                   groundTruthWriterForRandomForestRegression.writeDouble(randomLorentzianVariationValue);
                   groundTruthWriterForRandomForestRegression.writeString(",");
                   overall_parameter_values_set = true;
                }
               double randomAreaVariationValue =  getRandomAreaVariationValue(oldArea,minimalAmplitudeFactor,maximalAmplitudeFactor);
               groundTruthWriterForRandomForestRegression.writeDouble(randomAreaVariationValue);
               groundTruthWriterForRandomForestRegression.writeString(",");

               System.out.println("Writing numeric pattern area : "+randomAreaVariationValue);
                       
               numPat.getFittingParameters().setArea((float)randomAreaVariationValue); 
                                                           		
               numPat.getFittingParameters().setOffset((float)(numPat.getFittingParameters().getOffset()+randomOffsetVariationValue));  
               numPat.getFittingParameters().setLorentzianWidth((float)(numPat.getFittingParameters().getLorentzianLineWidth()+ randomLorentzianVariationValue));  
               numPat.getFittingParameters().setGaussianWidth((float)(numPat.getFittingParameters().getGaussianWidth()+ randomGaussianVariationValue));  
               numPat.getFittingParameters().setPhase((float)(numPat.getFittingParameters().getPhase()+ randomPhaseVariationValue));  
                                 
               MRLineModelSpectralResponse resp = numPat.getDynamicSpectralResponse(m_MRSignalProperties);
         
               localCompleteModelSpectralResponse.addTimeDomainResponse(resp.getAbsorptionChannelTD(),
                                                                        resp.getDispersionChannelTD());
            
               // The pattern's own fitting parameters were changed above. Restoring them keeps the
               // pattern list unchanged after each response.
               numPat.getFittingParameters().setArea(oldArea);
               numPat.getFittingParameters().setOffset(oldFreq);
               numPat.getFittingParameters().setLorentzianWidth(oldLorentz);
               numPat.getFittingParameters().setPhase(oldPhase);
               numPat.getFittingParameters().setGaussianWidth(oldGauss);
            }

            Iterator mrMetabIter = m_metaboliteList.iterator();
                     
               // Metabolites are added unvaried and get no CSV column.
               while (mrMetabIter.hasNext()) {
                            
                  MRMetaboliteModel metabModel = (MRMetaboliteModel) mrMetabIter.next();
                  MRLineModelSpectralResponse resp=metabModel.getSpectralResponse(m_MRSignalProperties);
                  localCompleteModelSpectralResponse.addTimeDomainResponse(resp.getAbsorptionChannelTD(),
                                                                           resp.getDispersionChannelTD());
               }
               
               // All artefact arrays and the plot axis use the TD length of the summed response.
               int responseSize =  localCompleteModelSpectralResponse.getAbsorptionChannelTD().length;
               float[] xaxis = new float[localCompleteModelSpectralResponse.getAbsorptionChannelTD().length];
               
              //now add artefacts or smiley artefacts in between ...
            
           
            //add or modify baseline ...
            //includeRandomlyVaryingBaseline:
            
             float[] baseLineComponentAbs=null;
             float[] baseLineComponentDisp=null;
            
             float[] smileyFDAbs=null;
             float[] smileyFDDisp=null;
            
             // Must run after all lines, patterns and metabolites are added, because the artefact
             // is scaled to the summed spectrum and phased from its first sample.
             if (imperfectModelPars.getIncludeSmileyArtefacts()) {
                 
                    float maxSmileyAmplitudeFactor = imperfectModelPars.getMaxSmileyAmplitudeFactor();
                    float maxSmileyPhaseDifference =  imperfectModelPars.getMaxSmileyPhaseDifference();
                    float maxSmileyDecayConstant =  imperfectModelPars.getMaxSmileyDecayConstant();
                  
                    smileyFDAbs = new float[localCompleteModelSpectralResponse.getAbsorptionChannelTD().length];
                    smileyFDDisp = new float[localCompleteModelSpectralResponse.getAbsorptionChannelTD().length];
                    
                    float[] respFDMagnitude = localCompleteModelSpectralResponse.getMagnitudeCurveFDPoints().getYvalues();
                    
                    // Phase of the summed signal at its first sample; the smiley artefact is
                    // rotated relative to it.
                    float signalPhaseT0 = (float)Math.atan2(localCompleteModelSpectralResponse.getAbsorptionChannelTD()[0],
                                                            localCompleteModelSpectralResponse.getDispersionChannelTD()[0]);
                    
                    
                    //find maximal point
                    float maxFDVal = SignalTools.getMaximum(respFDMagnitude);
                    // Decay constant lies in [max, max*(1+length)); the exponent below is
                    // -kk*length/decay, so a larger draw gives a slower fall-off.
                    float smileyDecayConstant = maxSmileyDecayConstant*(float)(1.0f+Math.random()*smileyFDAbs.length);
                   
                    
                    // Phase and amplitude factor each lie in [-max, max), so the artefact can add
                    // to or subtract from the signal.
                    float randomPhaseSmileyArt = (float)(2.0f*(Math.random()-0.5f)*maxSmileyPhaseDifference);
                    float randomFDAmplitudeFactorSmileyArt =(float)(2.0f*(Math.random()-0.5f))*maxSmileyAmplitudeFactor; 
                    
                    for (int kk=0;kk<smileyFDAbs.length/2;kk++) {

                         // Amplitude is relative to the largest magnitude point of the summed
                         // spectrum and decays exponentially with kk.
                         smileyFDAbs[kk] = (randomFDAmplitudeFactorSmileyArt)*maxFDVal*(float)Math.exp(-kk*smileyFDAbs.length/smileyDecayConstant)*(float)Math.cos(signalPhaseT0+randomPhaseSmileyArt);
                         smileyFDDisp[kk] = (randomFDAmplitudeFactorSmileyArt)*maxFDVal*(float)Math.exp(-kk*smileyFDAbs.length/smileyDecayConstant)*(float)Math.sin(signalPhaseT0+randomPhaseSmileyArt);
                    }
                   
                    // Mirrors the first half into the second so the artefact is symmetric about
                    // both ends of the array. For length 8, indices 0..3 are computed and copied
                    // to 7..4; with an odd length the middle element stays zero.
                    for (int kk=0;kk<smileyFDAbs.length/2;kk++) {

                         smileyFDAbs[smileyFDAbs.length-kk-1] = smileyFDAbs[kk];
                         smileyFDDisp[smileyFDAbs.length-kk-1] = smileyFDDisp[kk];
                    }

                    localCompleteModelSpectralResponse.addFrequencyDomainResponse(smileyFDAbs,smileyFDDisp);                     
            }
            
            if (TDFDFitRandomModelSignalGeneratorFrm.getIncludeRandomlyVaryingBaseline()) {
                
                //add baseline ... only simple function ...
                
                float generalBaseLineAmplitudeFactor = imperfectModelPars.getGeneralBaseLineAmplitudeFactor();
                float generalBaseLineMaxPhase = imperfectModelPars.getGeneralBaseLineMaxPhase();
                float generalBaseLineOffsetVar = imperfectModelPars.getGeneralBaseLineOffsetVar();
                float generalBaseLineDamping = imperfectModelPars.getGeneralBaseLineDamping();
            
                baseLineComponentAbs = new float[localCompleteModelSpectralResponse.getAbsorptionChannelTD().length];
                baseLineComponentDisp = new float[localCompleteModelSpectralResponse.getAbsorptionChannelTD().length]; 
            
                float absValT0 = localCompleteModelSpectralResponse.getAbsorptionChannelTD()[0];
                float dispValT0 = localCompleteModelSpectralResponse.getDispersionChannelTD()[0];
                // Magnitude of the first time-domain sample; the baseline amplitude is scaled to
                // it.
                float normValT0 = (float)Math.sqrt(absValT0*absValT0+dispValT0*dispValT0);
                  
                // Phase lies in [-maxPhase, maxPhase).
                float randomPhase = (float)(2.0f*(Math.random()-0.5f)*generalBaseLineMaxPhase); 
               
                // Amplification lies in [0, factor*|signal(t0)|).
                float randomAmplification = (float)(generalBaseLineAmplitudeFactor*Math.random()*normValT0); 
             
                baseLineComponentAbs = new float[localCompleteModelSpectralResponse.getAbsorptionChannelTD().length];
                baseLineComponentDisp = new float[localCompleteModelSpectralResponse.getAbsorptionChannelTD().length];
                // offsetVar = 2v - v*(1 - 2r) = v + 2vr for r in [0,1), so it falls in [v, 3v);
                // with v = 1 it lies between 1 and 3.
                float offsetVar =  2.0f*generalBaseLineOffsetVar-(float)(generalBaseLineOffsetVar*(2.0*(0.5-Math.random())));
                       
                for (int ii=0;ii<responseSize;ii++) {
                   
                    xaxis[ii] = ii;
                    if (ii==0) {
                        // At index zero the damping term below is (PI*d*0/N)^2 = 0, so the first
                        // sample is set to zero outright rather than dividing by zero.
                        baseLineComponentAbs[ii] = ((float)(randomAmplification*Math.cos(randomPhase)))*(0.0f);
                        baseLineComponentDisp[ii] = ((float)(randomAmplification*Math.sin(randomPhase)))*(0.0f);
                     
                    } else {
                        baseLineComponentAbs[ii] = (float)(randomAmplification*Math.cos(randomPhase)*
                                                                Math.sin(Math.PI*offsetVar*ii/ (float)responseSize)
                                /((Math.PI*generalBaseLineDamping*ii/(float)responseSize)*
                                                                    (Math.PI*generalBaseLineDamping*ii/(float)responseSize)));
                        baseLineComponentDisp[ii] = (float)(randomAmplification*Math.sin(randomPhase)*
                                                                  Math.sin(Math.PI*offsetVar*ii/ (float)responseSize)
                            /((Math.PI*generalBaseLineDamping*ii/(float)responseSize)*
                               (Math.PI*generalBaseLineDamping*ii/(float)responseSize)));

                    }
               }

              // once is shared with the water plot below, so only the first example plot that runs
              // is shown, and only for the first response.
              if (!once) {
             
                     XYPlotFrame pltfrm = new XYPlotFrame("Examples signals of groundtruth",null);
                     pltfrm.addCurve(new Curve(xaxis,baseLineComponentAbs,Color.BLUE,"Baseline"),true);

                    once =true;
              }
              
            localCompleteModelSpectralResponse.addTimeDomainResponse(baseLineComponentAbs, baseLineComponentDisp);     
           
             }
            
            //add water lines ..

            float[] waterLineTestTDAbs = null;
            float[] waterLineTestTDDisp = null;
            
            if (TDFDFitRandomModelSignalGeneratorFrm.getIncludeResidualWaterBaseline()) {  
             
                float[] resWaterAmpls = imperfectModelPars.getResidualWaterAmplFactors();
                float[] resWaterOffsets = imperfectModelPars.getResidualWaterOffsetValues();
                float[] resWaterPhases = imperfectModelPars.getResidualWaterPhaseValues();
                float[] resWaterLwidths = imperfectModelPars.getResidualWaterLWidthValues();


                float[] randomWaterAmpls = new float[resWaterAmpls.length];
                float[] randomWaterShifts = new float[resWaterAmpls.length];
                float[] randomWaterPhases = new float[resWaterAmpls.length];
                float[] randomWaterLwidths = new float[resWaterAmpls.length];


                double widthLFactorNAA2Water3T = 3.44f;
                waterLineTestTDAbs = new float[localCompleteModelSpectralResponse.getAbsorptionChannelTD().length];
                waterLineTestTDDisp = new float[localCompleteModelSpectralResponse.getAbsorptionChannelTD().length];  

                for (int ii=0;ii<resWaterAmpls.length;ii++) {

                    // Amplitude, shift and phase lie in [-x, x) of their configured values; the
                    // width factor lies in [0, w).
                    randomWaterAmpls[ii] =  2.0f*(float)(Math.random()-0.5f)*resWaterAmpls[ii];
                    randomWaterShifts[ii] =  2.0f*(float)(Math.random()-0.5f)*resWaterOffsets[ii];
                    randomWaterPhases[ii] =  2.0f*(float)(Math.random()-0.5f)*resWaterPhases[ii];
                    randomWaterLwidths[ii] = (float)(Math.random())*resWaterLwidths[ii];

              //write writer
                    groundTruthWriterForRandomForestRegression.writeDouble((double)randomWaterAmpls[ii]*reference_component_area);
                    groundTruthWriterForRandomForestRegression.writeString(",");
                    groundTruthWriterForRandomForestRegression.writeDouble(randomWaterShifts[ii]);
                    groundTruthWriterForRandomForestRegression.writeString(",");
                    groundTruthWriterForRandomForestRegression.writeDouble(randomWaterPhases[ii]);
                    groundTruthWriterForRandomForestRegression.writeString(",");
                    groundTruthWriterForRandomForestRegression.writeDouble(randomWaterLwidths[ii]*widthLFactorNAA2Water3T*reference_component_lwidth);
                    groundTruthWriterForRandomForestRegression.writeString(",");
                       
                }

                // Each water line rotates with its shift, decays with its scaled width and is
                // phased by its angle in degrees (PI*phase/180). At ii = 0 the absorption term is
                // 0 and the dispersion term is amplitude*sin(phase).
                for (int ii=0;ii<responseSize;ii++) {
                   
                    xaxis[ii] = ii;
                    for (int kk=0;kk<randomWaterAmpls.length;kk++) {
                           
                        waterLineTestTDAbs[ii] += (randomWaterAmpls[kk]*reference_component_area*
                                                    (float)Math.sin(Math.PI*randomWaterShifts[kk]*ii/
                                                                            (float)responseSize)*
                                                   (float)Math.exp(-ii*widthLFactorNAA2Water3T*randomWaterLwidths[kk]*reference_component_lwidth/(float)responseSize)*  
                                            (float)Math.cos(Math.PI*randomWaterPhases[kk]/180));
                        waterLineTestTDDisp[ii] += (randomWaterAmpls[kk]*reference_component_area*
                                                    (float)Math.cos(Math.PI*randomWaterShifts[kk]*ii/
                                                                            (float)responseSize)*
                                                   (float)Math.exp(-ii*widthLFactorNAA2Water3T*randomWaterLwidths[kk]*reference_component_lwidth/(float)responseSize)*    
                                            (float)Math.sin(Math.PI*randomWaterPhases[kk]/180));
                    

                    }
               }

              if (!once) {
             
                     XYPlotFrame pltfrm = new XYPlotFrame("Examples residual water signal groundtruth",null);
                     pltfrm.addCurve(new Curve(xaxis,waterLineTestTDAbs,Color.BLUE,"Residual water"),true);

                    once =true;
              }
              
            localCompleteModelSpectralResponse.addTimeDomainResponse(waterLineTestTDAbs, waterLineTestTDDisp);     
            
            }
            
            // Per-sample sum of whichever artefact arrays were built. Arrays that were not built
            // are null and skipped, so with no artefacts enabled this stays all zero.
            float[] sumArtefactsOutAbs = new float[localCompleteModelSpectralResponse.getAbsorptionChannelTD().length];
            float[] sumArtefactsOutDisp = new float[localCompleteModelSpectralResponse.getAbsorptionChannelTD().length];
            
            for (int zz=0;zz<sumArtefactsOutAbs.length;zz++) {
                if (waterLineTestTDAbs!=null) {
                    sumArtefactsOutAbs[zz] += waterLineTestTDAbs[zz];
                    sumArtefactsOutDisp[zz] += waterLineTestTDDisp[zz];
                }
                if ( baseLineComponentAbs!=null) {
                    sumArtefactsOutAbs[zz] += baseLineComponentAbs[zz];
                    sumArtefactsOutDisp[zz] += baseLineComponentDisp[zz];
                }
                if (smileyFDAbs!=null) {
                    sumArtefactsOutAbs[zz] += smileyFDAbs[zz];
                    sumArtefactsOutDisp[zz] += smileyFDDisp[zz];
                }
            }
            
               // Noise is added after the artefacts are summed. The artefact-only file therefore
               // holds noise-free values, while the sum file and the returned response contain the
               // noise.
               localCompleteModelSpectralResponse.autoSetXaxis();
               localCompleteModelSpectralResponse.addNoiseInTimeDomain(simulatedNoiseTD);
              
               m_randomModelResponses[i] = localCompleteModelSpectralResponse;
              
             
               
               float[] output = localCompleteModelSpectralResponse.getAbsorptionChannelFD();
            
               for (int z=minFDIndexPoint;z<=maxFDIndexPoint;z++) {
 
                    groundTruthWriterForRandomForestRegression.writeDouble(output[z]);
                    groundTruthWriterForRandomForestRegression.writeString(",");   
               }

               output =  localCompleteModelSpectralResponse.getDispersionChannelFD();

               for (int z=minFDIndexPoint;z<=maxFDIndexPoint;z++) {
                    groundTruthWriterForRandomForestRegression.writeDouble(output[z]);
                    groundTruthWriterForRandomForestRegression.writeString(",");   
               }
                 
               output =  localCompleteModelSpectralResponse.getAbsorptionChannelTD();
              
               for (int z=0;z<=maxTDIndexPoint;z++) {
       
                    groundTruthWriterForRandomForestRegression.writeDouble(output[z]);
                    groundTruthWriterForRandomForestRegression.writeString(",");   
               }
     
               output =  localCompleteModelSpectralResponse.getDispersionChannelTD();
           
               for (int z=0;z<=maxTDIndexPoint;z++) {
                    groundTruthWriterForRandomForestRegression.writeDouble(output[z]);
                    // The last value of a row gets no trailing comma; writeStringLn ends the row.
                    if (z<maxTDIndexPoint) groundTruthWriterForRandomForestRegression.writeString(",");   
               }
               
               groundTruthWriterForRandomForestRegression.writeStringLn("");
            
            //write to second writer for machine learning
            
            output =  localCompleteModelSpectralResponse.getAbsorptionChannelTD();

            // Second file: each row holds every absorption TD sample, then every dispersion TD
            // sample, over the full signal length rather than the CSV index range. The artefact
            // file is written in step with the same layout.
            for (int z=0;z<output.length;z++) {
                    groundTruthTDSumSignalsWriter.writeDouble(output[z]);
                     groundTruthTDSumSignalsWriter.writeString(",");   
                     
                  if (groundTruthTDArtefactSignalsWriter!=null) {   
                      groundTruthTDArtefactSignalsWriter.writeDouble(sumArtefactsOutAbs[z]);
                      groundTruthTDArtefactSignalsWriter.writeString(",");   
                  }
                     
            }
            
            output =  localCompleteModelSpectralResponse.getDispersionChannelTD();
           
            for (int z=0;z<output.length;z++) {
                 groundTruthTDSumSignalsWriter.writeDouble(output[z]); 
               
                 if (groundTruthTDArtefactSignalsWriter !=null)
                 {
                   groundTruthTDArtefactSignalsWriter.writeDouble(sumArtefactsOutDisp[z]);
                 }
                 // No comma after the last dispersion value in either file.
                 if (z<output.length-1) 
                 {
                    groundTruthTDSumSignalsWriter.writeString(",");  
                    if (groundTruthTDArtefactSignalsWriter !=null)
                    {
                        groundTruthTDArtefactSignalsWriter.writeString(",");   
                    }
                 }
            }
            
            groundTruthTDSumSignalsWriter.writeStringLn("");
                 
               if (groundTruthTDArtefactSignalsWriter !=null)
               {  
                 groundTruthTDArtefactSignalsWriter.writeStringLn("");
               }

            
             }

           groundTruthWriterForRandomForestRegression.flush();
           groundTruthWriterForRandomForestRegression.close();
           
           groundTruthTDSumSignalsWriter.flush();
           groundTruthTDSumSignalsWriter.close();
           
           if (groundTruthTDArtefactSignalsWriter !=null)
           {   
             groundTruthTDArtefactSignalsWriter.flush();
             groundTruthTDArtefactSignalsWriter.close();
           }
         
        } catch (IOException ex) {
            // On an I/O failure the error is logged and the method still returns the array.
            // Entries for responses not yet computed stay null.
            Logger.getLogger(DataGeneratorMain.class.getName()).log(Level.SEVERE, null, ex);
        }
             
     return m_randomModelResponses;   
  } 
}
