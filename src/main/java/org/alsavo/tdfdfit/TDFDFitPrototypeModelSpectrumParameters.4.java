package org.alsavo.tdfdfit;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TDFDFitPrototypeModelSpectrumParameters implements ActionListener {

    // Members for managing MR model infomation
    private LinkedList<MRLineModelParameters> m_simpleLineList = new LinkedList<MRLineModelParameters>();
    private LinkedList<MRParametricPattern> m_parametricPatternList = new LinkedList<MRParametricPattern>();
    private LinkedList<MRMetaboliteModel> m_metaboliteList = new LinkedList<MRMetaboliteModel>();
    private LinkedList<MRNumericPattern> m_numericPatternList = new LinkedList<MRNumericPattern>();

    private TDFDFitModelTreeWithPopupMenu m_fitModelTree;
    
    // This member is used to store the calculated model response
    private MRLineModelSpectralResponse m_completeModelSpectralResponse;
    
    // Membervariable for handling prior knowledge
    private LinkedList<String> m_priorKnowledgePossibilities;
    /**
     * Keys are component names, values the component numbers written in the reference columns of
     * the prior knowledge file.
     */
    private HashMap<String, Integer> m_numberToComponentNameMap;
    
   
    
    /**
     * Writes one block per simple line: a "#n" header, "lsffit 0", then five tab-separated rows
     * for area, offset, Gaussian width, phase and Lorentzian width. Each row is the leading code,
     * the reference number (0 for Free), the value, the minimum and the maximum.
     */
    private void writeMRLineModelParametersPriorKnowledge(TextFileWriter bw) {
	Iterator it = m_simpleLineList.iterator();
	int cntr = 1;
	MRSignalProperties mrCond = MRSignalProperties.getInstance();
	// Offsets are written shifted by half the number of sample points
	float offsetShift = mrCond.getNumberOfSamplePoints()/2;

	try {
	    while(it.hasNext()) {
		bw.writeString("#");
		bw.writeIntegerLn(cntr++);
		bw.writeStringLn("lsffit 0");


		// Area
		// ----
		MRLineModelParameters linPar = (MRLineModelParameters)it.next();
		bw.writeString("3");
		bw.writeTab();
		// Only the exact, case-sensitive text "Free" writes 0; component numbers start at 1, so 0
		// never names a component. A null reference string throws here.
		if(linPar.getAreaReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    // HashMap.get returns null for a name that is not a key, so the reference must name a
		    // component already in the map.
		    Integer refInt = m_numberToComponentNameMap.get(linPar.getAreaReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(linPar.getArea());
		bw.writeTab();
		bw.writeFloat(linPar.getMinimumArea());
		bw.writeTab();
		bw.writeFloat(linPar.getMaximumArea());
		bw.newLine();


		// Offset
		// ------
		bw.writeString("3");
		bw.writeTab();
		if(linPar.getOffsetReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(linPar.getOffsetReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(linPar.getOffset() + offsetShift);
		bw.writeTab();
		bw.writeFloat(linPar.getMinimumOffset() + offsetShift);
		bw.writeTab();
		bw.writeFloatLn(linPar.getMaximumOffset() + offsetShift);

		// Gaussian width
		// --------------
		bw.writeString("3");
		bw.writeTab();
		if(linPar.getGaussianWidthReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(linPar.getGaussianWidthReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(linPar.getGaussianWidth());
		bw.writeTab();
		bw.writeFloat(linPar.getMinimumGaussianWidth());
		bw.writeTab();
		bw.writeFloatLn(linPar.getMaximumGaussianWidth());



		// Phase
		// -----
		bw.writeString("3");
		bw.writeTab();
		if(linPar.getPhaseReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(linPar.getPhaseReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(linPar.getPhase());
		bw.writeTab();
		bw.writeFloat(linPar.getMinimumPhase());
		bw.writeTab();
		bw.writeFloatLn(linPar.getMaximumPhase());

		// Lorentzian width
		// ----------------
		bw.writeString("3");
		bw.writeTab();
		if(linPar.getLorentzianLineWidthReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(linPar.getLorentzianLineWidthReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(linPar.getLorentzianLineWidth());
		bw.writeTab();
		bw.writeFloat(linPar.getMinimumLorentzianWidth());
		bw.writeTab();
		bw.writeFloatLn(linPar.getMaximumLorentzianWidth());
	    }
	}
	catch(IOException e) {
	}
    }


    /**
     * Same row layout as the line writer, but each row starts with code 4 instead of 3.
     */
    private void writeMRParametricPatternPriorKnowledge(TextFileWriter bw) {
	Iterator it = m_parametricPatternList.iterator();
	// Numbering continues after the simple lines, so pattern 1 is written as component size+1; the
	// four writers must run in the order lines, parametric, numeric, metabolites for the "#n"
	// headers to match the component numbers used in reference columns.
	int cntr = m_simpleLineList.size() + 1;

	try {
	    while(it.hasNext()) {
		bw.writeString("#");
		bw.writeIntegerLn(cntr++);
		bw.writeStringLn("lsffit 0");

		MRFittingParameters fitPar = ((MRParametricPattern)it.next()).getFittingParameters();

		// Area
		// ----
		bw.writeString("4");
		bw.writeTab();
		if(fitPar.getAreaReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getAreaReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getArea());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumArea());
		bw.writeTab();
		bw.writeFloat(fitPar.getMaximumArea());
		bw.newLine();

		// Offset
		// ------
		bw.writeString("4");
		bw.writeTab();
		if(fitPar.getOffsetReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getOffsetReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		// Pattern offsets are written unshifted, unlike lines and metabolites.
		bw.writeFloat(fitPar.getOffset());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumOffset());
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumOffset());

		// Gaussian width
		// --------------
		bw.writeString("4");
		bw.writeTab();
		if(fitPar.getGaussianWidthReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getGaussianWidthReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getGaussianWidth());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumGaussianWidth());
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumGaussianWidth());

		// Phase
		// -----
		bw.writeString("4");
		bw.writeTab();
		if(fitPar.getPhaseReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getPhaseReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getPhase());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumPhase());
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumPhase());

		// Lorentzian width
		// ----------------
		bw.writeString("4");
		bw.writeTab();
		if(fitPar.getLorentzianLineWidthReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getLorentzianLineWidthReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getLorentzianLineWidth());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumLorentzianWidth());
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumLorentzianWidth());
	    }
	}
	catch(IOException e) {
	}
    }

    /**
     * Identical in layout to the parametric writer; only the list and the starting number differ.
     */
    private void writeMRNumericPatternPriorKnowledge(TextFileWriter bw) {
	Iterator it = m_numericPatternList.iterator();
	int cntr = m_simpleLineList.size() + m_parametricPatternList.size() + 1;

	try {
	    while(it.hasNext()) {
		bw.writeString("#");
		bw.writeIntegerLn(cntr++);
		bw.writeStringLn("lsffit 0");

		MRFittingParameters fitPar = ((MRNumericPattern)it.next()).getFittingParameters();

		// Area
		// ----
		bw.writeString("4");
		bw.writeTab();
		if(fitPar.getAreaReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getAreaReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getArea());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumArea());
		bw.writeTab();
		bw.writeFloat(fitPar.getMaximumArea());
		bw.newLine();

		// Offset
		// ------
		bw.writeString("4");
		bw.writeTab();
		if(fitPar.getOffsetReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getOffsetReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getOffset());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumOffset());
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumOffset());

		// Gaussian width
		// --------------
		bw.writeString("4");
		bw.writeTab();
		if(fitPar.getGaussianWidthReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getGaussianWidthReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getGaussianWidth());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumGaussianWidth());
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumGaussianWidth());

		// Phase
		// -----
		bw.writeString("4");
		bw.writeTab();
		if(fitPar.getPhaseReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getPhaseReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getPhase());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumPhase());
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumPhase());

		// Lorentzian width
		// ----------------
		bw.writeString("4");
		bw.writeTab();
		if(fitPar.getLorentzianLineWidthReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getLorentzianLineWidthReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getLorentzianLineWidth());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumLorentzianWidth());
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumLorentzianWidth());
	    }
	}
	catch(IOException e) {
	}
    }

    private void writeMRMetabolitePriorKnowledge(TextFileWriter bw) {
	Iterator it = m_metaboliteList.iterator();
	// Metabolites come last, so their numbers start after all lines and both pattern kinds;
	// reordering the lists changes every reference number written after them.
	int cntr = m_simpleLineList.size() + m_parametricPatternList.size() + m_numericPatternList.size() + 1;
	MRSignalProperties mrCond = MRSignalProperties.getInstance();
	// Offsets are written shifted by half the frequency range
	float offsetShift = (float)(((float)mrCond.getFrequencyScale()*(float)mrCond.getNumberOfSamplePoints())/(float)2D);

	try {
	    while(it.hasNext()) {
		bw.writeString("#");
		bw.writeIntegerLn(cntr++);
		bw.writeStringLn("lsffit 0");

		MRFittingParameters fitPar = ((MRMetaboliteModel)it.next()).getFittingParameters();

		// Area
		// ----
		bw.writeString("3");
		bw.writeTab();
		if(fitPar.getAreaReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getAreaReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getArea());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumArea());
		bw.writeTab();
		bw.writeFloat(fitPar.getMaximumArea());
		bw.newLine();

		// Offset
		// ------
		bw.writeString("3");
		bw.writeTab();
		if(fitPar.getOffsetReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getOffsetReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getOffset() + offsetShift);
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumOffset() + offsetShift);
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumOffset() + offsetShift);

		// Gaussian width
		// --------------
		bw.writeString("3");
		bw.writeTab();
		if(fitPar.getGaussianWidthReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getGaussianWidthReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getGaussianWidth());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumGaussianWidth());
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumGaussianWidth());

		// Phase
		// ------
		bw.writeString("3");
		bw.writeTab();
		if(fitPar.getPhaseReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getPhaseReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getPhase());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumPhase());
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumPhase());

		// Lorentzian width
		// ----------------
		bw.writeString("3");
		bw.writeTab();
		if(fitPar.getLorentzianLineWidthReference().compareTo("Free")==0) {
		    bw.writeString("0");
		}
		else {
		    Integer refInt = m_numberToComponentNameMap.get(fitPar.getLorentzianLineWidthReference());
		    bw.writeInteger(refInt);
		}
		bw.writeTab();
		bw.writeFloat(fitPar.getLorentzianLineWidth());
		bw.writeTab();
		bw.writeFloat(fitPar.getMinimumLorentzianWidth());
		bw.writeTab();
		bw.writeFloatLn(fitPar.getMaximumLorentzianWidth());
	    }
	}
	catch(IOException e) {
	}
    }


    /**
     * Builds the same "Free" plus sibling options as doPriorKnowledge, but uses the parent
     * directly and sends no notification.
     */
    private void upDatePriorKnowledge(String oldNodeName, String newNodeName) {
	TreePath path = m_fitModelTree.getSelectionPath();
	DefaultMutableTreeNode node = (DefaultMutableTreeNode)(DefaultMutableTreeNode)path.getLastPathComponent();
	DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();

	m_priorKnowledgePossibilities = new LinkedList<String>();
	m_priorKnowledgePossibilities.add("Free");

	if(parent.getChildCount()>0) {
	    Enumeration e = parent.children();
	    while(e.hasMoreElements()) {
		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)e.nextElement();
		Object obj = dmtn.getUserObject();
		m_priorKnowledgePossibilities.add(obj.toString());
	    }
	}
    }


    /**
     * The options are "Free" followed by every sibling of the selected node, the node itself
     * included. A selection is required, because getSelectionPath returns null when nothing is
     * selected.
     */
    private void doPriorKnowledge(boolean sentNotification) {
	TreePath path = m_fitModelTree.getSelectionPath();
	DefaultMutableTreeNode node = (DefaultMutableTreeNode)(DefaultMutableTreeNode)path.getLastPathComponent();
	DefaultMutableTreeNode parent;
	// A root node has no parent, so its own children become the options.
	if(node.getParent() != null)
	    parent = (DefaultMutableTreeNode)node.getParent();
	else
	    parent = (DefaultMutableTreeNode)m_fitModelTree.getModel().getRoot();

	// A new list is built on each call instead of clearing the old one, so a list handed out
	// earlier keeps the previous options.
	m_priorKnowledgePossibilities = new LinkedList<String>();
	m_priorKnowledgePossibilities.add("Free");

	if(parent.getChildCount()>0) {
	    Enumeration e = parent.children();
	    while(e.hasMoreElements()) {
		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)e.nextElement();
		Object obj = dmtn.getUserObject();
		m_priorKnowledgePossibilities.add(obj.toString());
	    }
	}
	if(sentNotification)
	    notifyActionListeners(4, this, null);
    }

    public void setMRFittingParametersOfCurrentlySelectedObject(MRFittingParameters fitPar) {
	TreePath path = m_fitModelTree.getSelectionPath();
	DefaultMutableTreeNode node = (DefaultMutableTreeNode)(DefaultMutableTreeNode)path.getLastPathComponent();
	Object obj = node.getUserObject();

	// The checks are independent; a user object of none of these types is left unchanged, but the
	// model is still rebuilt.
	if(obj instanceof MRLineModelParameters)
	    ((MRLineModelParameters)obj).setFittingParameters(fitPar);
	if(obj instanceof MRParametricPattern)
	    ((MRParametricPattern)obj).setFittingParameters(fitPar);
	if(obj instanceof MRNumericPattern)
	    ((MRNumericPattern)obj).setFittingParameters(fitPar);
	if(obj instanceof MRMetaboliteModel)
	    ((MRMetaboliteModel)obj).setFittingParameters(fitPar);


	// The parameters are stored in the tree's user object first, so rebuilding the lists from the
	// tree picks up the new values.
	clearModel();
	extractModelTreeInformation(true);
	// Runs after the rebuild, so listeners get notification 0 from the extraction and then
	// notification 4 with the refreshed possibilities.
	doPriorKnowledge(true);
    }


    /**
     * Returns the field itself, not a copy; because each rebuild replaces it, a list obtained here
     * is not updated by later rebuilds.
     */
    public LinkedList getPriorKnowlegdePossibilityLinkedList() {
	return m_priorKnowledgePossibilities;
    }

    /**
     * Patterns and metabolites are cleared before their lists are emptied and replaced, so a list
     * obtained earlier is left empty rather than holding old entries.
     */
    public void clearModel() {
	// Clear the content of the patterns
	Iterator it = m_parametricPatternList.iterator();
	while(it.hasNext()) {
	    MRParametricPattern parPat = (MRParametricPattern)it.next();
	    parPat.clear();
	}
	Iterator it2 = m_numericPatternList.iterator();
	while(it2.hasNext()) {
	    MRNumericPattern numPat = (MRNumericPattern)it2.next();
	    numPat.clear();
	}
	Iterator it3 = m_simpleLineList.iterator();
	while(it3.hasNext()) {
	    MRLineModelParameters parameters = (MRLineModelParameters)it3.next();
	}
	Iterator it4 = m_metaboliteList.iterator();
	while(it4.hasNext()) {
	    MRMetaboliteModel metMod = (MRMetaboliteModel)it4.next();
	    metMod.clear();
	}
	m_metaboliteList.clear();
	m_numericPatternList.clear();
	m_parametricPatternList.clear();
	m_simpleLineList.clear();
	m_metaboliteList = null;
	m_numericPatternList = null;
	m_parametricPatternList = null;
	m_simpleLineList = null;
	
	
	
	// Reinitialize the lists
	m_metaboliteList = new LinkedList<MRMetaboliteModel>();
	m_numericPatternList = new LinkedList<MRNumericPattern>();
	m_parametricPatternList = new LinkedList<MRParametricPattern>();
	m_simpleLineList = new LinkedList<MRLineModelParameters>();
    }

    // Responsibble for extracting the infiormation from the Swing data model
    private void extractModelTreeInformation(boolean sentNotification) {
	DefaultMutableTreeNode root = (DefaultMutableTreeNode)m_fitModelTree.getModel().getRoot();
	
	// The previous total response is cleared before the lists are refilled from the tree.
	if(m_completeModelSpectralResponse != null) {
	    m_completeModelSpectralResponse.clear();
	}
	
	m_simpleLineList.clear();
	m_numericPatternList.clear();
	m_parametricPatternList.clear();
	m_metaboliteList.clear();
	// The lists are refilled from the whole tree starting at the root, so they always mirror the
	// current tree contents.
	processAllNodes(root);
	calculateCompleteModelSpectralResponse();
	// The partial response is computed only when something is selected and its user object is not
	// a String.
	if(m_fitModelTree != null &&
	   m_fitModelTree.getSelectedObject() != null &&
	   !(m_fitModelTree.getSelectedObject() instanceof String)) {	
	    calculateSelectedPartModelSpectralResponse();
	}
	// Sent only after both responses are computed, so listeners read up-to-date results.
	if(sentNotification)
	    notifyActionListeners(0, this, null);
    }

    
}
