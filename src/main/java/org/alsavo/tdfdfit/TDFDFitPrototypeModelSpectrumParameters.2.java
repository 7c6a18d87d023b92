package org.alsavo.tdfdfit;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Holds the simple lines, parametric patterns, metabolites and numeric patterns of a fit model
 * with their tree view and the measured spectrum. It writes TDFDFit starting-value files and moves
 * or deletes the files a TDFDFit run leaves behind.
 */
public class TDFDFitPrototypeModelSpectrumParameters implements
		ActionListener {

	/**
	 * The sizes of these four lists together give the number of result lines read back from a fit.
	 */
	private LinkedList<MRLineModelParameters> m_simpleLineList = new LinkedList<MRLineModelParameters>();
	private LinkedList<MRParametricPattern> m_parametricPatternList = new LinkedList<MRParametricPattern>();
	private LinkedList<MRMetaboliteModel> m_metaboliteList = new LinkedList<MRMetaboliteModel>();
	private LinkedList<MRNumericPattern> m_numericPatternList = new LinkedList<MRNumericPattern>();

	private TDFDFitModelTreeWithPopupMenu m_fitModelTree;

	private SingleVoxelMeasuredSpectralData m_measuredSpectralResponse;
	
	/**
	 * Moves the TDFDFit parameter, input and result files for fileNameBase from the installation
	 * path into moveDataToPath. Each file is deleted instead when its "Delete TDFDFit ..." setting
	 * is "yes". Nothing is moved when moveDataToPath does not exist.
	 */
	public void moveDeleteTDFDFitRelatedFiles(String moveDataToPath,
			String fileNameBase, String verboseParameterFileName,
			String parameterFileName) {
		TDFDFittingDefaults fitDef = TDFDFittingDefaults.getInstance();
		fitDef.load();
		String sourceFileNameBase = fileNameBase;
		String path = fitDef.getProperty("TDFDFit installation path");
		File sourceFileDotBin = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin");
		File sourceFileDotFit = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin.fit");
		File sourceFileDotFit0 = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin.fit0");
		File sourceFileDotFitRes = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin.fitres");
		File sourceFileDotOrg = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin.org");
		File sourceFileDotRes = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin.res");
		File sourceFileDotCorOrg = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin.cororg");
		File sourceFileDotExl = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin.exl");
		File sourceFileDotNln0 = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin.nln0");
		File sourceFileDotMat = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin.mat");
		File sourceFileDotErr = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin.err");

		File parameterStartFile = new File(parameterFileName);
		File verboseParameterStartFile = new File(verboseParameterFileName);
		
		File destFileDotBin = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".bin");
		File destFitfile = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".fit");
		File destFitFile0 = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".fit0");
		File destFiledotfitres = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".fitres");
		File destFile_dot_org = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".org");
		File destFile_dot_res = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".res");
		File destFile_dot_cororg = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".cororg");
		File destFile_dot_exl = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".exl");
		File destFile_dot_nln_0 = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".nln0");
		File destFile_dot_mat = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".mat");
		File destFile_dot_err = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".err");

		String outputFileNamePar = parameterStartFile.getName();
		// String.replace changes every ".par" in the name, e.g. "fit.par" becomes
		// "fit_master.par".
		outputFileNamePar = outputFileNamePar.replace(".par", "_master.par");

		String outputVerboseParameterStartFileName = verboseParameterStartFile
				.getName();
		outputVerboseParameterStartFileName = outputVerboseParameterStartFileName
				.replace(".par", "_master.par");

		File moveDataToPathFile = new File(moveDataToPath);
		// The verbose parameter file is handled only when the plain parameter file exists as well.
		if (parameterStartFile.exists() && moveDataToPathFile.exists()) {
			File outputFile = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ outputFileNamePar);
			// Any earlier copy at the target is removed first, since File.renameTo can fail on
			// platforms where the target already exists.
			if(outputFile.exists())
				outputFile.delete();
			// A relative path, so this looks in the working directory, not in moveDataToPath.
			File tryFileInPrjDir = new File(outputFileNamePar);
			if (tryFileInPrjDir.exists()) {
				System.out.println("ParameterStartFile exists." );
				parameterStartFile.delete();
			}
			// A missing flag is stored as "no", so compareTo below never sees null and the default
			// is to move the file rather than delete it.
			if ( fitDef.getProperty("Delete TDFDFit .par file") == null ) {
				fitDef.setProperty("Delete TDFDFit .par file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit .par file").compareTo("yes") == 0) {
				parameterStartFile.delete();
			} else {
				parameterStartFile.renameTo(new File(moveDataToPathFile
						.getPath()
						+ System.getProperty("file.separator")
						+ outputFileNamePar));
			}
			File outputVerboseFile = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ outputVerboseParameterStartFileName);
			if(outputVerboseFile.exists())
				outputVerboseFile.delete();

			if ( fitDef.getProperty("Delete TDFDFit verbose .par file") == null ) {
				fitDef.setProperty("Delete TDFDFit verbose .par file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit verbose .par file").compareTo("yes") == 0) {
				verboseParameterStartFile.delete();
			} else {
				verboseParameterStartFile.renameTo(new File(moveDataToPathFile
						.getPath()
						+ System.getProperty("file.separator")
						+ outputVerboseParameterStartFileName));
			}
		}

		// Result files are moved or deleted only when the .bin input is still in the installation
		// path. They lose the ".bin" infix on the way, e.g. name.bin.fitres becomes name.fitres.
		if (sourceFileDotBin.exists() && moveDataToPathFile.exists()) {
			File binfile = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ fileNameBase + ".bin");
			if(binfile.exists())
				binfile.delete();

			if ( fitDef.getProperty("Delete TDFDFit .bin file") == null ) {
				fitDef.setProperty("Delete TDFDFit .bin file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit .bin file").compareTo("yes") == 0) {
				sourceFileDotBin.delete();
			} else {
				sourceFileDotBin.renameTo(new File(moveDataToPathFile.getPath()
						+ System.getProperty("file.separator")
						+ fileNameBase + ".bin"));
			}
			File sourceFitfile = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ fileNameBase + ".fit");
			if(sourceFitfile.exists())
				sourceFitfile.delete();

			if ( fitDef.getProperty("Delete TDFDFit .bin.fit file") == null ) {
				fitDef.setProperty("Delete TDFDFit .bin.fit file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit .bin.fit file").compareTo("yes") == 0) {
				sourceFileDotFit.delete();
			} else {
				sourceFileDotFit.renameTo(new File(moveDataToPathFile.getPath()
						+ System.getProperty("file.separator")
						+ fileNameBase + ".fit"));
			}

			File sourceFitFile0 = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ fileNameBase + ".fit0");
			if(sourceFitFile0.exists())
				sourceFitFile0.delete();

			if ( fitDef.getProperty("Delete TDFDFit .bin.fit0 file") == null ) {
				fitDef.setProperty("Delete TDFDFit .bin.fit0 file", "no");
			}
			if ( fitDef.getProperty("Delete TDFDFit .bin.fit0 file").compareTo("yes") == 0) {
				sourceFileDotFit0.delete();
			} else {
				sourceFileDotFit0
						.renameTo(new File(moveDataToPathFile.getPath()
								+ System.getProperty("file.separator")
								+ fileNameBase + ".fit0"));
			}

			File sourceFiledotfitres = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ fileNameBase + ".fitres");
			if(sourceFiledotfitres.exists())
				sourceFiledotfitres.delete();

			if ( fitDef.getProperty("Delete TDFDFit .bin.fitres file") == null ) {
				fitDef.setProperty("Delete TDFDFit .bin.fitres file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit .bin.fitres file").compareTo("yes") == 0) {
				sourceFileDotFitRes.delete();
			} else {
				sourceFileDotFitRes.renameTo(new File(moveDataToPathFile
						.getPath()
						+ System.getProperty("file.separator")
						+ fileNameBase + ".fitres"));
			}

			File file_dot_org = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ fileNameBase + ".org");
			if(file_dot_org.exists())
				file_dot_org.delete();

			if ( fitDef.getProperty("Delete TDFDFit .bin.org file") == null ) {
				fitDef.setProperty("Delete TDFDFit .bin.org file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit .bin.org file").compareTo("yes") == 0) {
				sourceFileDotOrg.delete();
			} else {
				sourceFileDotOrg.renameTo(new File(moveDataToPathFile.getPath()
						+ System.getProperty("file.separator")
						+ fileNameBase + ".org"));
			}

			File file_dot_res = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ fileNameBase + ".res");
			if(file_dot_res.exists())
				file_dot_res.delete();

			if ( fitDef.getProperty("Delete TDFDFit .bin.res file") == null ) {
				fitDef.setProperty("Delete TDFDFit .bin.res file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit .bin.res file").compareTo("yes") == 0) {
				sourceFileDotRes.delete();
			} else {
				sourceFileDotRes.renameTo(new File(moveDataToPathFile.getPath()
						+ System.getProperty("file.separator")
						+ fileNameBase + ".res"));
			}

			File file_dot_cororg = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ fileNameBase + ".cororg");
			if(file_dot_cororg.exists())
				file_dot_cororg.delete();

			if ( fitDef.getProperty("Delete TDFDFit .bin.cororg file") == null ) {
				fitDef.setProperty("Delete TDFDFit .bin.cororg file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit .bin.cororg file").compareTo("yes") == 0) {
				sourceFileDotCorOrg.delete();
			} else {
				sourceFileDotCorOrg.renameTo(new File(moveDataToPathFile.getPath()
						+ System.getProperty("file.separator")
						+ fileNameBase + ".cororg"));
			}
			
			File file_dot_exl = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ fileNameBase + ".exl");
			if(file_dot_exl.exists())
				file_dot_exl.delete();

			if ( fitDef.getProperty("Delete TDFDFit .bin.exl file") == null ) {
				fitDef.setProperty("Delete TDFDFit .bin.exl file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit .bin.exl file").compareTo("yes") == 0) {
				sourceFileDotExl.delete();
			} else {
				sourceFileDotExl.renameTo(new File(moveDataToPathFile.getPath()
						+ System.getProperty("file.separator")
						+ fileNameBase + ".exl"));
			}

			File file_dot_nln_0 = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ fileNameBase + ".nln0");
			if(file_dot_nln_0.exists())
				file_dot_nln_0.delete();

			if ( fitDef.getProperty("Delete TDFDFit .bin.nln0 file") == null ) {
				fitDef.setProperty("Delete TDFDFit .bin.nln0 file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit .bin.nln0 file").compareTo("yes") == 0) {
				sourceFileDotNln0.delete();
			} else {
				sourceFileDotNln0.renameTo(new File(moveDataToPathFile.getPath()
						+ System.getProperty("file.separator")
						+ fileNameBase + ".nln0"));
			}

			File file_dot_mat = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ fileNameBase + ".mat");
			if(file_dot_mat.exists())
				file_dot_mat.delete();

			if ( fitDef.getProperty("Delete TDFDFit .bin.mat file") == null ) {
				fitDef.setProperty("Delete TDFDFit .bin.mat file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit .bin.mat file").compareTo("yes") == 0) {
				sourceFileDotMat.delete();
			} else {
				sourceFileDotMat.renameTo(new File(moveDataToPathFile.getPath()
						+ System.getProperty("file.separator")
						+ fileNameBase + ".mat"));
			}

			File file_dot_err = new File(moveDataToPathFile.getPath()
					+ System.getProperty("file.separator")
					+ fileNameBase + ".err");
			if(file_dot_err.exists())
				file_dot_err.delete();

			if ( fitDef.getProperty("Delete TDFDFit .bin.err file") == null ) {
				fitDef.setProperty("Delete TDFDFit .bin.err file", "no");
				fitDef.save();
			}
			if ( fitDef.getProperty("Delete TDFDFit .bin.err file").compareTo("yes") == 0) {
				sourceFileDotErr.delete();
			} else {
				sourceFileDotErr.renameTo(new File(moveDataToPathFile.getPath()
						+ System.getProperty("file.separator")
						+ fileNameBase + ".err"));
			}
		}
		
		// This cleanup runs whether or not the destination exists. It removes anything left in the
		// installation path under the short names, including a .bin whose rename returned false.
		sourceFileDotBin = new File(path + System.getProperty("file.separator")
				+ fileNameBase + ".bin");
		if(sourceFileDotBin.exists())
			sourceFileDotBin.delete();
		sourceFileDotFit = new File(path + System.getProperty("file.separator")
				+ fileNameBase + ".fit");
		if(sourceFileDotFit.exists())
			sourceFileDotFit.delete();
		sourceFileDotFit0 = new File(path
				+ System.getProperty("file.separator") + fileNameBase + ".fit0");
		if(sourceFileDotFit0.exists())
			sourceFileDotFit0.delete();
		sourceFileDotFitRes = new File(path
				+ System.getProperty("file.separator") + fileNameBase
				+ ".fitres");
		if(sourceFileDotFitRes.exists())
			sourceFileDotFitRes.delete();
		sourceFileDotOrg = new File(path + System.getProperty("file.separator")
				+ fileNameBase + ".org");
		if(sourceFileDotOrg.exists())
			sourceFileDotOrg.delete();
		sourceFileDotRes = new File(path + System.getProperty("file.separator")
				+ fileNameBase + ".res");
		if(sourceFileDotRes.exists())
			sourceFileDotRes.delete();
		sourceFileDotCorOrg = new File(path + System.getProperty("file.separator")
				+ fileNameBase + ".cor");
		if(sourceFileDotCorOrg.exists())
			sourceFileDotCorOrg.delete();
		sourceFileDotExl = new File(path + System.getProperty("file.separator")
				+ fileNameBase + ".exl");
		if(sourceFileDotExl.exists())
			sourceFileDotExl.delete();
		sourceFileDotNln0 = new File(path + System.getProperty("file.separator")
				+ fileNameBase + ".nln0");
		if(sourceFileDotNln0.exists())
			sourceFileDotNln0.delete();
		sourceFileDotMat = new File(path + System.getProperty("file.separator")
				+ fileNameBase + ".mat");
		if(sourceFileDotMat.exists())
			sourceFileDotMat.delete();
		sourceFileDotErr = new File(path + System.getProperty("file.separator")
				+ fileNameBase + ".err");
		if(sourceFileDotErr.exists())
			sourceFileDotErr.delete();
	}
	
	/**
	 * Reads fitted values from the tdfdfit_starting_values block of fileToParse back into the
	 * fitting parameters of each tree component, one line per component.
	 */
	private void readFitresultsToImproveStartingValues(String fileToParse) {
		
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) m_fitModelTree.getModel().getRoot();
		Object obj = null;
		int cntr = 0;
		// This instance is written to only if the first child matches none of the four types.
		MRFittingParameters fitPar = new MRLineModelParameters();
		
        try {
        	RandomAccessFile reader = new RandomAccessFile(fileToParse, "rw");
        	
        	String str = reader.readLine(); // read first line
        	// The file must contain a line that trims to this header; at end of file readLine
        	// returns null and trim would throw.
        	while( str.trim().compareTo("tdfdfit_starting_values") != 0 )
        		str = reader.readLine();
        	reader.readLine(); // skip the line after the header
        	// One result line is read per component and matched by position to the root children
        	// of the tree, so the tree must have at least this many children, in the same order as
        	// the lines in the file.
        	int totalComponents = m_metaboliteList.size() + m_numericPatternList.size()
        					+ m_parametricPatternList.size() + m_simpleLineList.size();
        	int ii;
        	
        	for (int i = 0; i < totalComponents; i++) {
        		boolean isObjectMRLineModelParameters = false;
        		boolean isObjectNumericPattern = false;
        		// The instanceof checks are not exclusive, so a later match overwrites fitPar.
        		// Only the simple-line flag is used, and it selects the offset shift below.
        		obj = ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject();
        		if ( obj instanceof MRLineModelParameters ) {
        			fitPar = (MRFittingParameters) obj;
        			isObjectMRLineModelParameters = true;
        		}
        		if ( obj instanceof MRParametricPattern ) {
        			fitPar = ((MRParametricPattern) obj).getFittingParameters();
        		}
        		if ( obj instanceof MRNumericPattern) {
        			fitPar = ((MRNumericPattern) obj).getFittingParameters();
        			isObjectNumericPattern = true;
        		}
        		if ( obj instanceof MRMetaboliteModel) {
        			fitPar = ((MRMetaboliteModel) obj).getFittingParameters();
        		}
        		
	        	// one line per component, tokens separated by blanks
	    		str = reader.readLine();
	    		
	    		// Skips leading blanks: the loop stops one past the first non-blank character, so
	    		// ii - 1 is where the token starts. Each of the first five tokens must be followed
	    		// by a blank, or indexOf returns -1 and substring throws; tabs are not treated as
	    		// separators.
	    		ii = 0;
	    		while(str.charAt(ii ++) == ' ');
	    		str = str.substring(ii - 1);
	    		
	    		int length = str.indexOf(" ");
	    		String firstToken = str.substring(0, length);
	    		str = str.substring(length);
	
	    		ii = 0;
	    		while(str.charAt(ii ++) == ' ');
	    		str = str.substring(ii - 1);
	    		length = str.indexOf(" ");
	    		String secondToken = str.substring(0, length); // area
	    		str = str.substring(length);
	    		// new Float throws NumberFormatException on a malformed token; only IOException is
	    		// caught here.
	    		Float area = new Float(secondToken);
	
	    		ii = 0;
	    		while(str.charAt(ii ++) == ' ');
	    		str = str.substring(ii - 1);
	    		length = str.indexOf(" ");
	    		String thirdToken = str.substring(0, length); // offset
	    		str = str.substring(length);
	    		Float offset = new Float(thirdToken);
	
	    		ii = 0;
	    		while(str.charAt(ii ++) == ' ');
	    		str = str.substring(ii - 1);
	    		length = str.indexOf(" ");
	    		String fourthToken = str.substring(0, length); // gauss
	    		str = str.substring(length);
	    		Float gauss = new Float(fourthToken);
	
	    		ii = 0;
	    		while(str.charAt(ii ++) == ' ');
	    		str = str.substring(ii - 1);
	    		length = str.indexOf(" ");
	    		String fifthToken = str.substring(0, length); // phase
	    		str = str.substring(length);
	    		Float phase = new Float(fifthToken);
	
	    		// The sixth and last token takes the rest of the line, so it needs no trailing
	    		// blank.
	    		str = str.trim();
	    		Float lorentz = new Float(str); // lorentz
	    		
	    		// Area from the file is divided by the number of sample points, e.g. 2048 with
	    		// 1024 points gives 2.0. Only simple lines get their offset shifted by half the
	    		// point count, e.g. 600 with 1024 points becomes 88.0; pattern and metabolite
	    		// offsets are stored as read.
	    		fitPar.setArea(area / MRSignalProperties.getInstance().getNumberOfSamplePoints());
	    		if ( isObjectMRLineModelParameters )
	    			fitPar.setOffset(offset - MRSignalProperties.getInstance().getNumberOfSamplePoints()/2.0F);
	    		else
	    			fitPar.setOffset(offset);
	    		fitPar.setGaussianWidth(gauss);
	    		fitPar.setPhase(phase);
	    		fitPar.setLorentzianWidth(lorentz);
        	}
        	reader.close();
        }
        catch (IOException e) {
        	System.out.println("IOException in reading >>filename<<_verbose.par");
        }
	}

	/**
	 * Writes the measured spectrum under the model spectrum name with a .bin suffix.
	 */
	private String writeSpectrumToFitToTdfdfitFormat() {

		return m_measuredSpectralResponse
				.writeAsTdfdfitFileForFitting(getModelSpectrumName() + ".bin");
	}

	// **************** TDFDFIT STARTING VALUE FILE GENERATION ****************
    // TDFDFit INTERFACE WRITING TDFDFIT STARTING VALUE FILE

	public String createTDFDFitStartingValueFiles() {
		TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults
				.getInstance();
		fittingDefaults.load();
		int index;
		
		String path = fittingDefaults.getProperty("TDFDFit installation path")
				+ System.getProperty("file.separator");
		String modelName = fittingDefaults.getProperty("Default used TDFDFit model name");
		// Strips everything from the first dot, e.g. "model.v2.par" becomes "model", before ".par"
		// is appended.
		while (modelName.contains("."))  {
			index = modelName.lastIndexOf(".");
			modelName = modelName.substring(0,index);
		}
		String modelPathAndFile = path + modelName + ".par";
		// Write failures are swallowed; the path is returned even if the file is missing or only
		// partly written.
		try {
			TextFileWriter writer = new TextFileWriter(new FileWriter(
					modelPathAndFile));
			// The sections are written in a fixed order that forms the file layout. The overload
			// below writes the same sequence, and both must stay in step.
			writer.setNumberFormat("0.00000000E00");
			writeStartingValueFileHeader(writer);
			writeParametricPatternFileReferences(writer);
			writeNumericPatternFileReferences(writer);
			writeFittingStrategyInformation(writer);
			writeSimpleLineInformation(writer);
			writeParametricPatternInformation(writer);
			writeNumericPatternInformation(writer);
			writeMetaboliteInformation(writer);
			writePriorKnowledgePartStartingValueFile(writer);
			writeLineShapeCoefficients(writer);
			writeStartingValueFileFooter(writer);
			writer.flush();
			writer.close();
		} catch (IOException x) {
		}

		return modelPathAndFile;
	}

	/**
	 * Writes the same content as the overload above, but the name comes from the model spectrum
	 * and carries the ID as a suffix.
	 */
	public String createTDFDFitStartingValueFiles(int ID) {
		TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults
				.getInstance();
		fittingDefaults.load();
		int index;
		String path = fittingDefaults.getProperty("TDFDFit installation path");
		String modelName = getModelSpectrumName();
		while (modelName.contains("."))
		{
			index = modelName.lastIndexOf(".");
			modelName = modelName.substring(0,index);
		}
		
		String modelPathAndFile;
		// The separator is added only when the configured path lacks it, e.g. path "/data", model
		// "spec.bin" and ID 3 give "/data/spec_3.par".
		if (path.endsWith(System.getProperty("file.separator")))
			modelPathAndFile = path + modelName + "_" + ID + ".par";
		else
			modelPathAndFile = path + System.getProperty("file.separator")
			+ modelName + "_" + ID + ".par";
		
		try {
			TextFileWriter writer = new TextFileWriter(new FileWriter(
					modelPathAndFile));
			writer.setNumberFormat("0.00000000E00");
			writeStartingValueFileHeader(writer);
			writeParametricPatternFileReferences(writer);
			writeNumericPatternFileReferences(writer);
			writeFittingStrategyInformation(writer);
			writeSimpleLineInformation(writer);
			writeParametricPatternInformation(writer);
			writeNumericPatternInformation(writer);
			writeMetaboliteInformation(writer);
			writePriorKnowledgePartStartingValueFile(writer);
			writeLineShapeCoefficients(writer);
			writeStartingValueFileFooter(writer);
			writer.flush();
			writer.close();
		} catch (IOException x) {
		}

		return modelPathAndFile;
	}

}
