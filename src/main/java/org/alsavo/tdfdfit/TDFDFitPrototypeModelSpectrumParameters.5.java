package org.alsavo.tdfdfit;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.swing.JFileChooser;

/**
 * Holds the prototype model as four component lists (simple lines, parametric patterns, numeric
 * patterns, metabolite models), each with a backup list. The backups let the changes made from the
 * random forest predictions be undone. The order of the four lists also fixes the order of the
 * area entries in every predicted parameter array.
 */
public class TDFDFitPrototypeModelSpectrumParameters implements ActionListener{
	

	/** List for holding all simple line model line parameters.*/
	private LinkedList<MRLineModelParameters> m_simpleLineList = new LinkedList<MRLineModelParameters>();
	
	/** List for holding all parameteric model pattern parameters.*/
	private LinkedList<MRParametricPattern>m_parametricPatternList = new LinkedList<MRParametricPattern>();
	
	/** List of all metabolite models.*/
	private LinkedList<MRMetaboliteModel>m_metaboliteList = new LinkedList<MRMetaboliteModel>();
	
	/** List of all numeric patterns.*/
	private LinkedList<MRNumericPattern>m_numericPatternList = new LinkedList<MRNumericPattern>();
	
	
	
	/** list holding a copy of the simple line parameter list prior to altering its values.*/
	LinkedList<MRLineModelParameters> m_copyOfSimpleLineList = new LinkedList<MRLineModelParameters>();
	
	/** list holding a copy of the parametric pattern list prior to altering its values.*/
	LinkedList<MRParametricPattern>m_copyOfParametricPatternList = new LinkedList<MRParametricPattern>();
	
	/** list holding a copy of the numeric pattern list prior to altering its values.*/
	LinkedList<MRNumericPattern>m_copyOfNumericPatternList = new LinkedList<MRNumericPattern>();
	
	/** list holding a copy of the metablite model list prior to altering its values.*/
	LinkedList<MRMetaboliteModel>m_copyOfMetaboliteList = new LinkedList<MRMetaboliteModel>();
	
	
	/**
	 * MR Signal properties used for all curve fitting purposes.
	 */
	private MRSignalProperties m_MRSignalProperties;
	
	
	
	/** function that calculates the complete model spectral response taking into account the values for the "random forest" regression predicted parameters. 
	 * @param predictedParametersRFRegression given parameter set of the random forest predicted parameters.
	 * @return calculated complete model spectral response
	 *
	 */
	public MRLineModelSpectralResponse calculateCompleteModelSpectralResponseBasedUponRandomForestRegressionPredictedParameters(float[] predictedParametersRFRegression)
	{
		//note predictedParametersRFRegression consists of the shifts of offset, gaussian width, phase and lorentzian width
		//(entries 0 to 3), followed by one area value per component
		int componentCounter=0;
		// The predicted array must hold at least 4 plus the total component count entries, or the
		// area lookup throws ArrayIndexOutOfBoundsException. Example: 2 simple lines, 1 parametric
		// pattern, no numeric patterns and 3 metabolites need 4 + 6 = 10 entries.
		MRLineModelSpectralResponse  upDatedCompleteModelSpectralResponse = null;
		// instantiate new set of mr model spectral response
		upDatedCompleteModelSpectralResponse = new MRLineModelSpectralResponse(m_MRSignalProperties.getNumberOfSamplePoints());
		upDatedCompleteModelSpectralResponse.setMRSignalProperties(m_MRSignalProperties);
		upDatedCompleteModelSpectralResponse.setCurveColor(Color.red);
		
		//go through above defined list and generate appropriate model spectral response add all together to form the spectral response
		MRLineModelParameters simpleLine;
		// componentCounter runs on across all four loops, so the area entries must follow the loop
		// order: simple lines, parametric patterns, numeric patterns, metabolites. Reordering the
		// loops would give areas to the wrong components.
		Iterator lineIter = m_simpleLineList.iterator();
		while(lineIter.hasNext())
		{
			simpleLine = (MRLineModelParameters) lineIter.next();
			//set the parameter values of the fitting parameters to match new parameter set
			simpleLine.setOffset(simpleLine.getOffset() + predictedParametersRFRegression[0]);
			simpleLine.setGaussianWidth(simpleLine.getGaussianWidth() + predictedParametersRFRegression[1]);
			simpleLine.setPhase(simpleLine.getPhase() + predictedParametersRFRegression[2]);
			simpleLine.setLorentzianWidth(simpleLine.getLorentzianLineWidth() + predictedParametersRFRegression[3]);
			// The area is replaced by an absolute value, not shifted, so the old value is kept
			// here to put back once the response is built.
			float originalArea = simpleLine.getArea();
			simpleLine.setArea(predictedParametersRFRegression[4+componentCounter]);
			

			// The response must be built while the shifted values are in place, and before the
			// revert below.
			MRLineModelSpectralResponse resp = new MRLineModelSpectralResponse(simpleLine,m_MRSignalProperties);
			//add up all the time domain spectral responses in the absorption and dispersion channel
			upDatedCompleteModelSpectralResponse.addTimeDomainResponse(resp.getAbsorptionChannelTD(), resp.getDispersionChannelTD());
			//revert the simple line parameters to their original values
			simpleLine.setOffset(simpleLine.getOffset()- predictedParametersRFRegression[0]);
			simpleLine.setGaussianWidth(simpleLine.getGaussianWidth() - predictedParametersRFRegression[1]);
			simpleLine.setPhase(simpleLine.getPhase()-predictedParametersRFRegression[2]);
			simpleLine.setLorentzianWidth(simpleLine.getLorentzianLineWidth()- predictedParametersRFRegression[3]);
			simpleLine.setArea(originalArea);
			componentCounter++;
		}
		
		MRParametricPattern parPat;
		Iterator parPatIter = m_parametricPatternList.iterator();
		while(parPatIter.hasNext())
		{
			parPat = (MRParametricPattern)parPatIter.next();
			//set the parameter values of the fitting parameters to match new parameter set
			parPat.getFittingParameters().setOffset(parPat.getFittingParameters().getOffset()+predictedParametersRFRegression[0]);
			parPat.getFittingParameters().setGaussianWidth(parPat.getFittingParameters().getGaussianWidth()+predictedParametersRFRegression[1]);
			parPat.getFittingParameters().setPhase(parPat.getFittingParameters().getPhase()+predictedParametersRFRegression[2]);
			parPat.getFittingParameters().setLorentzianWidth(parPat.getFittingParameters().getLorentzianLineWidth()+predictedParametersRFRegression[3]);
			float originalArea = parPat.getFittingParameters().getArea();
			// Index 4 + componentCounter continues the area numbering left by the simple line
			// loop.
			parPat.getFittingParameters().setArea(predictedParametersRFRegression[4+componentCounter]);
						
			//generate spectral response
			MRLineModelSpectralResponse resp = parPat.getSpectralResponse(m_MRSignalProperties);
			
			
			//add up all the time domain spectral responses in the absorption and dispersion channel
			upDatedCompleteModelSpectralResponse.addTimeDomainResponse(resp.getAbsorptionChannelTD(),resp.getDispersionChannelTD());
			//revert back the parametric pattern parameters that were adjusted
			parPat.getFittingParameters().setOffset(parPat.getFittingParameters().getOffset()-predictedParametersRFRegression[0]);
			parPat.getFittingParameters().setGaussianWidth(parPat.getFittingParameters().getGaussianWidth()-predictedParametersRFRegression[1]);
			parPat.getFittingParameters().setPhase(parPat.getFittingParameters().getPhase()-predictedParametersRFRegression[2]);
			parPat.getFittingParameters().setLorentzianWidth(parPat.getFittingParameters().getLorentzianLineWidth()-predictedParametersRFRegression[3]);
		    parPat.getFittingParameters().setArea(originalArea);
		    componentCounter++;
		}
		
		MRNumericPattern numPat;
		Iterator mrNumPatIter = m_numericPatternList.iterator();
		while(mrNumPatIter.hasNext())
		{
			numPat = (MRNumericPattern) mrNumPatIter.next();
			//set the parameter values of the fitting parameters to match new parameter set
			numPat.getFittingParameters().setOffset(numPat.getFittingParameters().getOffset()+predictedParametersRFRegression[0]);
			numPat.getFittingParameters().setGaussianWidth(numPat.getFittingParameters().getGaussianWidth()+predictedParametersRFRegression[1]);
			numPat.getFittingParameters().setPhase(numPat.getFittingParameters().getPhase()+predictedParametersRFRegression[2]);
			numPat.getFittingParameters().setLorentzianWidth(numPat.getFittingParameters().getLorentzianLineWidth()+predictedParametersRFRegression[3]);
			float originalArea = numPat.getFittingParameters().getArea();
			numPat.getFittingParameters().setArea(predictedParametersRFRegression[4+componentCounter]);
						
			//generate spectral response
			MRLineModelSpectralResponse resp = numPat.getDynamicSpectralResponse(m_MRSignalProperties);
			
			
			//add up all the time domain spectral responses in the absorption and dispersion channel
			upDatedCompleteModelSpectralResponse.addTimeDomainResponse(resp.getAbsorptionChannelTD(),resp.getDispersionChannelTD());
			//revert back the numeric pattern parameters that were adjusted
			numPat.getFittingParameters().setOffset(numPat.getFittingParameters().getOffset()-predictedParametersRFRegression[0]);
			numPat.getFittingParameters().setGaussianWidth(numPat.getFittingParameters().getGaussianWidth()-predictedParametersRFRegression[1]);
			numPat.getFittingParameters().setPhase(numPat.getFittingParameters().getPhase()-predictedParametersRFRegression[2]);
			numPat.getFittingParameters().setLorentzianWidth(numPat.getFittingParameters().getLorentzianLineWidth()-predictedParametersRFRegression[3]);
		    numPat.getFittingParameters().setArea(originalArea);
			
		    componentCounter++;
			
		}
			
		// Metabolites come last, so their areas take the final entries of the predicted array.
		MRMetaboliteModel metabModel;
		Iterator mrMetabIter = m_metaboliteList.iterator();
		while(mrMetabIter.hasNext())
		{
			metabModel = (MRMetaboliteModel)mrMetabIter.next();
			//set the parameter values of the fitting parameters to match new parameter set
			metabModel.getFittingParameters().setOffset(metabModel.getFittingParameters().getOffset()+predictedParametersRFRegression[0]);
			metabModel.getFittingParameters().setGaussianWidth(metabModel.getFittingParameters().getGaussianWidth()+predictedParametersRFRegression[1]);
			metabModel.getFittingParameters().setPhase(metabModel.getFittingParameters().getPhase()+predictedParametersRFRegression[2]);
			metabModel.getFittingParameters().setLorentzianWidth(metabModel.getFittingParameters().getLorentzianLineWidth()+predictedParametersRFRegression[3]);
		    float originalArea = metabModel.getFittingParameters().getArea();
			metabModel.getFittingParameters().setArea(predictedParametersRFRegression[4+componentCounter]);
			
			//generate spectral response
			MRLineModelSpectralResponse resp = metabModel.getSpectralResponse(m_MRSignalProperties);
			
			
			//add up all the time domain spectral responses in the absorption and dispersion channel
			upDatedCompleteModelSpectralResponse.addTimeDomainResponse(resp.getAbsorptionChannelTD(),resp.getDispersionChannelTD());
			//revert back the metabolite model parameters that were adjusted
			metabModel.getFittingParameters().setOffset(metabModel.getFittingParameters().getOffset()-predictedParametersRFRegression[0]);
			metabModel.getFittingParameters().setGaussianWidth(metabModel.getFittingParameters().getGaussianWidth()-predictedParametersRFRegression[1]);
			metabModel.getFittingParameters().setPhase(metabModel.getFittingParameters().getPhase()-predictedParametersRFRegression[2]);
			metabModel.getFittingParameters().setLorentzianWidth(metabModel.getFittingParameters().getLorentzianLineWidth()-predictedParametersRFRegression[3]);
		    metabModel.getFittingParameters().setArea(originalArea);
			componentCounter++;
		}
		
		//change complex conjugation of time domain response
		upDatedCompleteModelSpectralResponse.doComplexConjugationTD();
		
		//Important redo the x axis of the complete model spectral response to make sure that changes to frequency offsets are reflected
		//properly
		upDatedCompleteModelSpectralResponse.autoSetXaxis();
		
		
		return upDatedCompleteModelSpectralResponse;
		
	}
	
	
	
	/** function that restores all the parameters within the prototype model spectrum to default values. Basically undo of the training performed.
	 * Replaces the parameter lists with the back up lists and clears the back up lists afterwards.
	 * 
	 * */
	public void restoreModelParametersToDefault()
	{
	     // The current objects are discarded and the backup objects become the model. If no update
	     // ran since the last restore, the backup lists are empty and this leaves all four model
	     // lists empty.
	     m_simpleLineList.clear();
	     Iterator it = m_copyOfSimpleLineList.iterator();
	     while(it.hasNext())
	     {
	    	 m_simpleLineList.add((MRLineModelParameters)it.next());
	     }
	     m_parametricPatternList.clear();
	     Iterator it2 = m_copyOfParametricPatternList.iterator();
	     while(it2.hasNext())
	     {
	    	 m_parametricPatternList.add((MRParametricPattern)it2.next());
	     }
	     m_numericPatternList.clear();
	     Iterator it3 = m_copyOfNumericPatternList.iterator();
	     while(it3.hasNext())
	     {
	    	 m_numericPatternList.add((MRNumericPattern)it3.next());
	     }
	     m_metaboliteList.clear();
	     Iterator it4 = m_copyOfMetaboliteList.iterator();
	     while(it4.hasNext())
	     {
	    	 m_metaboliteList.add((MRMetaboliteModel)it4.next());
	     }
	     
	     // Clearing the backups means a second restore without a new update empties the model
	     // lists.
	     m_copyOfSimpleLineList.clear();
	     m_copyOfParametricPatternList.clear();
	     m_copyOfNumericPatternList.clear();
	     m_copyOfMetaboliteList.clear();
		
	}
	
	
	
	/** function that updates the prototype model parameters and their reference values with the "random forest" regression predicted parameters.
	 * A back up copy of every component is stored before its values are altered.
	 * @param predictedParametersRFRegression given parameter set of the random forest predicted parameters.
	 *
	 */
	public void updatePrototypeModeParametersBasedUponRandomForestRegressionPredictedParameters(float[] predictedParametersRFRegression)
	{
		
        
		
		//note predictedParametersRFRegression consists of the shifts of offset, gaussian width, phase and lorentzian width
		//(entries 0 to 3), followed by one area value per component
		int componentCounter=0;
		MRLineModelSpectralResponse  upDatedCompleteModelSpectralResponse = null;
		// instantiate new set of mr model spectral response
		upDatedCompleteModelSpectralResponse = new MRLineModelSpectralResponse(m_MRSignalProperties.getNumberOfSamplePoints());
		upDatedCompleteModelSpectralResponse.setMRSignalProperties(m_MRSignalProperties);
		upDatedCompleteModelSpectralResponse.setCurveColor(Color.red);
		
		//go through above defined lists and update the parameters of every component
		MRLineModelParameters simpleLine;
		Iterator lineIter = m_simpleLineList.iterator();
		while(lineIter.hasNext())
		{
			simpleLine = (MRLineModelParameters) lineIter.next();
			//set the parameter values of the fitting parameters to match new parameter set
			//create back up listcopy
			MRLineModelParameters simpleLineCopy = new MRLineModelParameters(simpleLine);
		    // The copy is taken before any value is changed, so the backup holds the state from
		    // before this update. Backups are appended, not replaced, so each update adds one copy
		    // per component.
		    m_copyOfSimpleLineList.add(simpleLineCopy);
			simpleLine.setOffset(simpleLine.getOffset() + predictedParametersRFRegression[0]);
			simpleLine.setGaussianWidth(simpleLine.getGaussianWidth() + predictedParametersRFRegression[1]);
			simpleLine.setPhase(simpleLine.getPhase() + predictedParametersRFRegression[2]);
			simpleLine.setLorentzianWidth(simpleLine.getLorentzianLineWidth() + predictedParametersRFRegression[3]);
			float originalArea = simpleLine.getArea();
			// Unlike the calculate method, the old area is not restored here. The predicted area
			// stays as the new value.
			simpleLine.setArea(predictedParametersRFRegression[4+componentCounter]);
			//save the reference parameter values
			simpleLine.setAreaReferenceVal(predictedParametersRFRegression[4+componentCounter]);
			simpleLine.setOffsetReferenceVal(simpleLine.getOffset());
			simpleLine.setLorenzianWidthReferenceVal(simpleLine.getLorentzianLineWidth());
			simpleLine.setGaussianWidthReferenceVal(simpleLine.getGaussianWidth());
			simpleLine.setPhaseReferenceVal(simpleLine.getPhase());
			
			componentCounter++;
		}
		
		MRParametricPattern parPat;
		Iterator parPatIter = m_parametricPatternList.iterator();
		while(parPatIter.hasNext())
		{
			parPat = (MRParametricPattern)parPatIter.next();
			//set the parameter values of the fitting parameters to match new parameter set
			//create back up listcopy
			MRParametricPattern parPatCopy = new MRParametricPattern(parPat);
			// The backup copy must be added before the fitting parameters are changed, or the
			// backup would hold the shifted values.
			m_copyOfParametricPatternList.add(parPatCopy);
			parPat.getFittingParameters().setOffset(parPat.getFittingParameters().getOffset()+predictedParametersRFRegression[0]);
			parPat.getFittingParameters().setGaussianWidth(parPat.getFittingParameters().getGaussianWidth()+predictedParametersRFRegression[1]);
			parPat.getFittingParameters().setPhase(parPat.getFittingParameters().getPhase()+predictedParametersRFRegression[2]);
			parPat.getFittingParameters().setLorentzianWidth(parPat.getFittingParameters().getLorentzianLineWidth()+predictedParametersRFRegression[3]);
			// Areas continue the shared index after the simple lines, as in the calculate method.
			parPat.getFittingParameters().setArea(predictedParametersRFRegression[4+componentCounter]);
		    
			//save the reference parameter values
			parPat.getFittingParameters().setOffsetReferenceVal(parPat.getFittingParameters().getOffset());
			parPat.getFittingParameters().setGaussianWidthReferenceVal(parPat.getFittingParameters().getGaussianWidth());
			parPat.getFittingParameters().setPhaseReferenceVal(parPat.getFittingParameters().getPhase());
			parPat.getFittingParameters().setLorenzianWidthReferenceVal(parPat.getFittingParameters().getLorentzianLineWidth());
			// The area reference is read back after setArea, so it equals the predicted area
			// entry.
			parPat.getFittingParameters().setAreaReferenceVal(parPat.getFittingParameters().getArea());
		    
		    componentCounter++;
		}
		
		MRNumericPattern numPat;
		Iterator mrNumPatIter = m_numericPatternList.iterator();
		while(mrNumPatIter.hasNext())
		{
			numPat = (MRNumericPattern) mrNumPatIter.next();
			//set the parameter values of the fitting parameters to match new parameter set
			//create back up listcopy
			MRNumericPattern numPatCopy = new MRNumericPattern(numPat);
			// The numeric pattern backup is taken before its fitting parameters change.
			m_copyOfNumericPatternList.add(numPatCopy);
			numPat.getFittingParameters().setOffset(numPat.getFittingParameters().getOffset()+predictedParametersRFRegression[0]);
			numPat.getFittingParameters().setGaussianWidth(numPat.getFittingParameters().getGaussianWidth()+predictedParametersRFRegression[1]);
			numPat.getFittingParameters().setPhase(numPat.getFittingParameters().getPhase()+predictedParametersRFRegression[2]);
			numPat.getFittingParameters().setLorentzianWidth(numPat.getFittingParameters().getLorentzianLineWidth()+predictedParametersRFRegression[3]);
			numPat.getFittingParameters().setArea(predictedParametersRFRegression[4+componentCounter]);
			//save reference parameter values
			numPat.getFittingParameters().setOffsetReferenceVal(numPat.getFittingParameters().getOffset());
			numPat.getFittingParameters().setGaussianWidthReferenceVal(numPat.getFittingParameters().getGaussianWidth());
			numPat.getFittingParameters().setPhaseReferenceVal(numPat.getFittingParameters().getPhase());
			numPat.getFittingParameters().setLorenzianWidthReferenceVal(numPat.getFittingParameters().getLorentzianLineWidth());
			numPat.getFittingParameters().setAreaReferenceVal(numPat.getFittingParameters().getArea());
			
		    componentCounter++;
			
		}
			
		MRMetaboliteModel metabModel;
		Iterator mrMetabIter = m_metaboliteList.iterator();
		while(mrMetabIter.hasNext())
		{
			metabModel = (MRMetaboliteModel)mrMetabIter.next();
			//set the parameter values of the fitting parameters to match new parameter set
			//create back up listcopy
			MRMetaboliteModel metabModelCopy = new MRMetaboliteModel(metabModel);
			// The metabolite backup is taken before its fitting parameters change. Metabolites
			// take the last area entries.
			m_copyOfMetaboliteList.add(metabModelCopy);
			metabModel.getFittingParameters().setOffset(metabModel.getFittingParameters().getOffset()+predictedParametersRFRegression[0]);
			metabModel.getFittingParameters().setGaussianWidth(metabModel.getFittingParameters().getGaussianWidth()+predictedParametersRFRegression[1]);
			metabModel.getFittingParameters().setPhase(metabModel.getFittingParameters().getPhase()+predictedParametersRFRegression[2]);
			metabModel.getFittingParameters().setLorentzianWidth(metabModel.getFittingParameters().getLorentzianLineWidth()+predictedParametersRFRegression[3]);
			metabModel.getFittingParameters().setArea(predictedParametersRFRegression[4+componentCounter]);
		    		
			//save reference values of metabolite parameters
			metabModel.getFittingParameters().setOffsetReferenceVal(metabModel.getFittingParameters().getOffset());
			metabModel.getFittingParameters().setGaussianWidthReferenceVal(metabModel.getFittingParameters().getGaussianWidth());
			metabModel.getFittingParameters().setPhaseReferenceVal(metabModel.getFittingParameters().getPhase());
			metabModel.getFittingParameters().setLorenzianWidthReferenceVal(metabModel.getFittingParameters().getLorentzianLineWidth());
			metabModel.getFittingParameters().setAreaReferenceVal(metabModel.getFittingParameters().getArea());
			
			componentCounter++;
		}
		
		
	}
	
	/** function that generates a random offset parameter value that is added to the current offset value to
	 * generate an expanded training data set
	 * @return offset variation value to be added to the current offset value
	 *
	 */
	private double getRandomOffsetVariationValue(double minimalOffsetShift,double maximalOffsetShift)
	{
		// A new Random is created on each call. The result is uniform in [min, max). Example: min
		// -5, max 5, nextDouble 0.25 gives -5 + 0.25 * 10 = -2.5.
		Random rnd = new Random();
		double randomVal = minimalOffsetShift + rnd.nextDouble() * (maximalOffsetShift - minimalOffsetShift);
		return randomVal;
	}
	

	
	/** function that generates a random lorentzian parameter value that is added to the current lorentzian value to
	 * generate an expanded training data set
	 * @return lorentzian variation value to be added to the current lorentzian value
	 *
	 */
	private double getRandomLorentzianVariationValue(double minimalLorentzianVariation,double maximalLorentzianVariation)
	{
		Random rnd = new Random();
		// Same mapping as the offset variation. Example: min 0, max 2, nextDouble 0.5 gives 1.0.
		// If min exceeds max the value falls in (max, min] instead.
		double randomVal = minimalLorentzianVariation +rnd.nextDouble() * (maximalLorentzianVariation - minimalLorentzianVariation);
		return randomVal;
	}
	
	
	/** function that generates a random gaussian parameter value that is added to the current gaussian value to
	 * generate an expanded training data set
	 * @return gaussian variation value to be added to the current gaussian value
	 *
	 */
	private double getRandomGaussianVariationValue( double minimalGaussianVariation,double maximalGaussianVariation)
	{
		Random rnd = new Random();
		// Same uniform mapping. Equal bounds always return the minimum.
		double randomVal = minimalGaussianVariation + rnd.nextDouble() * (maximalGaussianVariation - minimalGaussianVariation);
		return randomVal;
		
	}
	
	
	
	/** function that generates a random line phase parameter value that is added to the current line phase value to
	 * generate an expanded training data set
	 * @return line phase variation value to be added to the current line phase value
	 *
	 */
	private double getRandomPhaseVariationValue(double minimalPhaseVariation,double maximalPhaseVariation)
	{
		Random rnd = new Random();
		// Same uniform mapping, applied to the phase shift range.
		double randomVal =  minimalPhaseVariation + rnd.nextDouble() * (maximalPhaseVariation - minimalPhaseVariation);
		return randomVal;
		
	}
	
	
	
	/** function that generates a random area parameter value that is multiplied with the current area value to
	 * generate an expanded training data set
	 * @return area variation value to be multiplied with the current area value
	 *
	 */
	private double getRandomAreaVariationValue(double currentArea,double minimalAreaFactor, double maximalAreaFactor)
	{
		Random rnd = new Random();
		//random factor between the minimal and maximal area factor multiplied with the current area value
		double randomVal =  currentArea* (minimalAreaFactor+ rnd.nextDouble() * (maximalAreaFactor -minimalAreaFactor));
		return randomVal;
		
		
	}
	
	
	/************* utility functions that are responsible for the I/O stuff
	 * 
	 */
	
	
	/**
	 * function that defines the file path of where the generated machine learning training data should be saved to
	 * @return string containing complete file path plus file name
	 */
	private String defineFileNameForMachineLearningTrainingDataSet()	{
		String defaultPathString;
		defaultPathString = System.getProperty("user.home");
		// The chooser opens in the user's home directory.
		JFileChooser fileChooser = new JFileChooser(defaultPathString);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Passing null gives the dialog no parent frame.
		int result = fileChooser.showOpenDialog(null);
		File input_file= null;
		switch (result) {
		case JFileChooser.APPROVE_OPTION:
			input_file = fileChooser.getSelectedFile();
			break;
		case JFileChooser.CANCEL_OPTION:
			input_file = null;
			break;
		case JFileChooser.ERROR_OPTION:
			input_file = null;
			break;
		// Any other result leaves the file null and falls through to the home directory default.
		default:
			break;
		}
		// On cancel or error the caller gets the home directory path, which is a directory, not a
		// file.
		if (input_file == null) {
			input_file = new File(defaultPathString);
		}
		// Always returns an absolute path, never null.
		return input_file.getAbsolutePath();
	}
	

	
	
}
