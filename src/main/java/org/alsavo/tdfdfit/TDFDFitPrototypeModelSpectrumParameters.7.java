package org.alsavo.tdfdfit;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class TDFDFitPrototypeModelSpectrumParameters implements ActionListener {
	private MRLineModelParametersPanel 	m_lineModelParametersPanel;

	private final LinkedList<ActionListener> m_actionListeners = new LinkedList<ActionListener>();

	private LinkedList<MRLineModelParameters>									m_simpleLineList = new LinkedList<MRLineModelParameters>();	  // List of single lines
	private LinkedList<MRParametricPattern>									  	m_parametricPatternList = new LinkedList<MRParametricPattern>(); // List of parametric patterns
	private LinkedList<MRMetaboliteModel> 										m_metaboliteList = new LinkedList<MRMetaboliteModel>();	        // List of metabolite models
	private LinkedList<MRNumericPattern>									  		m_numericPatternList = new LinkedList<MRNumericPattern>();	// List of numeric patterns
	private TDFDFitModelTreeWithPopupMenu 										m_fitModelTree;
	private String 																m_currentMetaboliteName;
	private String 																m_currentNumericPatternName;
	private String 																m_currentSimpleLineName;
	private MRLineModelSpectralResponse											m_completeModelSpectralResponse;
	private MRLineModelSpectralResponse                                         m_selectedModelSpectralResponse;
	private SingleVoxelMeasuredSpectralData										m_measuredSpectralResponse;
	private SingleVoxelMeasuredSpectralData										m_waterReferenceSpectralResponse;

	private HashMap<String,Integer>                                             m_numberToComponentNameMap;

	// Recursive method to collect the model components of the tree into the lists
	private void processAllNodes(DefaultMutableTreeNode node) {

		// Pre-order traversal: a node is filed before its children are visited, so when a line is
		// reached, the pattern or metabolite that encloses it is already the last entry of its
		// list. Every model node needs a parent. A String user object on the parent marks a
		// top-level category node.
		if (node.getUserObject() instanceof MRLineModelParameters) {
			MRLineModelParameters linPar = (MRLineModelParameters) node.getUserObject();
			m_currentSimpleLineName = linPar.getName();

			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
			if (parent.getUserObject() instanceof String) { // Case of simple line
				m_simpleLineList.add(linPar);
			};

			if (parent.getUserObject() instanceof MRParametricPattern) { // Case of line within parametric pattern
				DefaultMutableTreeNode grandparent = (DefaultMutableTreeNode) parent.getParent();

				if (grandparent.getUserObject() instanceof String) {
					// Relies on the enclosing top-level pattern having been appended when it was
					// visited. An empty list here throws NoSuchElementException.
					m_parametricPatternList.getLast().addSimpleLine(linPar);
				}

				if (grandparent.getUserObject() instanceof MRMetaboliteModel) { // Case of line within metabolite belonging to a parametric pattern
					// The grandparent metabolite was appended when it was visited, and the
					// parametric-pattern branch registered this line's pattern with it, so the
					// line goes into that latest pattern.
					Object key = m_metaboliteList.getLast();	// Current metabolite treated
					MRMetaboliteModel last_metabModel = (MRMetaboliteModel) key;
					last_metabModel.addLineToLatestAddedParametricPattern(linPar.getName(),linPar);
				}
			}

			if (parent.getUserObject() instanceof MRMetaboliteModel) { // Case of line belonging to a simple metabolite
				MRMetaboliteModel metMod = (MRMetaboliteModel) parent.getUserObject();
				metMod.addMRLineModelParameters(linPar);

			}
		}

		if (node.getUserObject() instanceof MRParametricPattern) { // Case of parametric pattern
			Object nodeObject = node.getUserObject();
			MRParametricPattern parPat = (MRParametricPattern) nodeObject;

			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
			if (parent.getUserObject() instanceof String) { // Top-level parametric pattern
				m_parametricPatternList.add(parPat);
			}

			if (parent.getUserObject() instanceof MRMetaboliteModel) { // Parametric pattern belonging to a metabolite
				MRMetaboliteModel model = (MRMetaboliteModel) parent.getUserObject();
				model.addParametericPattern(parPat);
			}
		}

		if (node.getUserObject() instanceof MRMetaboliteModel) { // Case of simple metabolite control box
			m_currentMetaboliteName = ((MRMetaboliteModel) node.getUserObject()).getName();
			m_metaboliteList.add((MRMetaboliteModel) node.getUserObject());			
			MRMetaboliteModel userObject = (MRMetaboliteModel) node.getUserObject();
		}

		if (node.getUserObject() instanceof MRNumericPattern) { // Case of numeric pattern
			MRNumericPattern numPat = (MRNumericPattern) node.getUserObject();
			m_currentNumericPatternName = numPat.getName();

			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();

			if (parent.getUserObject() instanceof String) { // Belongs to numeric patterns
				m_numericPatternList.add(numPat);
			}

			if (parent.getUserObject() instanceof MRMetaboliteModel) { // Belongs to a metabolite control box
				MRMetaboliteModel metMod = (MRMetaboliteModel) parent.getUserObject();
				// Uses the name read just above from this same pattern.
				metMod.addNumericPattern(m_currentNumericPatternName,numPat);
			}
		};

		if (node.getChildCount() >= 0) {
			// Children are visited after the node itself, which the getLast() lookups above depend
			// on. Visiting children first would attach lines to the wrong container.
			for (Enumeration e=node.children(); e.hasMoreElements(); ) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
				processAllNodes(n);
			}
		}
	}

	private void writeMetabolites(RandomAccessFile out) {
		Iterator it = m_metaboliteList.iterator();
		while (it.hasNext()) {
			MRMetaboliteModel metModel = (MRMetaboliteModel) it.next();
			metModel.write(out);
		}
	}	
	private void writeNumericPatterns(RandomAccessFile out) {
		Iterator iter = m_numericPatternList.iterator();

		while(iter.hasNext()) {
			MRNumericPattern numPat = (MRNumericPattern) iter.next();
			numPat.write(out);
		}
	}
	private void writeParametricPatterns(RandomAccessFile out) {
		Iterator iter = m_parametricPatternList.iterator();

		while(iter.hasNext()) {
			MRParametricPattern parPat = (MRParametricPattern) iter.next();
			parPat.write(out);
		}
	}
	private void writeSimpleLines(RandomAccessFile out) {
		Iterator iter = m_simpleLineList.iterator();

		while(iter.hasNext()) {
			MRLineModelParameters simpleLine = (MRLineModelParameters) iter.next();
			simpleLine.write(out);
		}
	}
	/**
	 * Returns the live list, not a copy. Changes made by callers affect writing, counting and
	 * range setting.
	 */
	public LinkedList getSimpleMRLines() {
		return m_simpleLineList;
	}
	public void addSimpleLineFromObject(MRLineModelParameters par) {
		m_simpleLineList.add(par);
	}
	public LinkedList getParametricPatterns() {
		return m_parametricPatternList;
	}
	public LinkedList getNumericPatterns() {
		return m_numericPatternList;
	}
	
	public LinkedList getMetaboliteModelsList() {
		return m_metaboliteList;
	}

	public void addActionListener(ActionListener e) {
		m_actionListeners.add(e);
	}


	public MRLineModelSpectralResponse getCompleteModelResponse() {
		return m_completeModelSpectralResponse;
	}

	public MRLineModelSpectralResponse getSelectedModelResponse() {
		// Recomputed on every call, unlike the complete response, which is returned as last stored
		// and may be null.
		calculateSelectedPartModelSpectralResponse();
		return m_selectedModelSpectralResponse;
	}

	public TDFDFitModelTreeWithPopupMenu getFitModelTreeWithPopUp() {
		return m_fitModelTree;
	}

	public void setMRLineModelParametersPanel(MRLineModelParametersPanel lineModelParametersPanel) {
		m_lineModelParametersPanel = lineModelParametersPanel;
	}

	public MRFittingParameters getLastNotifiedParameters() {
		// setMRLineModelParametersPanel must have been called first.
		m_lineModelParametersPanel.setLastNotifiedValues();
		return  m_lineModelParametersPanel.getLastNotifiedParameters();
	}

	public void setMeasuredSpectrum(SingleVoxelMeasuredSpectralData measured_response) {
		m_measuredSpectralResponse = measured_response;
	}

	public SingleVoxelMeasuredSpectralData getMeasuredSpectrum() {
		return m_measuredSpectralResponse;
	}

	public void setMeasuredWaterReferenceSpectrum(SingleVoxelMeasuredSpectralData water_reference_response) {
		m_waterReferenceSpectralResponse = water_reference_response;
		// The quality step runs only if the measured spectrum is already set, so
		// setMeasuredSpectrum must come first. Calling them in the other order skips it.
		if (m_measuredSpectralResponse != null) {
			m_measuredSpectralResponse.applyQuality(false,m_waterReferenceSpectralResponse);
		}
	}

	public TDFDFitModelTreeWithPopupMenu getFitModelTree() {
		return m_fitModelTree;
	}

	public int getTotalNumberOfComponents() {
		// Equals the size of getComponentNameVector. Lines inside patterns or metabolites are not
		// counted.
		return m_metaboliteList.size() + m_numericPatternList.size() + m_parametricPatternList.size() + m_simpleLineList.size();
	}	
	public Vector<String> getComponentNameVector() {
		// Order is simple lines, parametric patterns, numeric patterns, metabolites. Callers
		// indexing this vector depend on that order.
		Vector<String> componentNameVector = new Vector<String>();

		Iterator it1 = m_simpleLineList.iterator();
		while (it1.hasNext()) {
			MRLineModelParameters lineModel = (MRLineModelParameters) it1.next();
			componentNameVector.add(lineModel.getName());
		}
		Iterator it2 = m_parametricPatternList.iterator();
		while (it2.hasNext()) {
			MRParametricPattern parPat = (MRParametricPattern) it2.next();
			componentNameVector.add(parPat.getName());
		}
		Iterator it3 = m_numericPatternList.iterator();
		while (it3.hasNext()) {
			MRNumericPattern numPat = (MRNumericPattern) it3.next();
			componentNameVector.add(numPat.getName());
		}
		Iterator it4 = m_metaboliteList.iterator();
		while (it4.hasNext()) {
			MRMetaboliteModel metabPat = (MRMetaboliteModel) it4.next();
			componentNameVector.add(metabPat.getName());
		}

		return componentNameVector;
	}
	public void addMetaboliteFrom_MPF_File(File [] metaboliteFileRefs) {
		for (int i=0;i<metaboliteFileRefs.length;i++) {
			m_fitModelTree.addMetabolite_From_MPF_File(metaboliteFileRefs[i].toString());
			// The tree is re-read after each file, so the lists hold every added component before
			// the next file is loaded.
			extractModelTreeInformation(true);
		}
	}
	public void addParametricPatternFrom_PPF_File(File [] parPatFileRefs) {
		for (int i=0;i<parPatFileRefs.length;i++) {
			m_fitModelTree.addParametricPatternFrom_PPF_File(parPatFileRefs[i].toString());
			extractModelTreeInformation(true);
		}
	}
	public void addNumericPatternFrom_MRUI_Files(File [] numPatFileRefs) {
		for (int i=0;i<numPatFileRefs.length;i++) {
			m_fitModelTree.addNumericPatternFrom_MRUI_File(numPatFileRefs[i]);
			extractModelTreeInformation(true);
			m_fitModelTree.selectRootNode();
		}
	}
	public void addNumericPatternFrom_Binary_Files(File [] binFileRefs) {
		for (int i=0;i<binFileRefs.length;i++) {
			m_fitModelTree.addNumericPatternFrom_Binary_File(binFileRefs[i]);
			extractModelTreeInformation(true);
			m_fitModelTree.selectRootNode();
		}
	}
	public void addNumericPatternFrom_NPF_File(File [] numPatFileRefs) {
		for (int i=0;i<numPatFileRefs.length;i++) {
			m_fitModelTree.addNumericPatternFrom_NPF_File(numPatFileRefs[i]);
			extractModelTreeInformation(true);
		}
	}
	public void setModelTree(TDFDFitModelTreeWithPopupMenu modelTree) {
		m_fitModelTree = modelTree;
	}
	
	private MRFittingParameters updateParameterRanges(MRFittingParameters linPars) {
		// Method to update the max and min values of the parameters, if the IsAreaMaxDeterminedByFactor is enabled, changes the max amplitude as well
		TDFDFittingDefaults defs = TDFDFittingDefaults.getInstance();
		defs.load();
		
		// Only an exact, case-sensitive "yes" enables the factor. A missing property leaves it
		// "no".
		String takeAmplitudeFactor = "no";
		
		if(defs.getProperty("IsAreaMaxDeterminedByFactor_1H") != null){
			takeAmplitudeFactor = defs.getProperty("IsAreaMaxDeterminedByFactor_1H");
		}
		
		m_fitModelTree.selectRootNode();

		DefaultFittingParameterRangeValues defVals = DefaultFittingParameterRangeValues.getInstance();
		float defAreaMinVal = defVals.getAreaMinValDecimalValue();
		float defAreaMaxVal = defVals.getAreaMaxValDecimalValue();
		
		float defAreaFactor = defVals.getAreaMaxFactorDecimalValue();
		
		// Derive the maximum area from the current area when the 1H factor setting is enabled
		if (takeAmplitudeFactor.compareTo("yes") == 0){
			// Computed from the area before the sign correction below. Example: area 2.0 and
			// factor 5.0 give a maximum of 10.0.
			defAreaMaxVal = linPars.getArea()* defAreaFactor;
		}
		
		boolean isAreaMaxDeterminedByFactor = defVals.isAreaMaxDeterminedByFactor();

		float defOffsetMinVal = defVals.getOffsetMinValDecimalValue();
		float defOffsetMaxVal = defVals.getOffsetMaxValDecimalValue();
		float defPhaseMinVal = defVals.getPhaseMinValDecimalValue();
		float defPhaseMaxVal = defVals.getPhaseMaxValDecimalValue();
		float defLorMinVal = defVals.getLorentzianWidthMinValDecimalValue();
		float defLorMaxVal = defVals.getLorentzianWidthMaxValDecimalValue();
		float defGaussMinVal = defVals.getGaussianWidthMinValDecimalValue();
		float defGaussMaxVal = defVals.getGaussianWidthMaxValDecimalValue();
		float curArea = linPars.getArea();

		// A negative area equals a positive one rotated by 180 degrees, so the sign moves into the
		// phase. Example: area -3.0 with phase 20 becomes area 3.0 with phase 200.
		if (curArea<0) {
			curArea = Math.abs(curArea);
			linPars.setArea(curArea);
			linPars.setPhase(linPars.getPhase()+(float) 180.0);
			linPars.setMinimumPhase(linPars.getMinimumPhase()+(float) 180.0);
			linPars.setMaximumPhase(linPars.getMaximumPhase()+(float) 180.0);
		}

		linPars.setMinimumArea(defAreaMinVal);
		// This branch applies the factor to the corrected absolute area, e.g. area 3.0 with factor
		// 2.0 gives a maximum of 6.0. Otherwise the default or 1H-factor maximum is used.
		if (isAreaMaxDeterminedByFactor) {
			linPars.setMaximumArea(curArea*defAreaFactor);
		} else {
			linPars.setMaximumArea(defAreaMaxVal);
		}
		float curOffset = linPars.getOffset();
		// Bounds are centred on the current value, and the signs of the defaults are ignored.
		// Example: offset 5 with defaults -10 and 10 gives bounds -5 to 15.
		linPars.setMinimumOffset(curOffset-Math.abs(defOffsetMinVal));
		linPars.setMaximumOffset(curOffset+Math.abs(defOffsetMaxVal));
		float curLorWidth = linPars.getLorentzianLineWidth();
		linPars.setMinimumLorentzianWidth(curLorWidth-Math.abs(defLorMinVal));
		linPars.setMaximumLorentzianWidth(curLorWidth+Math.abs(defLorMaxVal));
		float curGaussWidth = linPars.getGaussianWidth();
		linPars.setMinimumGaussianWidth(curGaussWidth-Math.abs(defGaussMinVal));
		linPars.setMaximumGaussianWidth(curGaussWidth+Math.abs(defGaussMaxVal));
		float curPhase = linPars.getPhase();
		// Centres the phase bounds on the possibly shifted phase, replacing the bounds set during
		// sign correction.
		linPars.setMinimumPhase(curPhase-Math.abs(defPhaseMinVal));
		linPars.setMaximumPhase(curPhase+Math.abs(defPhaseMaxVal));
		return linPars;
	}
	public void autoSetParameterRangeValues() {
		Iterator lineIter = m_simpleLineList.iterator();
		while (lineIter.hasNext()) {
			MRFittingParameters simpleLine = (MRFittingParameters) lineIter.next();
			// The parameters are changed in place, and the returned reference is the same object.
			// Lines inside patterns or metabolites are not in these lists, so only each
			// container's own parameters get ranges.
			simpleLine = updateParameterRanges(simpleLine);	
		}
		Iterator parPatIter = m_parametricPatternList.iterator();
		while (parPatIter.hasNext()) {
			MRParametricPattern parPat = (MRParametricPattern) parPatIter.next();
			MRFittingParameters linPars = parPat.getFittingParameters();
			linPars = updateParameterRanges(linPars);
		}
		Iterator mrNumPatIter = m_numericPatternList.iterator();
		while (mrNumPatIter.hasNext()) {
			MRNumericPattern numPat = (MRNumericPattern) mrNumPatIter.next();
			MRFittingParameters linPars = numPat.getFittingParameters();
			linPars = updateParameterRanges(linPars);
		}
		Iterator mrMetabIter = m_metaboliteList.iterator();
		while (mrMetabIter.hasNext()) {
			MRMetaboliteModel metabModel = (MRMetaboliteModel) mrMetabIter.next();
			MRFittingParameters linPars = metabModel.getFittingParameters();
			linPars = updateParameterRanges(linPars);
		}
	}
	public boolean isModelConsistent(boolean nonInteractive) {
		boolean isModelConsistent = true;
		// This call fills the map before its size is read.
		createSpectralComponentNumberToNameMap();
		int sizeOfMap = m_numberToComponentNameMap.size();
		
		// An empty model passes in non-interactive mode but fails, with a message, when
		// interactive.
		if (sizeOfMap == 0) {
			if (nonInteractive) {
				isModelConsistent=true;
			} else {
				isModelConsistent=false;
				JOptionPane.showMessageDialog(null,"The TDFDFit model does not contain components or is not defined!","Warning",JOptionPane.INFORMATION_MESSAGE);
			}
			return isModelConsistent;
		}
		
		if (!isAtLeastOneParameterFitted()) {
			isModelConsistent = false;
			if (!nonInteractive) {
				JOptionPane.showMessageDialog(null,"The TDFDFit model does not fit one single parameter, therefore cannot be performed!","Warning",JOptionPane.WARNING_MESSAGE);
			}
			return isModelConsistent;
		}

		// A true result means chained prior knowledge such as A -> B and B -> C, which makes the
		// model inconsistent.
		if (verifyOneToOnePriorKnowledge(true)) {
			isModelConsistent = false;
			if (!nonInteractive) {
				JOptionPane.showMessageDialog(null,"The TDFDFit model contained A -> B and B -> C prior knowledge!","Information",JOptionPane.INFORMATION_MESSAGE);
			}
			return isModelConsistent;
		}
		
		if (!nonInteractive) {
			JOptionPane.showMessageDialog(null,"<html><font color=\"green\"><b>The model is consistent!</b></html>","Information",JOptionPane.INFORMATION_MESSAGE);
		}
		return isModelConsistent;
	}
	private boolean isAtLeastOneParameterFitted() {
		int degreesOfFreedom=0;
		Iterator it = m_simpleLineList.iterator();
		while (it.hasNext()) {
			MRFittingParameters simpleLine = (MRFittingParameters) it.next();
			degreesOfFreedom += simpleLine.getNumberOfParametersToFit();
		}
		Iterator it2 = m_parametricPatternList.iterator();
		while (it2.hasNext()) {
			MRParametricPattern parPat = (MRParametricPattern) it2.next();
			degreesOfFreedom += parPat.getFittingParameters().getNumberOfParametersToFit();
		}
		Iterator it3 = m_numericPatternList.iterator();
		while (it3.hasNext()) {
			MRNumericPattern numPat = (MRNumericPattern) it3.next();
			degreesOfFreedom += numPat.getFittingParameters().getNumberOfParametersToFit();
		}
		Iterator it4 = m_metaboliteList.iterator();
		while (it4.hasNext()) {
			MRMetaboliteModel metabPat = (MRMetaboliteModel) it4.next();
			degreesOfFreedom += metabPat.getFittingParameters().getNumberOfParametersToFit();
		}
		
		// Counts free parameters over all top-level components. Example: one line fitting two
		// parameters plus a pattern fitting none gives 2, so the check passes.
		return (degreesOfFreedom>0);
	}
}
