package org.alsavo.tdfdfit;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JFileChooser;
import java.io.FileWriter;
import javax.swing.tree.DefaultMutableTreeNode;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Enumeration;
import javax.swing.tree.TreePath;
import java.awt.Color;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.alsavo.randomforestregression.DataGeneratorMain;
import org.alsavo.xyplot.Curve;
import org.alsavo.xyplot.XYPlotFrame;
import java.util.Vector;
import javax.swing.JOptionPane;


/**
 * Holds the simple lines, parametric patterns, metabolites and numeric patterns of a fit model
 * with their tree view and the measured spectrum. It writes TDFDFit starting-value files and moves
 * or deletes the files a TDFDFit run leaves behind.
 *
 * Holds the prototype model as four component lists (simple lines, parametric patterns, numeric
 * patterns, metabolite models), each with a backup list. The backups let the changes made from the
 * random forest predictions be undone. The order of the four lists also fixes the order of the
 * area entries in every predicted parameter array.
 *
 * Holds the model components and signal properties from which random ground-truth spectra are
 * built and written as CSV training data.
 */
public class TDFDFitPrototypeModelSpectrumParameters implements ActionListener {


   /**
    * Holds single instance of this class
    */
   private static TDFDFitPrototypeModelSpectrumParameters theInstance = null;

   
   /**
    * Holds ActionListeners of this class.
    */ 
   private final LinkedList< ActionListener> m_actionListeners = new LinkedList<>();
   
    // ====================================
    // member data
    // ====================================

    // Members for managing MR model infomation

    // one linked list for each of the following parameters:
    // 1) simple lines: non isotope aware Voigt profiles
    // 2) parametric patterns
    // 3) metabolite models
    // 4) numeric patterns

   /**
    * The list of starting values.
    *
    * The sizes of these four lists together give the number of result lines read back from a fit.
    *
    * Verification, lookup and name listing always visit these lists in the same order: simple
    * lines, parametric patterns, numeric patterns, metabolites. That order differs from the order
    * the fields are declared in.
    */
   /** List for holding all simple line model line parameters.*/
   private LinkedList<MRLineModelParameters> m_simpleLineList = new LinkedList<>(); //MRLineModelParameters  // List of single lines
   /** List for holding all parameteric model pattern parameters.*/
   private LinkedList<MRParametricPattern> m_parametricPatternList = new LinkedList<>(); //MRParametricPattern  // List of parametric patterns
   /** List of all metabolite models.*/
   private LinkedList<MRMetaboliteModel> m_metaboliteList = new LinkedList<>(); //MRMetaboliteModel  // List of metabolite models
   /** List of all numeric patterns.*/
   private LinkedList<MRNumericPattern> m_numericPatternList = new LinkedList<>(); //MRNumericPattern  // List of numeric patterns


   /**
    * A name given to the model for display and save purposes.
    */
   private String m_mrModelSpectrumName = "No model defined";
   
   private TDFDFitModelTreeWithPopupMenu m_fitModelTree;

   private SingleVoxelMeasuredSpectralData m_measuredSpectralResponse;
   // time domain signal data
   /**
    * MR Signal properties used for all curve fitting purposes.
    */
   private MRSignalProperties m_MRSignalProperties;
   
   private boolean m_thisFitDoesWaterRemoval=false;
    
   private MRLineModelParametersPanel m_lineModelParametersPanel;

   /**
    * Constructor.
    */
   private TDFDFitPrototypeModelSpectrumParameters() {
      // Registers for events from the fitting defaults; this runs only once, when the single
      // instance is created.
      TDFDFittingDefaults.getInstance().addActionListener( this);
   }

    /**
    * Implement a singleton.
    *
    * @return the single instance
    */
   public static TDFDFitPrototypeModelSpectrumParameters getInstance() {
      // Created on first use.
      if ( theInstance == null) {
         theInstance = new TDFDFitPrototypeModelSpectrumParameters();
      }
      return theInstance;
   }
   
   /**
    * The lists are replaced, not cleared, so a list obtained earlier from getMetaboliteModels
    * keeps the old contents.
    */
   public void resetModel() {
      m_mrModelSpectrumName = "No model defined";
      
      m_simpleLineList = new LinkedList<MRLineModelParameters>();
      m_parametricPatternList = new LinkedList<MRParametricPattern>();
      m_metaboliteList = new LinkedList<MRMetaboliteModel>();
      m_numericPatternList = new LinkedList<MRNumericPattern>();
   }
   
   public void setMRSignalProperties( MRSignalProperties mrSignalProperties) {
      m_MRSignalProperties = mrSignalProperties;
   }
   
   public MRSignalProperties getMRSignalProperties() {
      return m_MRSignalProperties;
   }

   /**
    * Returns the live list, not a copy.
    */
   public LinkedList getMetaboliteModels() {
      return m_metaboliteList;
   }
   
   @Override
   public String toString() {
      return m_mrModelSpectrumName;
   }

   public void setModelSpectrumName( String specModelName) {
      m_mrModelSpectrumName = specModelName;
      if ( m_fitModelTree != null) {
         m_fitModelTree.setAllPopupItemsEnabled();
      }
   }

   /**
    * Reloads the defaults and overwrites the stored name on every call, so a name set through
    * setModelSpectrumName or event 7 is replaced by the default property. Which property is used
    * depends on setFitDoesWaterRemoval. toString returns whatever name was stored last.
    */
   public String getModelSpectrumName() {
      TDFDFittingDefaults fdef = TDFDFittingDefaults.getInstance();
      fdef.load();
      
      if ( !m_thisFitDoesWaterRemoval) {
         m_mrModelSpectrumName = fdef.getProperty( "Default used TDFDFit model name");
      } else {
         m_mrModelSpectrumName = fdef.getProperty( "Default used TDFDFit water model name");        
      }
      return m_mrModelSpectrumName;
   }
   
   public void setFitDoesWaterRemoval( boolean removeWater) {
      m_thisFitDoesWaterRemoval = removeWater;
   }
   

   /**
    * Clears the model, then reads UTF tags until "</MRModelSpectrum>". Each known tag lets its
    * element read its own body. The opening "<MRModelSpectrum>" tag and unknown tags match no
    * branch and are skipped. On an IOException, including end of file before the end tag, the
    * elements read so far are kept.
    */
   public void read( RandomAccessFile in) {
      String tag;
      resetModel();
      try {
         for ( tag = in.readUTF(); tag.compareTo( "</MRModelSpectrum>") != 0;
                                     tag = in.readUTF()) {
            // Simple lines are stored under the "<MRFittingParameters>" tag.
            if ( tag.compareTo( "<MRFittingParameters>") == 0) {
               MRLineModelParameters linePars = new MRLineModelParameters();
               linePars.read( in);
               m_simpleLineList.add( linePars);
            }
            if ( tag.compareTo( "<MRParametricPattern>") == 0) {
               MRParametricPattern parPat = new MRParametricPattern();
               parPat.read( in);
               m_parametricPatternList.add( parPat);
            }
            if ( tag.compareTo( "<MRNumericPattern>") == 0) {
               MRNumericPattern numPat = new MRNumericPattern();
               numPat.read( in);
               m_numericPatternList.add( numPat);
            }
            if ( tag.compareTo( "<MRMetaboliteModel>") == 0) {
               MRMetaboliteModel metMod = new MRMetaboliteModel();
               metMod.read( in);
               m_metaboliteList.add( metMod);
            } 
         }
      } catch ( IOException e) {
         System.out.println( "Error reading model file.");
      }
   }
   
   /**
    * ActionEvent rejects a null source, so this object is used when obj is null.
    */
   public void notifyActionListeners( int eventType, Object obj, String actionCommand) {
      Iterator it = this.m_actionListeners.iterator();
      while ( it.hasNext()) {
         if ( obj != null) {
            ((ActionListener)it.next()).actionPerformed( 
                           new ActionEvent( obj, eventType, actionCommand));              
         } else  {
            ((ActionListener)it.next()).actionPerformed( 
                           new ActionEvent( this, eventType, actionCommand));              
         } 
      }
   }

   /**
    * Writes simple lines, parametric patterns, numeric patterns and then metabolites between the
    * spectrum tags. read accepts them in any order. An IOException goes to the caller.
    */
   void write(RandomAccessFile out) throws IOException {
         out.writeUTF( "<MRModelSpectrum>");
         
         writeSimpleLines( out);
         writeParametricPatterns( out);
         writeNumericPatterns( out);
         writeMetabolites( out);
         
         out.writeUTF( "</MRModelSpectrum>");
   }
   

   /**
    *
    * @param e = event invoked
    */
   @Override
   public void actionPerformed( ActionEvent e) {
      
      // Tree events are handled only while signal properties are set. IDs 3 to 9 are handled
      // whatever the source is, so a tree event with such an ID also runs those branches.
      Object sender = e.getSource();

      if ( e.getSource() == TDFDFittingDefaults.getInstance()) {
         
      }
      
      if (( sender instanceof TDFDFitModelTreeWithPopupMenu)
          && ( m_MRSignalProperties != null)) {
         m_fitModelTree = (TDFDFitModelTreeWithPopupMenu)e.getSource();
         
         if ( e.getID() == 1) {
            clearModel();
            extractModelTreeInformation( true);
         }
         if ( e.getID() == 14) {
            clearModel();
            extractModelTreeInformation( true);
         }
         if ( e.getID() == 2) {
            clearModel();
            extractModelTreeInformation( true);            
         }
         if ( e.getID() == 8) {
            clearModel();
            extractModelTreeInformation( true);            
         }
         // Rename: listeners get NODE_NAME_CHANGED with the new name before prior knowledge is
         // updated from the old node name, then the model is rebuilt.
         if ( e.getID() == 0) {
            TDFDFitModelTreeWithPopupMenu treeView = (TDFDFitModelTreeWithPopupMenu)e.getSource();
            notifyActionListeners( NODE_NAME_CHANGED, this, treeView.getNewNameAfterRenaming());
            treeView.updatePriorKnowledgeInTreeModel( treeView.getOldNodeNameBeforeRenaming(), treeView.getNewNameAfterRenaming());
            clearModel();
            extractModelTreeInformation( true);
         }
         if ( e.getID() == 10) {
            try {
               createTDFDFitStartingValueFiles();
            } catch ( UncheckedIOException x) {
               JOptionPane.showMessageDialog( null, x.getMessage() + ": " + x.getCause().getMessage());
            }
         }
         if ( e.getID() == 11) {
            exportAsParametricPattern();
         }
         if ( e.getID() == 12) {
            exportSelectionAsNumericPattern();
         }
         if ( e.getID() == 13) {
            exportSelectionAsMetabolitePattern();
         }
      }
      // Prior-knowledge events 3 to 6 are forwarded to listeners as NODE_SELECTED with the original
      // source.
      if ( e.getID() == 3) {
         doPriorKnowledge( true);
         notifyActionListeners( NODE_SELECTED, e.getSource(), null);
      }
      
      if ( e.getID() == 4) {
         doPriorKnowledge( true);
         notifyActionListeners( NODE_SELECTED, e.getSource(), null);
      }
      
      if ( e.getID() == 5) {
         doPriorKnowledge( true);
         notifyActionListeners( NODE_SELECTED, e.getSource(), null);
      }
      
      if ( e.getID() == 6) {
         doPriorKnowledge( true);
         notifyActionListeners( NODE_SELECTED, e.getSource(), null);
      }
      
      if ( e.getID() == 9) {
         notifyActionListeners( ROOT_SELECTED, e.getSource(), null);         
      }
       
      // For event 7 the source is the new model name as a String.
      if ( e.getID() == 7) {
         m_mrModelSpectrumName = (String)e.getSource();
         notifyActionListeners( MODEL_ROOT_NAME_CHANGED, e.getSource(), null);
      }
      // The starting-value file and the data file must exist before startFit runs. The wait cursor
      // covers only the blocking fit. The model is rebuilt from the tree afterwards.
      if (( e.getSource() instanceof MRLineModelParametersPanel)
          && ( e.getActionCommand().compareTo( "fit model spectrum") == 0)) {

         // First write the starting values file, then the file to fit
         // from the currently created spectral environment
         String parameterFile = createTDFDFitStartingValueFiles();
         String binaryDataFile = writeSpectrumToFitToTdfdfitFormat();

         ((MRLineModelParametersPanel)e.getSource()).setCursor( new Cursor( Cursor.WAIT_CURSOR));

         // Now start fitting...
         startFit( binaryDataFile, parameterFile);

         ((MRLineModelParametersPanel)e.getSource()).setCursor( new Cursor( Cursor.DEFAULT_CURSOR));

         clearModel();
         extractModelTreeInformation( true);         
         
         ((MRLineModelParametersPanel)e.getSource()).restoreFileDeletionSettings();
         
      }
      
     
      // The source must be a SingleVoxelSpectralData. Arrays are resized to its time-domain length
      // before its frequency-domain points are copied. The sample count is then set to the
      // frequency-domain length.
      if ( e.getActionCommand().compareTo("measured spectrum changed") == 0) {
         SingleVoxelSpectralData resp = (SingleVoxelSpectralData) e.getSource();
         
         m_measuredSpectralResponse.reallocateArrays( resp.getAbsorptionChannelTD().length);
         
         m_measuredSpectralResponse.autoSetXaxis();                
         resp.autoSetXaxis();
         
         m_measuredSpectralResponse.setSpectralDataPointsFD( 
            resp.getAbsorptionChannelFD(), resp.getDispersionChannelFD());
         m_measuredSpectralResponse.setSiemensSpecificDicomHeaderInfo(resp.getSiemensSpecificDicomHeaderInfo());

         // Adjust MR signal properties
         MRSignalProperties mrCond = MRSignalProperties.getInstance();
         mrCond.setNumberOfSamplePoints( resp.getAbsorptionChannelFD().length);
      }
   }

   private void exportSelectionAsMetabolitePattern() {
      // Exact class match, so subclasses of the model classes are not exported.
      if ( m_fitModelTree.getSelectedObject().getClass().equals( MRMetaboliteModel.class)) {
         MRMetaboliteModel metModel = (MRMetaboliteModel)m_fitModelTree.getSelectedObject();
         metModel.exportMetaboliteModel();
      } 
   }
   
   private void exportSelectionAsNumericPattern() {
      if ( m_fitModelTree.getSelectedObject().getClass().equals( MRParametricPattern.class)) {
         MRParametricPattern parPat = (MRParametricPattern)m_fitModelTree.getSelectedObject();
         parPat.exportParametricPatternAsNumericalPattern();
      }
      if ( m_fitModelTree.getSelectedObject().getClass().equals( MRLineModelParameters.class)) {
         MRLineModelParameters lineModel = (MRLineModelParameters)m_fitModelTree.getSelectedObject();
         lineModel.exportMRFittingParametersAsNumericalPattern();
      }
      if ( m_fitModelTree.getSelectedObject().getClass().equals( MRMetaboliteModel.class)) {
         MRMetaboliteModel metModel = (MRMetaboliteModel)m_fitModelTree.getSelectedObject();
         metModel.exportMetaboliteModelAsNumericalPattern();
      }
   }
           
   /**
    * Export the simple lines of the current model as a parametric pattern file.
    */
   private void exportAsParametricPattern() {
      TDFDFittingDefaults defaults = TDFDFittingDefaults.getInstance();
      defaults.load();
      
      String path = defaults.getProperty( "Fit project path");
      String parametricPatternDir = path + System.getProperty( "file.separator") + "Parametric_Patterns" +
                                    System.getProperty( "file.separator");
      JFileChooser fileChooser = new JFileChooser( parametricPatternDir);
      fileChooser.setName( "Select a parametric pattern file");
      
      int result = fileChooser.showSaveDialog( null);
      // An empty File has an empty name, so cancelling or an error leaves the name empty and
      // nothing is written.
      File fitParametricPatternFileReference = new File( "");
   
      switch ( result) {
         case JFileChooser.APPROVE_OPTION:
            fitParametricPatternFileReference = fileChooser.getSelectedFile();
            break;
         case JFileChooser.CANCEL_OPTION:
         case JFileChooser.ERROR_OPTION:
         default:
            break;          
      }     
      if ( fitParametricPatternFileReference.getName().compareTo( "") != 0) {
         MRParametricPattern parPat = new MRParametricPattern( getModelSpectrumName());
         Iterator it = m_simpleLineList.iterator();
         while (it.hasNext()) {
            MRLineModelParameters linPar =  new MRLineModelParameters();
            MRLineModelParameters obj = (MRLineModelParameters)it.next();
            linPar.setFittingParameters( obj);
            // With filtering on, a line is kept only if its absolute offset is strictly above the
            // cut-off. For example, with a cut-off of 50, an offset of -60 is kept and 50 is
            // dropped.
            if ( defaults.getProperty( "When model exported as filter apply filter").compareTo( "no") == 0) {
               parPat.addSimpleLine( linPar);
            } else {
               // Filter out frequencies below the set cut-off frequency.
               if ( Math.abs( linPar.getOffset()) > 
                   (new Float( defaults.getProperty( "Pattern cut-off frequency"))).floatValue()) {
                  parPat.addSimpleLine( linPar);
               }
            }
            
         }
         parPat.writeModelFile( fitParametricPatternFileReference.getAbsolutePath());  
      }   
   }
   
   /**
    * Doubles every backslash, e.g. "C:\a" becomes "C:\\a".
    */
   private String generateProperCommand( String cmd) {
      String out = "";
      for ( int i = 0; i < cmd.length(); i++) {
         if ( cmd.substring( i, i + 1).compareTo( "\\") == 0) {
            out = out + "\\\\";
         } else {
            out = out + cmd.substring( i, i + 1);         
         }
      }
      return out;
   }
   
   /**
    * Create the appropriate files and start TDFDFit
    */
   private void startFit( String dataFile, String parameterFile) {
      // Gives the tree this model before the fit runs.
      m_fitModelTree.setMRModelSpectrum( this);

      String[] cmd = null;
      
      TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
      fittingDefaults.load();
      
      String tdfdfitExecutablePath = fittingDefaults.getProperty( "TDFDFit installation path");
      String currentModelBasePath  = fittingDefaults.getProperty( "TDFDFit models base path");
      fittingDefaults.getProperty( "Default used TDFDFit model name");

      // Fall back to a default installation path if none is set.
      if ( tdfdfitExecutablePath == null) {
         String userHomeAsString = System.getProperty( "user.home");
         userHomeAsString = userHomeAsString + 
                            System.getProperty( "file.separator") +
                            ".AlsaVo" +
                            System.getProperty( "file.separator") + 
                            "TDFDFitExecutableDir";             
         fittingDefaults.setProperty( "TDFDFit installation path", userHomeAsString);
         fittingDefaults.save();
         tdfdfitExecutablePath = userHomeAsString;
      }
      
      String tdfdfitExecutableName = fittingDefaults.getProperty( "TDFDFit executable name");
      
      // Fall back to a default executable name if none is set.
      if ( tdfdfitExecutableName == null) {
         fittingDefaults.setProperty( "TDFDFit executable name", "tdfdfit2017.exe");         
         fittingDefaults.save();
         tdfdfitExecutableName = "tdfdfit2017.exe";
      }
      
      String TDFDFitCall = tdfdfitExecutablePath +  System.getProperty( "file.separator") +
                           tdfdfitExecutableName;
      
      // Build the command: executable, installation path, data file and parameter file, each one
      // argument, so a path may contain blanks
      cmd = new String[] { TDFDFitCall, tdfdfitExecutablePath, dataFile, parameterFile };
      for ( int i = 0; i < cmd.length; i++) {
         cmd[i] = generateProperCommand( cmd[i]);
      }

      try
      {
          // Standard output, with standard error merged into it, is read to its end before
          // waitFor, so the process cannot block on a full pipe. The call blocks the calling
          // thread until TDFDFit exits.
          Process p = new ProcessBuilder( cmd).redirectErrorStream( true).start();
          InputStream in = p.getInputStream();
          int c;
          while (( c = in.read()) != -1) {
              System.out.print((char)c);
          }
          p.waitFor();
          in.close();
      }
      catch( IOException ioX)
      {
          System.out.println( "IOException occurred");
          // TDFDFit did not run, so there are no results to move or show.
          JOptionPane.showMessageDialog( null, "TDFDFit could not be run: " + ioX.getMessage());
          return;
      }
      catch ( InterruptedException intX)
      {
          System.out.println( "InterruptedException occurred");
      }
      
      // The data file name minus its last extension, e.g. "spec.dat" gives "spec" and the result
      // file "spec_verbose.par". The name must contain a dot.
      String verboseFileName = dataFile.substring( 0, dataFile.lastIndexOf( "."));
      String resultFileToParse = tdfdfitExecutablePath +  
                                 System.getProperty( "file.separator") +
                                 verboseFileName + "_verbose.par";
      
      // Get the file name base
      String fileNameBase = dataFile.substring( 0, dataFile.lastIndexOf( '.'));
      
      // Move the TDFDFit related files into the MasterTDFDFitData directory
      String moveDataToPath = currentModelBasePath + System.getProperty( "file.separator") +
                              fileNameBase + 
                              System.getProperty( "file.separator") +
                              "MasterTDFDFitData";
      File moveDataToPathDirectory = new File( moveDataToPath);      
      // mkdir creates only the last directory, so the model base path and the fileNameBase
      // directory must already exist.
      if ( moveDataToPathDirectory.exists() == false) {
         moveDataToPathDirectory.mkdir();
      }            
      // The viewer below reads the data file from moveDataToPath, so files must be moved before it
      // is opened.
      moveDeleteTDFDFitRelatedFiles( moveDataToPath, fileNameBase, resultFileToParse, parameterFile);

      // Present the fit result
      new FitResultViewerFrame( m_MRSignalProperties.getNumberOfSamplePoints(),  
                                moveDataToPath + System.getProperty( "file.separator") +
                                dataFile, "", true);

      
      
      resultFileToParse = moveDataToPath + System.getProperty( "file.separator") +
                                 verboseFileName + "_verbose_master.par";      
      
      // Starting values are improved only when the master verbose result exists in the moved
      // directory.
      if ( new File( resultFileToParse).exists()) {
         readFitresultsToImproveStartingValues( resultFileToParse);
      } else {
         resultFileToParse = moveDataToPath + System.getProperty( "file.separator") +
                                 verboseFileName + "_verbose.par"; 
      }
      
      
   }  
   


	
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
				+ fileNameBase + ".cororg");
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
		// This instance is written to only if the first child matches none of the four types.
		MRFittingParameters fitPar = new MRLineModelParameters();
		
        try (RandomAccessFile reader = new RandomAccessFile(fileToParse, "rw")) {
        	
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
		// A write failure ends in an UncheckedIOException naming the file; the writer is closed
		// in any case.
		try (TextFileWriter writer = new TextFileWriter(new FileWriter(
					modelPathAndFile))) {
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
			throw new UncheckedIOException("Cannot write the starting value file " + modelPathAndFile, x);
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
		
		try (TextFileWriter writer = new TextFileWriter(new FileWriter(
					modelPathAndFile))) {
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
			throw new UncheckedIOException("Cannot write the starting value file " + modelPathAndFile, x);
		}

		return modelPathAndFile;
	}




    // needed to count the first output column of every line
    /**
     * Keys are component names, values the component numbers written in the reference columns of
     * the prior knowledge file.
     */
    private HashMap<String, Integer> m_componentNameToNumberMap;


     public void createStartingValueFile(String spectrumName) {

        TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
        fittingDefaults.load();

        String path = fittingDefaults.getProperty("Fit project database path");
        String outStr = path + System.getProperty("file.separator") + spectrumName + ".par";
        outStr = outStr.trim();
        
        try (TextFileWriter writer = new TextFileWriter(new FileWriter(outStr))) {

            // set the number format: E notation with 8 digits
            writer.setNumberFormat("0.00000000E00");

            // write the first part of the starting value file
            writeStartingValueFileHeader(writer);

            // we write the file names of the needed patterns into the
            // starting value file
            writeParametricPatternFileReferences(writer);
            writeNumericPatternFileReferences(writer);

            // write the global fitting strategy
            writeFittingStrategyInformation(writer);
            // write to simple line parameters to the file
            writeSimpleLineInformation(writer);

            // write the parametric pattern parameters
            writeParametricPatternInformation(writer);
            // write the numeric pattern parameters
            writeNumericPatternInformation(writer);

            // write the metabolite parameters
            writeMetaboliteInformation(writer);

            // write the prior knowledge part of the starting value file
            writePriorKnowledgePartStartingValueFile(writer);

            // write the lineshape coefficients to the file
            writeLineShapeCoefficients(writer);

            // write the trailer containing
            // Information about the starting file generation
            writeStartingValueFileFooter(writer);

            // flush and close
            writer.flush();
            writer.close();

             // write the parametric pattern starting value files
             writeParametricStartingValueFiles();

        } catch (IOException iox) {
            throw new UncheckedIOException("Cannot write the starting value file " + outStr, iox);
        }
    }

     // writes the starting value file to the given path and file name
    public void createStartingValueFileToPath(String path) {
    
        try (TextFileWriter writer = new TextFileWriter(new FileWriter(path))) {

            // set the number format: E notation with 8 digits
            writer.setNumberFormat("0.00000000E00");

            // write the first part of the starting value file
            writeStartingValueFileHeader(writer);

            // we write the file names of the needed patterns into the
            // starting value file
            writeParametricPatternFileReferences(writer);
            writeNumericPatternFileReferences(writer);

            // write the global fitting strategy
            writeFittingStrategyInformation(writer);
            // write to simple line parameters to the file
            writeSimpleLineInformation(writer);

            // write the parametric pattern parameters
            writeParametricPatternInformation(writer);
            // write the numeric pattern parameters
            writeNumericPatternInformation(writer);

            // write the metabolite parameters
            writeMetaboliteInformation(writer);

            // write the prior knowledge part of the starting value file
            writePriorKnowledgePartStartingValueFile(writer);

            // write the lineshape coefficients to the file
            writeLineShapeCoefficients(writer);

            // write the trailer containing
            // Information about the starting file generation
            writeStartingValueFileFooter(writer);

            // flush and close
            writer.flush();
            writer.close();

             // write the parametric pattern starting value files
             writeParametricStartingValueFiles();

        } catch (IOException iox) {
            throw new UncheckedIOException("Cannot write the starting value file " + path, iox);
        }
    }

    private void writeStartingValueFileHeader(TextFileWriter bw) throws IOException {

          // get the default fitting parameters
         TDFDFittingDefaults fDefs = TDFDFittingDefaults.getInstance();
        fDefs.load();

        if (fDefs.getProperty("FittingTolenancce") == null) {
             fDefs.setProperty("FittingTolenancce", "1.0E-7");
             fDefs.save();
         }
         if ( fDefs.getProperty("TDFDFitFittingMode") == null) {
             fDefs.setProperty("TDFDFitFittingMode","1");
             fDefs.save();
         }
        if ( fDefs.getProperty("Verbosity") == null) {
            fDefs.setProperty("Verbosity","0");
            fDefs.save();
        }
        if ( fDefs.getProperty("ShowComponentInfoDuringFit") == null) {
            fDefs.setProperty("ShowComponentInfoDuringFit","1");
            fDefs.save();
        }
        if ( fDefs.getProperty("CalculateErrorsAfterFit") == null) {
            fDefs.setProperty("CalculateErrorsAfterFit","0");
            fDefs.save();
        }
        if ( fDefs.getProperty("NumberOfLineShapeFourierCoefficientsToFit") == null) {
            fDefs.setProperty("NumberOfLineShapeFourierCoefficientsToFit","10");
            fDefs.save();
        }

        // read out
        double fTol = new Double(""+fDefs.getProperty("FittingTolenancce")).doubleValue();
        int fitMode = new Integer(""+fDefs.getProperty("TDFDFitFittingMode")).intValue();
        int verbose = new Integer(""+fDefs.getProperty("Verbosity")).intValue();
        int showLine = new Integer(""+fDefs.getProperty("ShowComponentInfoDuringFit")).intValue();
        int calcError = 0;
        if (fDefs.getProperty("CalculateErrorsAfterFit").compareTo("yes") == 0) {
            calcError= 1;
        }
        int numberOfLineshapeCoefficients = new Integer(""+fDefs.getProperty("NumberOfLineShapeFourierCoefficientsToFit")).intValue();


        bw.writeStringLn("version_3");
        bw.writeString("n_pnts ");
        int points =  MRSignalProperties.getInstance().getNumberOfSamplePoints();
        bw.writeIntegerLn(points);

        int startPointNumberNoiseInterval = MRSignalProperties.getInstance().getMinimumNoiseIntervalPointNumber();
        bw.writeString("noistr ");
        bw.writeIntegerLn(startPointNumberNoiseInterval);

        int stopPointNumberNoiseInterval = MRSignalProperties.getInstance().getMaximumNoiseIntervalPointNumber();
        bw.writeString("noistp ");
        bw.writeIntegerLn(stopPointNumberNoiseInterval);

        bw.writeString("nLines ");
        bw.writeIntegerLn(m_simpleLineList.size());

        bw.writeString("lsfcfs ");
        bw.writeIntegerLn(numberOfLineshapeCoefficients);

        bw.writeString("phi__1 ");
        bw.writeFloatLn(m_MRSignalProperties.getFirstOrderPhase());
        bw.writeString("Hz_p_p ");
        bw.writeFloatLn(1F);

        bw.writeString("f__tol ");// fitting tolerance
        bw.writeDoubleLn(fTol);

        bw.writeString("fit_mo "); // fit mode
        bw.writeIntegerLn(fitMode);

        bw.writeString("verbos "); // verbosity (0)
        bw.writeIntegerLn(verbose);

        bw.writeString("showli "); // show line (1)
        bw.writeIntegerLn(showLine);

        bw.writeString("clcerr "); // calc_error (0) ( no is 0)
        bw.writeIntegerLn(calcError);

        bw.writeString("sg_idl "); // spectrum id label
        bw.writeStringLn("none");


        bw.writeString("ranges ");
        bw.writeIntegerLn(3);
        bw.writeString("ignore ");
        MRFitStrategy fitStrat = MRFitStrategy.getInstance();
        bw.writeIntegerLn(fitStrat.getFitStrategyStep(0).getIgnoreFirstSamplePointsNumber());

        bw.writeString("pattrn ");
        bw.writeIntegerLn(m_numericPatternList.size() + m_parametricPatternList.size() );
    }

    private void writeFittingStrategyInformation(TextFileWriter bw) throws IOException  {

        bw.writeStringLn("   algor trunc  ampli  frequ  width  phase  voigt  lsfft  wtype  convo  niter  cmplx   n_int   min   max ");
        // write a fitting strategy step
        MRFitStrategy fitStrat = MRFitStrategy.getInstance();

        for(int i = 0; i < fitStrat.getNumberOfFitStrategySteps(); i++) {

            MRFitStrategyStep fitStratStep = fitStrat.getFitStrategyStep(i);

            bw.writeString("@    " );

            // algorithm type
            bw.writeInteger(fitStratStep.getFitAlgorithType()); bw.writeString("   ");

            // truncate after data point
            bw.writeInteger(fitStratStep.getTruncateAfterPointNumber()); bw.writeString("      ");

            // AREA
           if( fitStratStep.getFitArea() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // offset
           if( fitStratStep.getFitOffset() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // GAUSS width
           if( fitStratStep.getFitGauss() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // phase
           if( fitStratStep.getFitPhase() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // LORENTZ width
           if( fitStratStep.getFitLorentz() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // apply line shape fit
           if( fitStratStep.getApplyLineShapeFit() ) bw.writeString("1      ");
           else bw.writeString("0      ");

            // least squares weighting type
            bw.writeInteger(fitStratStep.getLeastSquaresWeightingType()); bw.writeString("      ");

            // apply convolution
           if( fitStratStep.getApplyConvolution() ) { bw.writeString("1"); bw.writeString("    "); }
           else { bw.writeString("0"); bw.writeString("    "); }

            // number of iterations
            bw.writeInteger(fitStratStep.getNumberOfIterations()); bw.writeString("      ");

            // fitting type
            bw.writeInteger(fitStratStep.getFittingType()); bw.writeString("      ");

            // number of ranges to be fitted
            bw.writeInteger(fitStratStep.getNumberOfRanges()); bw.writeString("     ");

            for(int j = 0; j < fitStratStep.getNumberOfRanges(); j++ ) {
                bw.writeInteger(fitStratStep.getFittingRangeMinimum(j)); bw.writeString("   ");
                bw.writeInteger(fitStratStep.getFittingRangeMaximum(j)); bw.writeString("    ");
            }

           bw.writeStringLn("");
        }
    }



    // writes information on the simple lines into the file
    private void writeSimpleLineInformation(TextFileWriter bw) throws IOException  {

        bw.writeStringLn("number       area          frequency      gausswidth        phase        lorentzwidth");
        Iterator it = m_simpleLineList.iterator();
        int cntr = 1;

        MRSignalProperties mrCond = MRSignalProperties.getInstance();
        float offsetShift = mrCond.getNumberOfSamplePoints()/2;
        while(it.hasNext() ) {
            bw.writeInteger(cntr++);
            bw.writeTab(); bw.writeTab();
            MRLineModelParameters linPar = (MRLineModelParameters)it.next();
            bw.writeFloat(linPar.getArea()); bw.writeTab();
            bw.writeFloat(linPar.getOffset()+offsetShift); bw.writeTab();
            bw.writeFloat(linPar.getGaussianWidth()); bw.writeTab();
            bw.writeFloat(linPar.getPhase()); bw.writeTab();
            bw.writeFloatLn(linPar.getLorentzianLineWidth());
        }

    }

    private void writeParametricPatternInformation(TextFileWriter bw) throws IOException  {

        Iterator it = m_parametricPatternList.iterator();
        int cntr = m_simpleLineList.size() + 1;

        while(it.hasNext() ) {

          bw.writeInteger(cntr++); bw.writeTab(); bw.writeTab();

          MRParametricPattern parPat = (MRParametricPattern)it.next();

          MRFittingParameters fitPar = parPat.getFittingParameters();

          bw.writeFloat(fitPar.getArea()); bw.writeTab();
          bw.writeFloat(fitPar.getOffset()); bw.writeTab();
          bw.writeFloat(fitPar.getGaussianWidth()); bw.writeTab();
          bw.writeFloat(fitPar.getPhase()); bw.writeTab();
          bw.writeFloatLn(fitPar.getLorentzianLineWidth());
        }
    }



    private void writeParametricPatternFileReferences(TextFileWriter bw) throws IOException {
        // write the file names of the parametric patterns used
        // in the model to the file
        Iterator it = m_parametricPatternList.iterator();
        while(it.hasNext() ) {
            MRParametricPattern parPat = (MRParametricPattern)it.next();

            TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
            fittingDefaults.load();
            fittingDefaults.getProperty("Default used TDFDFit model name");
            String path = fittingDefaults.getProperty("Default used TDFDFit model path");

            String parPatFileName =  path + System.getProperty("file.separator") + "Parametric_Patterns" + System.getProperty("file.separator") + parPat.getName() + ".pat"; 
            bw.writeStringLn(parPatFileName);

            // write out the parametric pattern into a starting value file 
            parPat.writeParPatternAsTDFDFitDotPatFile(parPatFileName);
        }


    }




    private void writeMetabolitePatternFileReferences(TextFileWriter bw) throws IOException {
        // write the file names of the metabolites used in the model to the file
        Iterator it = m_metaboliteList.iterator();
        while(it.hasNext() ) {
            MRMetaboliteModel metab = (MRMetaboliteModel)it.next();
            TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
            fittingDefaults.load();
            String path = fittingDefaults.getProperty("Last used TDFDFit model path");

            String metabFileName = path + System.getProperty("file.separator") + "Metabolites" + System.getProperty("file.separator") + metab.getName() + ".pat";

            bw.writeStringLn(metabFileName);

            metab.writeMetaboliteAsTDFDFitDotPatFile(metabFileName);

        }
    }



    private void writeNumericPatternFileReferences(TextFileWriter bw) throws IOException {

        // write the file names of the numeric patterns
        // used in the model to the file
        Iterator it = m_numericPatternList.iterator();
        while(it.hasNext() ) {
            MRNumericPattern numPat = (MRNumericPattern)it.next();

            TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
            fittingDefaults.load();
            String path = fittingDefaults.getProperty("Default used TDFDFit model path");

            String numPatFileName = path + System.getProperty("file.separator") + "Numeric_Patterns" + System.getProperty("file.separator") + numPat.getName();
            if(!numPatFileName.contains(".bin")) numPatFileName = numPatFileName + ".bin";
            bw.writeStringLn(numPatFileName);


            // write out the numeric pattern into a starting value file
            numPat.writeNumericPatternAsTDFDFitDotBinFile(numPatFileName, true);
        }
    }

    private void writeParametricStartingValueFiles() {

          try {
              Iterator it = m_parametricPatternList.iterator();
              while(it.hasNext() ) {

                  MRParametricPattern parPat = (MRParametricPattern)it.next();
                  TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
                  fittingDefaults.load();
                  String path = fittingDefaults.getProperty("Fit project path");
                 String parPatFileName =  path + System.getProperty("file.separator") + parPat.getName() + ".pat";

                try (TextFileWriter writer = new TextFileWriter(new FileWriter(parPatFileName))) {

                // set the number format: E notation with 8 digits
                writer.setNumberFormat("0.00000000E00");

                writer.writeStringLn("start_pattern");
                writer.writeString("number_of_lines ");
                LinkedList  lineList = parPat.getSimpleLineList();
                writer.writeIntegerLn(lineList.size());
                writer.writeStringLn("parameters");

                writer.writeStringLn("name   line_type     area         frequency     gauss_width       zero_phase    lorentz_width");
                Iterator iter = lineList.iterator();
                int cntr = 1;

                MRSignalProperties mrCond = MRSignalProperties.getInstance();
                float offsetShift = mrCond.getFrequencyScale()*mrCond.getNumberOfSamplePoints()/2.0F;

                while(iter.hasNext() ) {
                   MRLineModelParameters linPar = (MRLineModelParameters)iter.next();
                   writer.writeString("Line_"+cntr++); writer.writeTab();
                   writer.writeString("voigt"); writer.writeTab();

                   writer.writeFloat(linPar.getArea());writer.writeTab();
                   writer.writeFloat(linPar.getOffset()+offsetShift); writer.writeTab();
                   writer.writeFloat(linPar.getGaussianWidth()); writer.writeTab();
                   writer.writeFloat(linPar.getPhase()); writer.writeTab();
                   writer.writeFloatLn(linPar.getLorentzianLineWidth());
                }
               writer.writeStringLn("end_of_pattern");
               writer.flush();
               writer.close();
                }
            }
           
          }
          catch (IOException iox) {
              throw new UncheckedIOException("Cannot write a parametric pattern file", iox);
          }
    }


    private void writeNumericPatternInformation(TextFileWriter bw) throws IOException  {
        Iterator it = m_numericPatternList.iterator();
        int cntr = m_simpleLineList.size() +  m_parametricPatternList.size()  + 1;

        while(it.hasNext() ) {

            // the number preceeds the parameters
            bw.writeInteger(cntr++); bw.writeTab(); bw.writeTab();

            MRNumericPattern numPat = (MRNumericPattern)it.next();

            MRFittingParameters fitPar = numPat.getFittingParameters();
            bw.writeFloat(fitPar.getArea()); bw.writeTab();
            bw.writeFloat(fitPar.getOffset()); bw.writeTab();
            bw.writeFloat(fitPar.getGaussianWidth()); bw.writeTab();
            bw.writeFloat(fitPar.getPhase()); bw.writeTab();
            bw.writeFloatLn(fitPar.getLorentzianLineWidth());
        }

    }

    private void writeMetaboliteInformation(TextFileWriter bw) throws IOException  {
        Iterator it = m_metaboliteList.iterator();
        int cntr = m_simpleLineList.size() +  m_parametricPatternList.size() + m_numericPatternList.size() + 1;

        MRSignalProperties mrCond = MRSignalProperties.getInstance();
        float offsetShift = mrCond.getFrequencyScale()*mrCond.getNumberOfSamplePoints()/2.0F;

        while(it.hasNext() ) {

            // the number preceeds the parameters
            bw.writeInteger(cntr++); bw.writeTab(); bw.writeTab();

            MRMetaboliteModel metMod = (MRMetaboliteModel)it.next();

            MRFittingParameters fitPar = metMod.getFittingParameters();
            bw.writeFloat(fitPar.getArea()); bw.writeTab();
            bw.writeFloat(fitPar.getOffset()+offsetShift); bw.writeTab();
            bw.writeFloat(fitPar.getGaussianWidth()); bw.writeTab();
            bw.writeFloat(fitPar.getPhase()); bw.writeTab();
            bw.writeFloatLn(fitPar.getLorentzianLineWidth());
        }

    }

    private void writeLineShapeCoefficients(TextFileWriter bw) throws IOException  {

        // write out the fourier cosine and fourier sine coefficients for the lineshape
        TDFDFittingDefaults defs = TDFDFittingDefaults.getInstance();
        defs.load();

        // only write out the lineshape coefficients in case of line shape fitting
        int numberOfFourierCoeffs = new Integer(""+defs.get("NumberOfLineShapeFourierCoefficientsToFit")).intValue();

        bw.writeStringLn("lsf_coefs");
        int mode = new Integer(""+defs.get("TDFDFitFittingMode")).intValue();
        if(mode == 3) {
            for(int i = 0; i < 2*numberOfFourierCoeffs; i++) {
                if(i ==  numberOfFourierCoeffs)
                    bw.writeDoubleLn(1.0);
                else bw.writeDoubleLn(0.0);
            }
        }
        bw.writeStringLn("end_of_lsf");
    }


    private void writeStartingValueFileFooter(TextFileWriter bw) throws IOException {
        // write a comment from actual time, user and host

        bw.writeStringLn("-----------------------------------------------------------------------");
        bw.writeStringLn(" This is a generated starting value file: do not edit !!! ");

        Calendar cal = new GregorianCalendar();
        Date curDate = cal.getTime();

        bw.writeStringLn(" File created at : " + curDate.toString());
        bw.writeStringLn(" User            : " +System.getProperty("user.name"));

        String ipAddrStr = ""; // invalid value
        try {
          InetAddress addr = InetAddress.getLocalHost();
          byte[] ipAddr = addr.getAddress();
          ipAddrStr = addr.toString();

        } catch (UnknownHostException e) { }

        bw.writeStringLn(" Host            : " + ipAddrStr);
        bw.writeStringLn("-----------------------------------------------------------------------");

    }

    private void createSpectralComponentNameToNumberMap() {
        if(m_componentNameToNumberMap != null) {
            m_componentNameToNumberMap.clear();
            m_componentNameToNumberMap = null;
        }
        
         m_componentNameToNumberMap = new HashMap<String, Integer>();

         Iterator it = m_simpleLineList.iterator();
         int cntr = 1;
         while(it.hasNext()) {
           MRLineModelParameters linPar = (MRLineModelParameters)it.next();
           String lineName = linPar.getName();
           m_componentNameToNumberMap.put(lineName, new Integer(cntr++));
         }


         Iterator it2 = m_parametricPatternList.iterator();
         while(it2.hasNext() ) {
           MRParametricPattern parPat = (MRParametricPattern)it2.next();
           m_componentNameToNumberMap.put(parPat.getFittingParameters().getName(), new Integer(cntr++));
         }

         Iterator it3 = m_numericPatternList.iterator();
         while(it3.hasNext() ) {
           MRNumericPattern numPat = (MRNumericPattern)it3.next();
           m_componentNameToNumberMap.put(numPat.getFittingParameters().getName(), new Integer(cntr++));
         }

         Iterator it4 = m_metaboliteList.iterator();
         while(it4.hasNext() ) {
           MRMetaboliteModel metMod = (MRMetaboliteModel)it4.next();
           m_componentNameToNumberMap.put(metMod.getFittingParameters().getName(), new Integer(cntr++));
         }




    }

    // writes the prior knowledge part of the starting value file
    private void writePriorKnowledgePartStartingValueFile(TextFileWriter bw) {

          // the component numbers are counted in this order:
          // 1) simple lines
          // 2) parametric patterns
          // 3) numeric patterns
          // 4) metabolites

          // create the name to number map
          createSpectralComponentNameToNumberMap();

         // write the prior knowledge to bw
         writeMRLineModelParametersPriorKnowledge(bw);
         writeMRParametricPatternPriorKnowledge(bw);
         writeMRNumericPatternPriorKnowledge(bw);
         writeMRMetabolitePriorKnowledge(bw);
   }



    
    // This member is used to store the calculated model response
    private MRLineModelSpectralResponse m_completeModelSpectralResponse;
    
    // Membervariable for handling prior knowledge
    private LinkedList<String> m_priorKnowledgePossibilities;
    
   
    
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
		    Integer refInt = m_componentNameToNumberMap.get(linPar.getAreaReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(linPar.getOffsetReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(linPar.getGaussianWidthReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(linPar.getPhaseReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(linPar.getLorentzianLineWidthReference());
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
	    throw new UncheckedIOException(e);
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getAreaReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getOffsetReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getGaussianWidthReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getPhaseReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getLorentzianLineWidthReference());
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
	    throw new UncheckedIOException(e);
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getAreaReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getOffsetReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getGaussianWidthReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getPhaseReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getLorentzianLineWidthReference());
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
	    throw new UncheckedIOException(e);
	}
    }

    private void writeMRMetabolitePriorKnowledge(TextFileWriter bw) {
	Iterator it = m_metaboliteList.iterator();
	// Metabolites come last, so their numbers start after all lines and both pattern kinds;
	// reordering the lists changes every reference number written after them.
	int cntr = m_simpleLineList.size() + m_parametricPatternList.size() + m_numericPatternList.size() + 1;
	MRSignalProperties mrCond = MRSignalProperties.getInstance();
	// Offsets are written shifted by half the frequency range
	float offsetShift = mrCond.getFrequencyScale()*mrCond.getNumberOfSamplePoints()/2.0F;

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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getAreaReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getOffsetReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getGaussianWidthReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getPhaseReference());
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
		    Integer refInt = m_componentNameToNumberMap.get(fitPar.getLorentzianLineWidthReference());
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
	    throw new UncheckedIOException(e);
	}
    }


    /**
     * Builds the same "Free" plus sibling options as doPriorKnowledge, but uses the parent
     * directly and sends no notification.
     */
    private void upDatePriorKnowledge(String oldNodeName, String newNodeName) {
	TreePath path = m_fitModelTree.getSelectionPath();
	DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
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
	DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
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
	    notifyActionListeners(PRIOR_KNOWLEDGE_UPDATE, this, null);
    }

    public void setMRFittingParametersOfCurrentlySelectedObject(MRFittingParameters fitPar) {
	TreePath path = m_fitModelTree.getSelectionPath();
	DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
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
	// Runs after the rebuild, so listeners get MODEL_CHANGED from the extraction and then
	// PRIOR_KNOWLEDGE_UPDATE with the refreshed possibilities.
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
	    notifyActionListeners(MODEL_CHANGED, this, null);
    }

    


	
	
	
	/** list holding a copy of the simple line parameter list prior to altering its values.*/
	LinkedList<MRLineModelParameters> m_copyOfSimpleLineList = new LinkedList<MRLineModelParameters>();
	
	/** list holding a copy of the parametric pattern list prior to altering its values.*/
	LinkedList<MRParametricPattern>m_copyOfParametricPatternList = new LinkedList<MRParametricPattern>();
	
	/** list holding a copy of the numeric pattern list prior to altering its values.*/
	LinkedList<MRNumericPattern>m_copyOfNumericPatternList = new LinkedList<MRNumericPattern>();
	
	/** list holding a copy of the metablite model list prior to altering its values.*/
	LinkedList<MRMetaboliteModel>m_copyOfMetaboliteList = new LinkedList<MRMetaboliteModel>();
	
	
	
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
	     // ran since the last restore, there is no backup and the model stays as it is.
	     if (m_copyOfSimpleLineList.isEmpty() && m_copyOfParametricPatternList.isEmpty()
	         && m_copyOfNumericPatternList.isEmpty() && m_copyOfMetaboliteList.isEmpty()) {
	    	 return;
	     }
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
	     
	     // Clearing the backups means a second restore without a new update leaves the model as
	     // it is.
	     m_copyOfSimpleLineList.clear();
	     m_copyOfParametricPatternList.clear();
	     m_copyOfNumericPatternList.clear();
	     m_copyOfMetaboliteList.clear();
		
	}
	
	
	
	/** function that updates the prototype model parameters and their reference values with the "random forest" regression predicted parameters.
	 * A back up copy of every component is stored before its values are first altered.
	 * @param predictedParametersRFRegression given parameter set of the random forest predicted parameters.
	 *
	 */
	public void updatePrototypeModeParametersBasedUponRandomForestRegressionPredictedParameters(float[] predictedParametersRFRegression)
	{
		
        
		
		//note predictedParametersRFRegression consists of the shifts of offset, gaussian width, phase and lorentzian width
		//(entries 0 to 3), followed by one area value per component
		int componentCounter=0;
		// A backup is taken only when none is kept, so after several updates a restore returns
		// the model as it was before the first one.
		boolean isBackUpKept = !(m_copyOfSimpleLineList.isEmpty() && m_copyOfParametricPatternList.isEmpty()
		                         && m_copyOfNumericPatternList.isEmpty() && m_copyOfMetaboliteList.isEmpty());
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
		    // before the first update.
		    if (!isBackUpKept) m_copyOfSimpleLineList.add(simpleLineCopy);
			simpleLine.setOffset(simpleLine.getOffset() + predictedParametersRFRegression[0]);
			simpleLine.setGaussianWidth(simpleLine.getGaussianWidth() + predictedParametersRFRegression[1]);
			simpleLine.setPhase(simpleLine.getPhase() + predictedParametersRFRegression[2]);
			simpleLine.setLorentzianWidth(simpleLine.getLorentzianLineWidth() + predictedParametersRFRegression[3]);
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
			if (!isBackUpKept) m_copyOfParametricPatternList.add(parPatCopy);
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
			if (!isBackUpKept) m_copyOfNumericPatternList.add(numPatCopy);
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
			if (!isBackUpKept) m_copyOfMetaboliteList.add(metabModelCopy);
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
     
      // The last column name gets no trailing comma, as the last value of each row.
      for (int z=0;z<=maxTDIndexPoint;z++) {
          groundTruthWriterForRandomForestRegression.writeString("dispTD["+z+"]"+(z<maxTDIndexPoint ? "," : ""));   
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
                
                System.out.println("Writing line : "+simpleLine.getName());
            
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
                
                System.out.println("Writing numeric pattern : "+numPat.getName());
                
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
             float[] smileyTDAbs=null;
             float[] smileyTDDisp=null;
            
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
                    float signalPhaseT0 = (float)Math.atan2(localCompleteModelSpectralResponse.getDispersionChannelTD()[0],
                                                            localCompleteModelSpectralResponse.getAbsorptionChannelTD()[0]);
                    
                    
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
                    // The artefact-only file holds time-domain values, so it takes the smiley's
                    // time-domain form.
                    MRLineModelSpectralResponse smileyResponse = new MRLineModelSpectralResponse(smileyFDAbs.length);
                    smileyResponse.addFrequencyDomainResponse(smileyFDAbs,smileyFDDisp);
                    smileyTDAbs = smileyResponse.getAbsorptionChannelTD();
                    smileyTDDisp = smileyResponse.getDispersionChannelTD();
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
                if (smileyTDAbs!=null) {
                    sumArtefactsOutAbs[zz] += smileyTDAbs[zz];
                    sumArtefactsOutDisp[zz] += smileyTDDisp[zz];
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


	private String 																m_currentMetaboliteName;
	private String 																m_currentNumericPatternName;
	private String 																m_currentSimpleLineName;
	private MRLineModelSpectralResponse                                         m_selectedModelSpectralResponse;
	private SingleVoxelMeasuredSpectralData										m_waterReferenceSpectralResponse;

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
					MRMetaboliteModel last_metabModel = m_metaboliteList.getLast();	// Current metabolite treated
					last_metabModel.addLineToLatestAddedParametricPattern(linPar.getName(),linPar);
				}
			}

			if (parent.getUserObject() instanceof MRMetaboliteModel) { // Case of line belonging to a simple metabolite
				MRMetaboliteModel metMod = (MRMetaboliteModel) parent.getUserObject();
				metMod.addMRLineModelParameters(linPar);

			}
		}

		if (node.getUserObject() instanceof MRParametricPattern) { // Case of parametric pattern
			MRParametricPattern parPat = (MRParametricPattern) node.getUserObject();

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


	/**
	 * Sums the responses of the simple lines, parametric patterns, numeric patterns and
	 * metabolites into the complete model response.
	 */
	private void calculateCompleteModelSpectralResponse() {
		m_completeModelSpectralResponse = new MRLineModelSpectralResponse(m_MRSignalProperties.getNumberOfSamplePoints());
		m_completeModelSpectralResponse.setMRSignalProperties(m_MRSignalProperties);
		m_completeModelSpectralResponse.setCurveColor(Color.red);
		LinkedList<Object> components = new LinkedList<Object>(m_simpleLineList);
		components.addAll(m_parametricPatternList);
		components.addAll(m_numericPatternList);
		components.addAll(m_metaboliteList);
		for (Iterator it = components.iterator(); it.hasNext();) {
			MRLineModelSpectralResponse resp = getComponentSpectralResponse(it.next());
			m_completeModelSpectralResponse.addTimeDomainResponse(resp.getAbsorptionChannelTD(), resp.getDispersionChannelTD());
		}
	}

	/**
	 * The response of the component selected in the tree, or null when the selection is no
	 * component.
	 */
	private void calculateSelectedPartModelSpectralResponse() {
		m_selectedModelSpectralResponse = getComponentSpectralResponse(m_fitModelTree.getSelectedObject());
		if (m_selectedModelSpectralResponse != null) {
			m_selectedModelSpectralResponse.setCurveColor(Color.blue);
		}
	}

	private MRLineModelSpectralResponse getComponentSpectralResponse(Object component) {
		if (component instanceof MRLineModelParameters)
			return new MRLineModelSpectralResponse((MRLineModelParameters) component, m_MRSignalProperties);
		if (component instanceof MRParametricPattern)
			return ((MRParametricPattern) component).getSpectralResponse(m_MRSignalProperties);
		if (component instanceof MRNumericPattern)
			return ((MRNumericPattern) component).getDynamicSpectralResponse(m_MRSignalProperties);
		if (component instanceof MRMetaboliteModel)
			return ((MRMetaboliteModel) component).getSpectralResponse(m_MRSignalProperties);
		return null;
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
			// Computed from the absolute area, as the sign correction below makes it. Example: area
			// 2.0 or -2.0 and factor 5.0 give a maximum of 10.0.
			defAreaMaxVal = Math.abs(linPars.getArea())* defAreaFactor;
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
			linPars.setPhase(linPars.getPhase()+180.0F);
			linPars.setMinimumPhase(linPars.getMinimumPhase()+180.0F);
			linPars.setMaximumPhase(linPars.getMaximumPhase()+180.0F);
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
		createSpectralComponentNameToNumberMap();
		int sizeOfMap = m_componentNameToNumberMap.size();
		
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
		if (verifyOneToOnePriorKnowledge(!nonInteractive)) {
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


	// Returns true when at least one parameter references a component whose own parameter is not free.
	public boolean verifyOneToOnePriorKnowledge(boolean interactive) {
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
	 * component's area reference is "Free" or its own name. Returns false on a violation. When interactive, it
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
		// A reference that matches no component in the four lists is reported. The referenced
		// component passes when its own area reference is "Free" or its own name, both meaning it
		// is fitted itself, as the caller treats them.
		if (referencedObject == null || (referencedObject.getAreaReference().compareTo("Free") != 0
				&& referencedObject.getAreaReference().compareTo(referencedObject.getName()) != 0)) {
			isOK = false;
			if (interactive) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html><b>Area parameter prior knowledge defintion error:</b><br /><br /><font color=\"blue\"><b>Area</b></font> parameter of component - <font color=\"blue\"><b>"
										+ pars.getName()
										+ "</b></font> references component - <font color=\"blue\"><b>"
										+ pars.getAreaReference()
										+ "</b></font> that is not fitted itself."
										+ "<br /><br /> <font color=\"red\"> <b>Manually resolve this problem!</b></font>"
										+ "</html>", "Prior knowledge error.", JOptionPane.ERROR_MESSAGE);
			}
		}
		return isOK;
	}

	/**
	 * Same check as the area version, applied to the offset reference. The lookup order, the
	 * last-match rule and the report of a reference that names no component are identical.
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
		if (referencedObject == null || (referencedObject.getOffsetReference().compareTo("Free") != 0
				&& referencedObject.getOffsetReference().compareTo(referencedObject.getName()) != 0)) {
			isOK = false;
			if (interactive) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html><b>Offset parameter prior knowledge defintion error:</b> <br /> <br /> <font color=\"blue\"><b>Offset</b></font> parameter of component - <font color=\"blue\"><b>"
										+ pars.getName()
										+ "</b></font> references component - <font color=\"blue\"><b>"
										+ pars.getOffsetReference()
										+ "</b></font> that is not fitted itself.<br /><br /> <font color=\"red\"> <b>Manually resolve this problem!</b></font></html>",
								"Prior knowledge error.", JOptionPane.ERROR_MESSAGE);
			}
		}
		return isOK;
	}

	/**
	 * Same check as the area version, applied to the phase reference, with the same lookup order,
	 * last-match rule and report of a reference that names no component.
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
		if (referencedObject == null || (referencedObject.getPhaseReference().compareTo("Free") != 0
				&& referencedObject.getPhaseReference().compareTo(referencedObject.getName()) != 0)) {
			isOK = false;
			if (interactive) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html><b>Phase fit parameter prior knowledge defintion error:</b> <br /> <br /> <font color=\"blue\"><b>Phase</b></font> parameter of line - <font color=\"blue\"><b>"
										+ pars.getName()
										+ "</b></font> references line - <font color=\"blue\"><b>"
										+ pars.getPhaseReference()
										+ "</b></font> that is not fitted itself.<br /><br /> <font color=\"red\"> <b>Manually resolve this problem!</b></font></html>",
								"Prior knowledge error.", JOptionPane.ERROR_MESSAGE);
			}
		}
		return isOK;
	}

	/**
	 * Same check as the area version, applied to the Lorentzian line width reference, with the
	 * same lookup order, last-match rule and report of a reference that names no component.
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
		if (referencedObject == null || (referencedObject.getLorentzianLineWidthReference().compareTo("Free") != 0
				&& referencedObject.getLorentzianLineWidthReference().compareTo(referencedObject.getName()) != 0)) {
			isOK = false;
			if (interactive) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html><b>Lorentzian width parameter prior knowledge defintion error:</b> <br /> <br /> <font color=\"blue\"><b>Lorentzian width</b></font> parameter of line - <font color=\"blue\"><b>"
										+ pars.getName()
										+ "</b></font> references line - <font color=\"blue\"><b>"
										+ pars.getLorentzianLineWidthReference()
										+ "</b></font> that is not fitted itself.<br /><br /> <font color=\"red\"> <b>Manually resolve this problem!</b></font></html>",
								"Prior knowledge error.", JOptionPane.ERROR_MESSAGE);
			}
		}
		return isOK;
	}

	/**
	 * Same check as the area version, applied to the Gaussian width reference, with the same
	 * lookup order, last-match rule and report of a reference that names no component.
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
		if (referencedObject == null || (referencedObject.getGaussianWidthReference().compareTo("Free") != 0
				&& referencedObject.getGaussianWidthReference().compareTo(referencedObject.getName()) != 0)) {
			isOK = false;
			if (interactive) {
				JOptionPane
						.showMessageDialog(
								null,
								"<html><b>Gaussian width parameterprior knowledge defintion error: </b><br /> <br /> <font color=\"blue\"><b>Gaussian width</b></font> parameter of line - <font color=\"blue\"><b>"
										+ pars.getName()
										+ "</b></font> references line - <font color=\"blue\"><b>"
										+ pars.getGaussianWidthReference()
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
	public static final int MODEL_CHANGED = 0;
	public static final int NODE_SELECTED = 1;
	public static final int NODE_NAME_CHANGED = 2;
	public static final int MODEL_ROOT_NAME_CHANGED = 3;
	public static final int PRIOR_KNOWLEDGE_UPDATE = 4;
	public static final int ROOT_SELECTED = 5;
	private String m_currentParametricPatternName;
}
