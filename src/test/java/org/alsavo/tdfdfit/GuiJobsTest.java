/*
 * Drives the program's Swing windows from start to finish. Each test writes a measured spectrum
 * into a temporary home folder and opens the program on it through DataGeneratorMain.start. It
 * then acts through the model tree's right-click popup, the parameters panel and the generator
 * frame, and answers every dialog with the SwingDialogs helpers. The helpers below find named
 * components in the main frame, open the popup on the selected node, find the showing generator
 * frame and select tree nodes by their shown text. They all work on the model and tree static
 * fields inherited from ModelTestSupport, so setup must assign both before any helper runs. After
 * each test no dialog may remain and no exception may have reached the event dispatch thread.
 */
package org.alsavo.tdfdfit;

import static org.alsavo.tdfdfit.SwingDialogs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import org.alsavo.randomforestregression.DataGeneratorMain;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the program's windows, started as the program starts (DataGeneratorMain.start with a
 * measured spectrum) and driven through the tree's popup menu, the parameters panel and the
 * generator frame, with their dialogs answered.
 */
@Timeout( 60)
class GuiJobsTest extends ModelTestSupport {

   /**
    * JUnit makes a fresh folder for each test, so settings and output files written under
    * user.home never carry over between tests.
    */
   @TempDir
   Path home;

   /**
    * Absorption and dispersion channels of the spectrum written to measured.bin, kept so the tests
    * can compare them with what the start reads back.
    */
   private float[][] measured;
   /**
    * Main window returned by DataGeneratorMain.start; named searches only inside it.
    */
   private JFrame frame;

   @BeforeEach
   void startProgram() throws Exception {
      // Pointing user.home at the temporary folder before the start keeps the program's settings
      // folder there too.
      System.setProperty( "user.home", home.toString());
      // The line is built with POINTS samples, so the file holds 256 points per channel.
      MRSignalProperties.getInstance().setNumberOfSamplePoints( POINTS);
      MRLineModelSpectralResponse signal = new MRLineModelSpectralResponse( line( "M", 1.0f, 20.0f), MRSignalProperties.getInstance());
      measured = new float[][] { signal.getAbsorptionChannelTD(), signal.getDispersionChannelTD() };
      String bin = home.resolve( "measured.bin").toString();
      SingleVoxelSpectralData.writeTdfdfitBinaryFile( bin, measured[0], measured[1]);
      // The start must take the number of points from the file.
      MRSignalProperties.getInstance().setNumberOfSamplePoints( 1024);
      // The model is a singleton that outlives each test, so resetModel clears components left
      // behind by an earlier one.
      model = TDFDFitPrototypeModelSpectrumParameters.getInstance();
      model.resetModel();
      // The frame is assigned inside the task given to later, and the next line reads it through
      // named, so that task must have run by then.
      later( () -> frame = DataGeneratorMain.start( new String[] { bin }));
      // Points the inherited tree field at the program's own tree, so node, select and item act on
      // what the user sees rather than on a tree built by join.
      tree = named( TDFDFitModelTreeWithPopupMenu.class, "modelTree");
   }

   @AfterEach
   void closeWindows() throws Exception {
      // Any dialog still open is returned by disposeAll, and a non-empty list fails the test with
      // the dialogs listed.
      assertEquals( List.of(), disposeAll(), "dialogs left unanswered");
      // Exceptions thrown in Swing callbacks do not reach the test thread, so they are collected
      // and checked here.
      assertEquals( List.of(), takeEdtFailures(), "exceptions on the event dispatch thread");
   }

   /**
    * Fails with the component's name as message when the frame holds no component of that type and
    * name.
    */
   private <T extends Component> T named( Class<T> type, String name) {
      T found = find( frame, type, name);
      assertNotNull( found, name);
      return found;
   }

   /**
    * Opens the tree's popup menu by a right click on the selected node (the root when none is
    * selected) and returns its item of the name.
    */
   private JMenuItem item( String name) throws Exception {
      // The item is found on the event dispatch thread and handed back to the test thread through
      // this reference.
      AtomicReference<JMenuItem> item = new AtomicReference<>();
      onEdt( () -> {
         // With no selection, row 0 is used, which is the root node.
         TreePath path = tree.getSelectionPath() != null ? tree.getSelectionPath() : tree.getPathForRow( 0);
         Rectangle bounds = tree.getPathBounds( path);
         // A button-3 press one pixel inside the node's bounds, with the popup-trigger flag set to
         // true, so a listener that reacts to a popup trigger on press opens the menu.
         tree.dispatchEvent( new MouseEvent( tree, MouseEvent.MOUSE_PRESSED, 0, 0, bounds.x + 1, bounds.y + 1, 1, true, MouseEvent.BUTTON3));
         // Every window is searched because the popup may show in a window of its own; if several
         // showing items match, the last one found is kept.
         for ( Window w : Window.getWindows()) {
            JMenuItem found = w.isShowing() ? find( w, JMenuItem.class, name) : null;
            // Only a showing item counts, so items of popups opened earlier and now hidden are
            // skipped.
            if ( found != null && found.isShowing()) {
               item.set( found);
            }
         }
      });
      assertNotNull( item.get(), name);
      return item.get();
   }

   /**
    * Returns the first showing window of the generator frame class, searched among all windows
    * rather than inside the main frame.
    */
   private static TDFDFitRandomModelSignalGeneratorFrame generator() {
      for ( Window w : Window.getWindows()) {
         if ( w instanceof TDFDFitRandomModelSignalGeneratorFrame && w.isShowing()) {
            return (TDFDFitRandomModelSignalGeneratorFrame)w;
         }
      }
      // fail throws, so this return only satisfies the compiler.
      return fail( "The generator frame does not show.");
   }

   /**
    * Walks the tree in preorder from the root and compares each user object's text with the name;
    * the first match wins, so with duplicate names the node nearer the top is returned.
    */
   private DefaultMutableTreeNode node( String name) {
      for ( Object n : Collections.list( ((DefaultMutableTreeNode)tree.getModel().getRoot()).preorderEnumeration())) {
         if ( ((DefaultMutableTreeNode)n).getUserObject().toString().equals( name)) {
            return (DefaultMutableTreeNode)n;
         }
      }
      return fail( "No node " + name);
   }

   private void select( String name) throws Exception {
      // Selection is set on the event dispatch thread, and item then opens the popup on this node.
      onEdt( () -> tree.setSelectionPath( new TreePath( node( name).getPath())));
   }

   /**
    * Opens the popup item and answers the file chooser it shows with the given file.
    */
   private void addFromFile( String itemName, File file) throws Exception {
      click( item( itemName));
      chooseFile( file);
   }

   /**
    * Index counts simple lines in the order the model holds them.
    */
   private static MRLineModelParameters simpleLine( int index) {
      return (MRLineModelParameters)model.getSimpleMRLines().get( index);
   }

   @Test
   void startShowsBothWindowsWithTheMeasuredSpectrumAndSurvivesAMissingFile() throws Exception {
      assertTrue( frame.isShowing());
      assertTrue( generator().isShowing());
      named( MRLineModelParametersPanel.class, "parametersPanel");
      // The start takes the point count from the file, 256, even though 1024 was set before it.
      assertEquals( POINTS, MRSignalProperties.getInstance().getNumberOfSamplePoints());
      assertArrayEquals( measured[0], model.getMeasuredSpectrum().getAbsorptionChannelTD(), 1e-4f);
      assertArrayEquals( measured[1], model.getMeasuredSpectrum().getDispersionChannelTD(), 1e-4f);

      // Closes the windows of the first start; nothing may be left open before the second start.
      assertEquals( List.of(), disposeAll());
      String missing = home.resolve( "missing.bin").toString();
      AtomicReference<JFrame> started = new AtomicReference<>();
      later( () -> started.set( DataGeneratorMain.start( new String[] { missing })));
      // A missing file gives an error dialog whose message begins with the path; after it is
      // answered, the start still returns a frame that is showing.
      assertTrue( answer( null).startsWith( "Cannot read the measured spectrum " + missing));
      assertTrue( started.get().isShowing());
      assertTrue( generator().isShowing());
   }

   @Test
   void treeEditsReachTheModel() throws Exception {
      MRParametricPattern pattern = new MRParametricPattern( "PP");
      pattern.addSimpleLine( line( "PP_a", 1.0f, -30.0f));
      // The pattern's area follows Line_1, the name the first simple line added by the popup gets.
      pattern.getFittingParameters().setAreaReference( "Line_1");
      File ppf = home.resolve( "PP.ppf").toFile();
      pattern.writeModelFile( ppf.getPath());
      File bin = home.resolve( "NP.bin").toFile();
      SingleVoxelSpectralData.writeTdfdfitBinaryFile( bin.getPath(), measured[0], measured[1]);
      MRMetaboliteModel metabolite = new MRMetaboliteModel();
      metabolite.setName( "MET");
      metabolite.addMRLineModelParameters( line( "MET_a", 3.0f, 60.0f));
      File mpf = home.resolve( "MET.mpf").toFile();
      metabolite.writeModelFile( mpf.getPath());

      click( item( "addSimpleLineItem"));
      addFromFile( "addParametricPatternItem", ppf);
      addFromFile( "addNumericPatternFromBinaryItem", bin);
      addFromFile( "addMetaboliteItem", mpf);
      // Each add item puts exactly one component into the model, and the names come out in the
      // order they were added.
      assertEquals( List.of( "Line_1", "PP", "NP", "MET"), model.getSpectralComponentsNames());

      select( "Line_1");
      click( item( "renameItem"));
      // Answers the rename input dialog with the new name.
      answer( "Water");
      assertEquals( List.of( "Water", "PP", "NP", "MET"), model.getSpectralComponentsNames());
      // Renaming also rewrites the pattern's area reference from Line_1 to Water.
      assertEquals( "Water", ((MRParametricPattern)model.getParametricPatterns().get( 0)).getFittingParameters().getAreaReference());

      click( item( "renameItem"));
      // A blank name is rejected with a second dialog, and the names stay as they were.
      answer( " ");
      assertEquals( "An empty name is not allowed.", answer( null));
      assertEquals( List.of( "Water", "PP", "NP", "MET"), model.getSpectralComponentsNames());

      select( "Water");
      click( item( "deleteItem"));
      assertEquals( List.of( "PP", "NP", "MET"), model.getSpectralComponentsNames());
      // Deleting the line that the pattern's area refers to sets that reference back to Free.
      assertEquals( "Free", ((MRParametricPattern)model.getParametricPatterns().get( 0)).getFittingParameters().getAreaReference());
   }

   @Test
   void selectedLineIsShownEditedAndAppliedButNotWithABadNumber() throws Exception {
      click( item( "addSimpleLineItem"));
      click( item( "addSimpleLineItem"));
      select( "Line_1");
      assertEquals( "Line_1", named( JLabel.class, "componentName").getText());
      // A newly added line shows area 1.0 and Lorentzian width 5.0 in the panel.
      assertEquals( "1.0", named( JTextField.class, "areaValue").getText());
      assertEquals( "5.0", named( JTextField.class, "lorentzianWidthValue").getText());

      // Text and combo edits are made on the event dispatch thread; nothing reaches the model
      // until apply is pressed.
      onEdt( () -> {
         named( JTextField.class, "areaValue").setText( "2.5");
         named( JComboBox.class, "offsetReference").setSelectedItem( "Line_2");
      });
      click( named( JButton.class, "applyButton"));
      assertEquals( 2.5f, simpleLine( 0).getArea());
      assertEquals( "Line_2", simpleLine( 0).getOffsetReference());

      // 3.x does not parse as a number, so apply reports that nothing is applied and the area
      // stays at 2.5.
      onEdt( () -> named( JTextField.class, "areaValue").setText( "3.x"));
      click( named( JButton.class, "applyButton"));
      assertTrue( answer( null).contains( "nothing is applied"));
      assertEquals( 2.5f, simpleLine( 0).getArea());
   }

   @Test
   void modelIsSavedAndLoadedThroughThePopup() throws Exception {
      onEdt( ModelTestSupport::buildFullModel);
      File file = home.resolve( "model.mdl").toFile();
      click( item( "saveModelItem"));
      chooseFile( file);
      // Deleting L1 after saving shows that the load below puts back what the file holds.
      select( "L1");
      click( item( "deleteItem"));
      assertEquals( List.of( "PP", "NP", "MET"), model.getSpectralComponentsNames());

      click( item( "loadModelItem"));
      chooseFile( file);
      assertEquals( List.of( "L1", "PP", "NP", "MET"), model.getSpectralComponentsNames());
      List<String> shown = new ArrayList<>();
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
      for ( int i = 0; i < root.getChildCount(); i++) {
         shown.add( root.getChildAt( i).toString());
      }
      assertEquals( List.of( "L1", "PP", "NP", "MET"), shown);
      // The root is named model after model.mdl.
      assertEquals( "model", root.toString(), "the model is named after its file");
      assertEquals( 2, node( "PP").getChildCount());
      MRParametricPattern pattern = (MRParametricPattern)model.getParametricPatterns().get( 0);
      assertEquals( 2, pattern.getSimpleLineList().size());
      // The pattern's area reference to L1 comes back with the loaded model.
      assertEquals( "L1", pattern.getFittingParameters().getAreaReference());
      // L1's offset of 10 from buildFullModel survives the save and load.
      assertEquals( 10.0f, simpleLine( 0).getOffset());
      assertEquals( 1, ((MRMetaboliteModel)model.getMetaboliteModelsList().get( 0)).getSimpleLineList().size());
   }

   @Test
   void selectionIsExportedAsMetaboliteAndAsNumericPattern() throws Exception {
      onEdt( ModelTestSupport::buildFullModel);
      File mpf = home.resolve( "exported.mpf").toFile();
      select( "MET");
      click( item( "exportAsMetabolitePatternItem"));
      chooseFile( mpf);
      MRMetaboliteModel metabolite = MRMetaboliteModel.readModelFile( mpf.getPath());
      assertEquals( "MET", metabolite.getName());
      assertEquals( "MET_a", metabolite.getSimpleLineList().get( 0).getName());

      File npf = home.resolve( "exported.npf").toFile();
      select( "L1");
      click( item( "exportAsNumericPatternItem"));
      chooseFile( npf);
      MRNumericPattern pattern = MRNumericPattern.readModelFile( npf.getPath());
      assertEquals( "L1", pattern.getName());
      // The exported numeric pattern holds L1's time-domain response computed with the current
      // signal properties.
      assertArrayEquals( new MRLineModelSpectralResponse( simpleLine( 0), MRSignalProperties.getInstance()).getAbsorptionChannelTD(),
                         pattern.getDynamicSpectralResponse( MRSignalProperties.getInstance()).getAbsorptionChannelTD(), 1e-6f);
   }

   @Test
   void consistencyCheckReportsChainedReferencesAndRangesAreSetAutomatically() throws Exception {
      onEdt( () -> {
         MRLineModelParameters a = line( "A", 1.0f, 0.0f);
         MRLineModelParameters b = line( "B", 1.0f, 10.0f);
         a.setAreaReference( "B");
         b.setAreaReference( "C");
         model.addSimpleLineFromObject( a);
         model.addSimpleLineFromObject( b);
         model.addSimpleLineFromObject( line( "C", 1.0f, 20.0f));
         // Shows the lists in the tree so the model reads them back, as loading does.
         showInTree();
      });
      click( item( "checkModelConsistencyItem"));
      String error = answer( null);
      // The first dialog is the HTML report that names A and B in bold under area prior knowledge;
      // the second sums up the chain.
      assertTrue( error.contains( "Area parameter prior knowledge") && error.contains( "<b>A</b>") && error.contains( "<b>B</b>"), error);
      assertEquals( "The TDFDFit model contained A -> B and B -> C prior knowledge!", answer( null));

      select( "C");
      click( item( "setParameterRangesItem"));
      DefaultFittingParameterRangeValues defaults = DefaultFittingParameterRangeValues.getInstance();
      // The offset minimum is the current offset of 20 less the size of the default minimum,
      // whatever sign that default has.
      float minimum = 20.0f - Math.abs( defaults.getOffsetMinValDecimalValue());
      assertEquals( minimum, simpleLine( 2).getMinimumOffset());
      assertEquals( 20.0f + defaults.getOffsetMaxValDecimalValue(), simpleLine( 2).getMaximumOffset());
      // The parameters panel shows C, the selected line, so it has to show the new minimum as
      // Float.toString prints it.
      assertEquals( Float.toString( minimum), named( JTextField.class, "offsetMinimum").getText(), "the panel shows the new range");
   }

   @Test
   void generatorWritesTrainingDataWithResidualWater() throws Exception {
      onEdt( () -> {
         model.addSimpleLineFromObject( line( "L1", 2.0f, 10.0f));
         model.getNumericPatterns().add( new MRNumericPattern( "NAA",
            new MRLineModelSpectralResponse( line( "naa", 1.0f, -20.0f), MRSignalProperties.getInstance())));
         showInTree();
      });
      TDFDFitRandomModelSignalGeneratorFrame generator = generator();
      onEdt( () -> {
         find( generator, JTextField.class, "numberOfResponsesToCalculate").setText( "3");
         find( generator, JCheckBox.class, "includeResidualWaterBaseline").setSelected( true);
      });
      click( find( generator, JButton.class, "generateButton"));
      // The chosen name train is the stem for three files: train.csv and the two time-domain
      // response files.
      chooseFile( home.resolve( "train").toFile());

      List<String> rows = Files.readAllLines( home.resolve( "train.csv"));
      // One header row plus one row per response gives 4 rows.
      assertEquals( 4, rows.size());
      assertTrue( rows.get( 0).startsWith( "overall_offset,") && rows.get( 0).contains( "num_pat_NAA_area,Water_area_0,"), rows.get( 0));
      // Every data row must have as many columns as the header.
      int columns = rows.get( 0).split( ",").length;
      for ( String row : rows.subList( 1, 4)) {
         assertEquals( columns, row.split( ",").length);
      }
      // The response files hold one row per response and no header.
      assertEquals( 3, Files.readAllLines( home.resolve( "train_all_sum_TD_responses.csv")).size());
      assertEquals( 3, Files.readAllLines( home.resolve( "train_all_artefacts_only_TD_responses.csv")).size());

      // With no variation and no noise, a sum less its artefact is the model itself.
      onEdt( () -> {
         // An amplitude factor of 1, together with zero shifts, variations and noise, keeps every
         // response equal to the model.
         for ( String field : List.of( "minimalAmplitudeFactor", "maximalAmplitudeFactor")) {
            find( generator, JTextField.class, field).setText( "1");
         }
         for ( String field : List.of( "offsetLeftShift", "offsetRightShift", "minimalPhaseVariation", "maximalPhaseVariation", "minimalLorentzianVariation",
                                       "maximalLorentzianVariation", "minimalGaussianVariation", "maximalGaussianVariation", "tdNoiseLevel")) {
            find( generator, JTextField.class, field).setText( "0");
         }
         // Water off and the smiley artefact on, so the artefact file holds only the smiley.
         find( generator, JCheckBox.class, "includeResidualWaterBaseline").setSelected( false);
         find( generator, JCheckBox.class, "includeSmileyArtifactIntoBaseline").setSelected( true);
      });
      click( find( generator, JButton.class, "generateButton"));
      chooseFile( home.resolve( "smiley").toFile());
      String[] sum = Files.readAllLines( home.resolve( "smiley_all_sum_TD_responses.csv")).get( 0).split( ",");
      String[] artefact = Files.readAllLines( home.resolve( "smiley_all_artefacts_only_TD_responses.csv")).get( 0).split( ",");
      float[] expected = model.getCompleteModelResponse().getAbsorptionChannelTD();
      // Only the first POINTS values of the first row are compared, against the model's absorption
      // channel.
      for ( int i = 0; i < POINTS; i++) {
         assertEquals( expected[i], Float.parseFloat( sum[i]) - Float.parseFloat( artefact[i]), 1e-3f, "the smiley's time-domain form");
      }
   }

   @Test
   void startingValueFileAndFitTellWhatFails() throws Exception {
      click( item( "addSimpleLineItem"));
      click( item( "createStartingValueFileItem"));
      // Before the installation folder exists, writing the starting-value file fails with a
      // message.
      assertTrue( answer( null).startsWith( "Cannot write the starting value file"), "no installation folder");

      // With the folder created under the temporary home, the fit gets as far as running TDFDFit
      // and reports that it could not.
      home.resolve( ".AlsaVo/TDFDFitExecutableDir").toFile().mkdirs();
      click( named( JButton.class, "fitButton"));
      assertTrue( answer( null).startsWith( "TDFDFit could not be run"), "no TDFDFit");
   }
}
