package org.alsavo.tdfdfit;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFileChooser;

public class TDFDFitPrototypeModelSpectrumParameters implements ActionListener {


   /**
    * Holds single instance of this class
    */
   private static TDFDFitPrototypeModelSpectrumParameters theInstance = null;

   
   /**
    * Holds ActionListeners of this class.
    */ 
   private final LinkedList< ActionListener> m_actionListeners = new LinkedList<>();
   
   /**
    * The list of starting values.
    */
   private LinkedList<MRLineModelParameters> m_simpleLineList = new LinkedList<>();
   private LinkedList<MRParametricPattern> m_parametricPatternList = new LinkedList<>();
   private LinkedList<MRMetaboliteModel> m_metaboliteList = new LinkedList<>();
   private LinkedList<MRNumericPattern> m_numericPatternList = new LinkedList<>();


   /**
    * A name given to the model for display and save purposes.
    */
   private String m_mrModelSpectrumName = "No model defined";
   
   private TDFDFitModelTreeWithPopupMenu m_fitModelTree;

   private SingleVoxelMeasuredSpectralData m_measuredSpectralResponse;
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
    * spectrum tags. read accepts them in any order. IOExceptions are dropped.
    */
   void write(RandomAccessFile out) {
      try {
         out.writeUTF( "<MRModelSpectrum>");
         
         writeSimpleLines( out);
         writeParametricPatterns( out);
         writeNumericPatterns( out);
         writeMetabolites( out);
         
         out.writeUTF( "</MRModelSpectrum>");
      } catch ( IOException e) {            
      }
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
         // Rename: listeners get event 2 with the new name before prior knowledge is updated from
         // the old node name, then the model is rebuilt.
         if ( e.getID() == 0) {
            TDFDFitModelTreeWithPopupMenu treeView = (TDFDFitModelTreeWithPopupMenu)e.getSource();
            notifyActionListeners( 2, this, treeView.getNewNameAfterRenaming());
            treeView.updatePriorKnowledgeInTreeModel( treeView.getOldNodeNameBeforeRenaming(), treeView.getNewNameAfterRenaming());
            clearModel();
            extractModelTreeInformation( true);
         }
         if ( e.getID() == 10) {
            createTDFDFitStartingValueFiles();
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
      // Prior-knowledge events 3 to 6 are forwarded to listeners as event 1 with the original
      // source.
      if ( e.getID() == 3) {
         doPriorKnowledge( true);
         notifyActionListeners( 1, e.getSource(), null);
      }
      
      if ( e.getID() == 4) {
         doPriorKnowledge( true);
         notifyActionListeners( 1, e.getSource(), null);
      }
      
      if ( e.getID() == 5) {
         doPriorKnowledge( true);
         notifyActionListeners( 1, e.getSource(), null);
      }
      
      if ( e.getID() == 6) {
         doPriorKnowledge( true);
         notifyActionListeners( 1, e.getSource(), null);
      }
      
      if ( e.getID() == 9) {
         notifyActionListeners( 5, e.getSource(), null);         
      }
       
      // For event 7 the source is the new model name as a String.
      if ( e.getID() == 7) {
         m_mrModelSpectrumName = (String)e.getSource();
         notifyActionListeners( 3, e.getSource(), null);
      }
      // The starting-value file and the data file must exist before startFit runs. The wait cursor
      // covers only the blocking fit. The model is rebuilt from the tree afterwards.
      if (( e.getSource() instanceof MRLineModelParametersPanel)
          && ( e.getActionCommand().compareTo( "fit model spectrum") == 0)) {

         // First write the starting values file, then the file to fit
         // from the currently created spectral environment
         String parameterFile = createTDFDFitStartingValueFiles();
         String binaryDataFile = writeSpectrumToFitToTdfdfitFormat();

         ((MRLineModelParametersPanel)(MRLineModelParametersPanel)e.getSource()).setCursor( new Cursor( Cursor.WAIT_CURSOR));

         // Now start fitting...
         startFit( binaryDataFile, parameterFile);

         ((MRLineModelParametersPanel)(MRLineModelParametersPanel)e.getSource()).setCursor( new Cursor( Cursor.DEFAULT_CURSOR));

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
         MRSignalProperties mrCond = MRSignalProperties.getInstance();
         float offsetShift = mrCond.getFrequencyScale() * mrCond.getNumberOfSamplePoints() / 2.0f;
         while (it.hasNext()) {
            MRLineModelParameters linPar =  new MRLineModelParameters();
            MRLineModelParameters obj = (MRLineModelParameters)it.next();
            linPar.setFittingParameters( (MRLineModelParameters)obj);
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

      String cmd = null;
      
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
      
      String parFileName = parameterFile;
      String dataFileName = dataFile;
         
      String TDFDFitCall = tdfdfitExecutablePath +  System.getProperty( "file.separator") +
                           tdfdfitExecutableName;
      
      // Build the command: executable, installation path, data file and parameter file
      cmd = TDFDFitCall + " " + tdfdfitExecutablePath + " " + dataFileName + " " + parFileName;
      cmd = generateProperCommand( cmd);

      try
      {
          // Standard output is read to its end before waitFor, so the process cannot block on a
          // full output pipe. The call blocks the calling thread until TDFDFit exits.
          Process p = Runtime.getRuntime().exec( cmd);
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
      }
      catch ( InterruptedException intX)
      {
          System.out.println( "InterruptedException occurred");
      }
      
      String fileNameCopy = dataFileName;
      // The data file name minus its last extension, e.g. "spec.dat" gives "spec" and the result
      // file "spec_verbose.par". The name must contain a dot.
      String verboseFileName = dataFileName.substring( 0, dataFileName.lastIndexOf( "."));
      String resultFileToParse = tdfdfitExecutablePath +  
                                 System.getProperty( "file.separator") +
                                 verboseFileName + "_verbose.par";
      
      // Get the file name base
      String fileNameBase = dataFileName.substring( 0, fileNameCopy.lastIndexOf( '.'));
      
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
      moveDeleteTDFDFitRelatedFiles( moveDataToPath, fileNameBase, resultFileToParse, parFileName);

      // Present the fit result
      new FitResultViewerFrame( m_MRSignalProperties.getNumberOfSamplePoints(),  
                                moveDataToPath + System.getProperty( "file.separator") +
                                dataFileName, "", true);

      
      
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
   
}
