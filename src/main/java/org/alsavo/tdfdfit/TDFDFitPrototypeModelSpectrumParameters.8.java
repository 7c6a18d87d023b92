package org.alsavo.tdfdfit;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JOptionPane;

public class TDFDFitPrototypeModelSpectrumParameters implements ActionListener {
	// Returns true when at least one parameter references a component whose own parameter is not free.
	public boolean verifyOneToOnePriorKnowledge(boolean interactive) {
		MRFittingParameters referencedObject = null;
		boolean atLeastOnceFalse = false;
		// A failure does not end the loop, so every component in all four lists is checked. In
		// interactive mode, one modal dialog appears for each failing parameter before the method
		// returns.
		for (Iterator it = m_simpleLineList.iterator(); it.hasNext();) {
			// Simple lines are used as fitting parameters directly, while the other three lists
			// hand them out through getFittingParameters().
			MRFittingParameters simpleLine = (MRFittingParameters) it.next();
			// A reference equal to "Free" or to the component's own name means the parameter is
			// fitted itself, so no check is made. Both tests are exact, case-sensitive string
			// comparisons, and the reference and the name must be non-null.
			if (simpleLine.getAreaReference().compareTo("Free") != 0 && simpleLine.getAreaReference().compareTo(simpleLine.getName()) != 0) {
				boolean returnValue = priorKnowledgeAreaVerification(simpleLine, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (simpleLine.getOffsetReference().compareTo("Free") != 0 && simpleLine.getOffsetReference().compareTo(simpleLine.getName()) != 0) {
				boolean returnValue = priorKnowledgeOffsetVerification(simpleLine, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (simpleLine.getPhaseReference().compareTo("Free") != 0 && simpleLine.getPhaseReference().compareTo(simpleLine.getName()) != 0) {
				boolean returnValue = priorKnowledgePhaseVerification(simpleLine, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (simpleLine.getLorentzianLineWidthReference().compareTo("Free") != 0 && simpleLine.getLorentzianLineWidthReference().compareTo(simpleLine.getName()) != 0) {
				boolean returnValue = priorKnowledgeLorentzianVerification(simpleLine, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (simpleLine.getGaussianWidthReference().compareTo("Free") != 0 && simpleLine.getGaussianWidthReference().compareTo(simpleLine.getName()) != 0) {
				boolean returnValue = priorKnowledgeGaussianVerification(simpleLine, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
		}
		// These are the same five checks as for simple lines, applied to parametric patterns. The
		// numeric pattern and metabolite loops below repeat them unchanged, so a new parameter
		// kind has to be added to all four loops.
		for (Iterator it = m_parametricPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRParametricPattern) it.next()).getFittingParameters();
			if (fitPars.getAreaReference().compareTo("Free") != 0 && fitPars.getAreaReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeAreaVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getOffsetReference().compareTo("Free") != 0 && fitPars.getOffsetReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeOffsetVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getPhaseReference().compareTo("Free") != 0 && fitPars.getPhaseReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgePhaseVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getLorentzianLineWidthReference().compareTo("Free") != 0 && fitPars.getLorentzianLineWidthReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeLorentzianVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getGaussianWidthReference().compareTo("Free") != 0 && fitPars.getGaussianWidthReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeGaussianVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
		}
		for (Iterator it = m_numericPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRNumericPattern) it.next()).getFittingParameters();
			if (fitPars.getAreaReference().compareTo("Free") != 0 && fitPars.getAreaReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeAreaVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getOffsetReference().compareTo("Free") != 0 && fitPars.getOffsetReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeOffsetVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getPhaseReference().compareTo("Free") != 0 && fitPars.getPhaseReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgePhaseVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getLorentzianLineWidthReference().compareTo("Free") != 0 && fitPars.getLorentzianLineWidthReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeLorentzianVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getGaussianWidthReference().compareTo("Free") != 0 && fitPars.getGaussianWidthReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeGaussianVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
		}
		for (Iterator it = m_metaboliteList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRMetaboliteModel) it.next()).getFittingParameters();
			if (fitPars.getAreaReference().compareTo("Free") != 0 && fitPars.getAreaReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeAreaVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getOffsetReference().compareTo("Free") != 0 && fitPars.getOffsetReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeOffsetVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getPhaseReference().compareTo("Free") != 0 && fitPars.getPhaseReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgePhaseVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getLorentzianLineWidthReference().compareTo("Free") != 0 && fitPars.getLorentzianLineWidthReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeLorentzianVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
			if (fitPars.getGaussianWidthReference().compareTo("Free") != 0 && fitPars.getGaussianWidthReference().compareTo(fitPars.getName()) != 0) {
				boolean returnValue = priorKnowledgeGaussianVerification(fitPars, interactive);
				if (returnValue == false) {
					atLeastOnceFalse = true;
				}
			}
		}
		// True means a problem was found, the inverse of the isOK value each helper returns.
		return atLeastOnceFalse;
	}

	/**
	 * Checks one level of area linking: pars may point at another component only if that
	 * component's area reference is "Free". Returns false on a violation. When interactive, it
	 * also shows a modal error dialog that blocks the caller until dismissed.
	 */
	private boolean priorKnowledgeAreaVerification(MRFittingParameters pars, boolean interactive) {
		MRFittingParameters referencedObject = null;
		boolean isOK = true;
		// The four searches never stop at a hit, so when names repeat, the last match wins.
		// Metabolites take precedence over numeric patterns, then parametric patterns, then simple
		// lines.
		for (Iterator it = m_simpleLineList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = (MRFittingParameters) it.next();
			if (pars.getAreaReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_parametricPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRParametricPattern) it.next()).getFittingParameters();
			if (pars.getAreaReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_numericPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRNumericPattern) it.next()).getFittingParameters();
			if (pars.getAreaReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_metaboliteList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRMetaboliteModel) it.next()).getFittingParameters();
			if (pars.getAreaReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		// The reference must match the name of a component in one of the four lists. If nothing
		// matched, referencedObject is still null here and this call throws a
		// NullPointerException. Only the exact string "Free" passes this test. A referenced
		// component whose own area reference is its own name is therefore reported here, even
		// though the caller skips such self-references.
		if (referencedObject.getAreaReference().compareTo("Free") != 0) {
			isOK = false;
			if (interactive) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html><b>Area parameter prior knowledge defintion error:</b><br /><br /><font color=\"blue\"><b>Area</b></font> parameter of component - <font color=\"blue\"><b>"
										+ pars.getName()
										+ "</b></font> references component - <font color=\"blue\"><b>"
										+ referencedObject.getName()
										+ "</b></font> that is not fitted itself."
										+ "<br /><br /> <font color=\"red\"> <b>Manually resolve this problem!</b></font>"
										+ "</html>", "Prior knowledge error.", JOptionPane.ERROR_MESSAGE);
			}
		}
		return isOK;
	}

	/**
	 * Same check as the area version, applied to the offset reference. The lookup order, the
	 * last-match rule and the need for the reference to name an existing component are identical.
	 */
	private boolean priorKnowledgeOffsetVerification(MRFittingParameters pars, boolean interactive) {
		MRFittingParameters referencedObject = null;
		boolean isOK = true;
		for (Iterator it = m_simpleLineList.iterator(); it.hasNext();) {
			MRFittingParameters simpleLine = (MRFittingParameters) it.next();
			if (pars.getOffsetReference().compareTo(simpleLine.getName()) == 0) {
				referencedObject = simpleLine;
			}
		}
		for (Iterator it = m_parametricPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRParametricPattern) it.next()).getFittingParameters();
			if (pars.getOffsetReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_numericPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRNumericPattern) it.next()).getFittingParameters();
			if (pars.getOffsetReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_metaboliteList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRMetaboliteModel) it.next()).getFittingParameters();
			if (pars.getOffsetReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		if (referencedObject.getOffsetReference().compareTo("Free") != 0) {
			isOK = false;
			if (interactive) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html><b>Offset parameter prior knowledge defintion error:</b> <br /> <br /> <font color=\"blue\"><b>Offset</b></font> parameter of component - <font color=\"blue\"><b>"
										+ pars.getName()
										+ "</b></font> references component - <font color=\"blue\"><b>"
										+ referencedObject.getName()
										+ "</b></font> that is not fitted itself.<br /><br /> <font color=\"red\"> <b>Manually resolve this problem!</b></font></html>",
								"Prior knowledge error.", JOptionPane.ERROR_MESSAGE);
			}
		}
		return isOK;
	}

	/**
	 * Same check as the area version, applied to the phase reference, with the same lookup order,
	 * last-match rule and precondition.
	 */
	private boolean priorKnowledgePhaseVerification(MRFittingParameters pars, boolean interactive) {
		MRFittingParameters referencedObject = null;
		boolean isOK = true;
		for (Iterator it = m_simpleLineList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = (MRFittingParameters) it.next();
			if (pars.getPhaseReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_parametricPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRParametricPattern) it.next()).getFittingParameters();
			if (pars.getPhaseReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_numericPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRNumericPattern) it.next()).getFittingParameters();
			if (pars.getPhaseReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_metaboliteList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRMetaboliteModel) it.next()).getFittingParameters();
			if (pars.getPhaseReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		if (referencedObject.getPhaseReference().compareTo("Free") != 0) {
			isOK = false;
			if (interactive) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html><b>Phase fit parameter prior knowledge defintion error:</b> <br /> <br /> <font color=\"blue\"><b>Phase</b></font> parameter of line - <font color=\"blue\"><b>"
										+ pars.getName()
										+ "</b></font> references line - <font color=\"blue\"><b>"
										+ referencedObject.getName()
										+ "</b></font> that is not fitted itself.<br /><br /> <font color=\"red\"> <b>Manually resolve this problem!</b></font></html>",
								"Prior knowledge error.", JOptionPane.ERROR_MESSAGE);
			}
		}
		return isOK;
	}

	/**
	 * Same check as the area version, applied to the Lorentzian line width reference, with the
	 * same lookup order, last-match rule and precondition.
	 */
	private boolean priorKnowledgeLorentzianVerification(MRFittingParameters pars, boolean interactive) {
		MRFittingParameters referencedObject = null;
		boolean isOK = true;
		for (Iterator it = m_simpleLineList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = (MRFittingParameters) it.next();
			if (pars.getLorentzianLineWidthReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_parametricPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRParametricPattern) it.next()).getFittingParameters();
			if (pars.getLorentzianLineWidthReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_numericPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRNumericPattern) it.next()).getFittingParameters();
			if (pars.getLorentzianLineWidthReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_metaboliteList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRMetaboliteModel) it.next()).getFittingParameters();
			if (pars.getLorentzianLineWidthReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		if (referencedObject.getLorentzianLineWidthReference().compareTo("Free") != 0) {
			isOK = false;
			if (interactive) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html><b>Lorentzian width parameter prior knowledge defintion error:</b> <br /> <br /> <font color=\"blue\"><b>Lorentzian width</b></font> parameter of line - <font color=\"blue\"><b>"
										+ pars.getName()
										+ "</b></font> references line - <font color=\"blue\"><b>"
										+ referencedObject.getName()
										+ "</b></font> that is not fitted itself.<br /><br /> <font color=\"red\"> <b>Manually resolve this problem!</b></font></html>",
								"Prior knowledge error.", JOptionPane.ERROR_MESSAGE);
			}
		}
		return isOK;
	}

	/**
	 * Same check as the area version, applied to the Gaussian width reference, with the same
	 * lookup order, last-match rule and precondition.
	 */
	private boolean priorKnowledgeGaussianVerification(MRFittingParameters pars, boolean interactive) {
		MRFittingParameters referencedObject = null;
		boolean isOK = true;
		for (Iterator it = m_simpleLineList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = (MRFittingParameters) it.next();
			if (pars.getGaussianWidthReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_parametricPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRParametricPattern) it.next()).getFittingParameters();
			if (pars.getGaussianWidthReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_numericPatternList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRNumericPattern) it.next()).getFittingParameters();
			if (pars.getGaussianWidthReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		for (Iterator it = m_metaboliteList.iterator(); it.hasNext();) {
			MRFittingParameters fitPars = ((MRMetaboliteModel) it.next()).getFittingParameters();
			if (pars.getGaussianWidthReference().compareTo(fitPars.getName()) == 0) {
				referencedObject = fitPars;
			}
		}
		if (referencedObject.getGaussianWidthReference().compareTo("Free") != 0) {
			isOK = false;
			if (interactive) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html><b>Gaussian width parameterprior knowledge defintion error: </b><br /> <br /> <font color=\"blue\"><b>Gaussian width</b></font> parameter of line - <font color=\"blue\"><b>"
										+ pars.getName()
										+ "</b></font> references line - <font color=\"blue\"><b>"
										+ referencedObject.getName()
										+ "</b></font> that is not fitted itself.<br /><br /> <font color=\"red\"> <b>Manually resolve this problem!</b></font></html>",
								"Prior knowledge error.", JOptionPane.ERROR_MESSAGE);
			}
		}
		return isOK;
	}

	/**
	 * Sum of the four list sizes. For example, 3 simple lines, 1 parametric pattern, 0 numeric
	 * patterns and 2 metabolites give 6. The result equals the length of the list from
	 * getSpectralComponentsNames().
	 */
	public int getNumberOfSpectralComponentsToFit() {
		int numberOfLines = m_simpleLineList.size();
		int numberOfParPats = m_parametricPatternList.size();
		int numberOfNumPats = m_numericPatternList.size();
		int numberOfMetabs = m_metaboliteList.size();

		return numberOfLines + numberOfParPats + numberOfNumPats + numberOfMetabs;
	}

	public int getNumberOfSimpleLines() {
		return m_simpleLineList.size();
	}

	public int getNumberOfParametricPatterns() {
		return m_parametricPatternList.size();
	}

	public int getNumberOfNumericPatterns() {
		return m_numericPatternList.size();
	}

	public int getNumberOfMetabolitePatterns() {
		return m_metaboliteList.size();
	}

	/**
	 * Builds a new list on every call, in the order simple lines, parametric patterns, numeric
	 * patterns, metabolites. Duplicate names are kept, so an index into this list lines up with
	 * that fixed list order.
	 */
	public LinkedList<String> getSpectralComponentsNames() {
		LinkedList<String> currentSpectralComponentNamesList = new LinkedList<String>();
		for (Iterator it = m_simpleLineList.iterator(); it.hasNext();) {
			currentSpectralComponentNamesList.add(((MRLineModelParameters) it.next()).getName());
		}
		for (Iterator it = m_parametricPatternList.iterator(); it.hasNext();) {
			currentSpectralComponentNamesList.add(((MRParametricPattern) it.next()).getName());
		}
		for (Iterator it = m_numericPatternList.iterator(); it.hasNext();) {
			currentSpectralComponentNamesList.add(((MRNumericPattern) it.next()).getName());
		}
		for (Iterator it = m_metaboliteList.iterator(); it.hasNext();) {
			currentSpectralComponentNamesList.add(((MRMetaboliteModel) it.next()).getName());
		}
		return currentSpectralComponentNamesList;
	}

	/**
	 * Only stores the flag; it stays false until this is called.
	 */
	public void isWaterRemovalModel(boolean thisFitDoesWaterRemoval) {
		this.m_thisFitDoesWaterRemoval = thisFitDoesWaterRemoval;
	}

	private static TDFDFitPrototypeModelSpectrumParameters theInstance = null;
	private final LinkedList<ActionListener> m_actionListeners = new LinkedList<ActionListener>();
	public static final int MODEL_CHANGED = 0;
	public static final int NODE_SELECTED = 1;
	public static final int NODE_NAME_CHANGED = 2;
	public static final int MODEL_ROOT_NAME_CHANGED = 3;
	public static final int PRIOR_KNOWLEDGE_UPDATE = 4;
	public static final int ROOT_SELECTED = 5;
	/**
	 * Verification, lookup and name listing always visit these lists in the same order: simple
	 * lines, parametric patterns, numeric patterns, metabolites. That order differs from the order
	 * the fields are declared in.
	 */
	private LinkedList<MRLineModelParameters> m_simpleLineList = new LinkedList<MRLineModelParameters>();
	private LinkedList<MRParametricPattern> m_parametricPatternList = new LinkedList<MRParametricPattern>();
	private LinkedList<MRMetaboliteModel> m_metaboliteList = new LinkedList<MRMetaboliteModel>();
	private LinkedList<MRNumericPattern> m_numericPatternList = new LinkedList<MRNumericPattern>();
	LinkedList<MRLineModelParameters> m_copyOfSimpleLineList = new LinkedList<MRLineModelParameters>();
	LinkedList<MRParametricPattern> m_copyOfParametricPatternList = new LinkedList<MRParametricPattern>();
	LinkedList<MRNumericPattern> m_copyOfNumericPatternList = new LinkedList<MRNumericPattern>();
	LinkedList<MRMetaboliteModel> m_copyOfMetaboliteList = new LinkedList<MRMetaboliteModel>();
	private String m_mrModelSpectrumName = "No model defined";
	private TDFDFitModelTreeWithPopupMenu m_fitModelTree;
	private String m_currentMetaboliteName;
	private String m_currentParametricPatternName;
	private String m_currentNumericPatternName;
	private String m_currentSimpleLineName;
	private MRLineModelSpectralResponse m_completeModelSpectralResponse;
	private MRLineModelSpectralResponse m_selectedModelSpectralResponse;
	private SingleVoxelMeasuredSpectralData m_measuredSpectralResponse;
	private SingleVoxelMeasuredSpectralData m_waterReferenceSpectralResponse;
	private MRSignalProperties m_MRSignalProperties;
	private LinkedList<String> m_priorKnowledgePossibilities;
	private HashMap<String, Integer> m_numberToComponentNameMap;
	private boolean m_thisFitDoesWaterRemoval = false;
	MRLineModelSpectralResponse m_randomModelResponses[];
}
