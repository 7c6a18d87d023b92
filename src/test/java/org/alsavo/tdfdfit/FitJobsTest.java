package org.alsavo.tdfdfit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.swing.JButton;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three fit jobs through the TDFDFit stand-in of stubs/tdfdfit, on a spectrum made from a
 * known model of two simple lines and a parametric pattern: each must give back its areas.
 */
@Timeout( value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FitJobsTest extends ModelTestSupport {

   @TempDir
   Path home;

   File installation;
   File patientDatabase;
   SingleVoxelMeasuredSpectralData measured;

   @BeforeEach
   void setUp() throws Exception {
      join( home);
      installation = home.resolve( ".AlsaVo/TDFDFitExecutableDir").toFile();
      patientDatabase = home.resolve( ".AlsaVo/PatientDatabase").toFile();
      patientDatabase.mkdirs();
      home.resolve( ".AlsaVo/TDFDFitModels/Model").toFile().mkdirs();
      Path standIn = installation.toPath().resolve( "tdfdfit");
      Files.copy( Path.of( "stubs/tdfdfit/tdfdfit"), standIn, StandardCopyOption.REPLACE_EXISTING);
      standIn.toFile().setExecutable( true);

      // The spectrum of the known model, then the same model with other starting areas.
      buildKnownModel( 2.0f, 5.0f, 1.5f);
      measured = new SingleVoxelMeasuredSpectralData();
      MRLineModelSpectralResponse truth = model.getCompleteModelResponse();
      measured.setTimeDomainData( truth.getAbsorptionChannelTD(), truth.getDispersionChannelTD());
      model.setMeasuredSpectrum( measured);
      model.resetModel();
      // Same lines, offsets and pattern as the truth; only the starting areas differ.
      buildKnownModel( 1.0f, 1.0f, 1.0f);
   }

   private void buildKnownModel( float area1, float area2, float patternArea) {
      model.addSimpleLineFromObject( line( "L1", area1, -40.0f));
      model.addSimpleLineFromObject( line( "L2", area2, 30.0f));
      MRParametricPattern pattern = new MRParametricPattern( "PP");
      pattern.addSimpleLine( line( "PP_a", 1.0f, 70.0f));
      pattern.addSimpleLine( line( "PP_b", 0.5f, 80.0f));
      pattern.getFittingParameters().setArea( patternArea);
      model.getParametricPatterns().add( pattern);
      showInTree();
   }

   /**
    * The areas of the tdfdfit_starting_values block, divided by N as the model reads them.
    */
   private static float[] fittedAreas( File verbose) throws Exception {
      List<String> lines = Files.readAllLines( verbose.toPath());
      // The areas start two lines below the block header. Each line is trimmed and split on runs
      // of blanks, and its second column is divided by POINTS, so a second column of 2·POINTS
      // gives 2.0. The three values are compared in file order against 2, 5 and 1.5.
      int block = lines.indexOf( "tdfdfit_starting_values") + 2;
      float[] areas = new float[3];
      for ( int i = 0; i < 3; i++) {
         areas[i] = Float.parseFloat( lines.get( block + i).trim().split( " +")[1]) / POINTS;
      }
      return areas;
   }

   private File inPatientDatabase( String suffix) {
      // Exactly one file may end with the suffix; any other count fails the test, with the suffix
      // as the message.
      File[] files = patientDatabase.listFiles( ( dir, name) -> name.endsWith( suffix));
      assertEquals( 1, files.length, suffix);
      return files[0];
   }

   /**
    * Moves the installation into a folder with a blank in its name, and runs the stand-in through
    * a program that first fills its error stream.
    */
   private void installInAFolderWithABlankBehindANoisyProgram() throws Exception {
      File folder = home.resolve( "TDFDFit folder").toFile();
      folder.mkdirs();
      Files.move( installation.toPath().resolve( "tdfdfit"), folder.toPath().resolve( "tdfdfit"));
      installation = folder;
      Path noisy = installation.toPath().resolve( "noisy");
      // The script writes 100000 blanks to the error stream, then execs the tdfdfit next to it
      // with all its arguments; the quoting keeps the folder name, with its blank, as one word.
      Files.writeString( noisy, "#!/bin/sh\nprintf '%100000s' '' >&2\nexec \"$(dirname \"$0\")/tdfdfit\" \"$@\"\n");
      noisy.toFile().setExecutable( true);
      TDFDFittingDefaults defaults = TDFDFittingDefaults.getInstance();
      defaults.load();
      // The installation path and executable name are saved to the settings file for the fits that
      // follow.
      defaults.setProperty( "TDFDFit installation path", installation.getPath());
      defaults.setProperty( "TDFDFit executable name", "noisy");
      defaults.save();
   }

   @Test
   void interactiveFitGivesTheModelTheFittedAreas() throws Exception {
      installInAFolderWithABlankBehindANoisyProgram();
      MRLineModelParametersPanel panel = new MRLineModelParametersPanel( model);
      model.setMRLineModelParametersPanel( panel);
      JButton fitButton = SwingDialogs.find( panel, JButton.class, "fitButton");
      // doClick runs the button's listeners on the calling thread. The assertions after it expect
      // the fitted areas, an unchanged offset of -40, and the .fit and .res files in the model's
      // MasterTDFDFitData folder.
      fitButton.doClick();

      assertEquals( 2.0f, ((MRLineModelParameters)model.getSimpleMRLines().get( 0)).getArea(), 1e-3f);
      assertEquals( 5.0f, ((MRLineModelParameters)model.getSimpleMRLines().get( 1)).getArea(), 1e-3f);
      assertEquals( 1.5f, ((MRParametricPattern)model.getParametricPatterns().get( 0)).getFittingParameters().getArea(), 1e-3f);
      assertEquals( -40.0f, ((MRLineModelParameters)model.getSimpleMRLines().get( 0)).getOffset(), 1e-3f);
      File master = home.resolve( ".AlsaVo/TDFDFitModels/Model/MasterTDFDFitData").toFile();
      assertTrue( new File( master, "Model.fit").exists());
      assertTrue( new File( master, "Model.res").exists());
      assertFalse( new File( installation, "Model.bin.fit").exists());
   }

   @Test
   void backgroundFitMovesItsFilesAndTellsItsListeners() throws Exception {
      installInAFolderWithABlankBehindANoisyProgram();
      TDFDFitExecutorSwingWorker worker = new TDFDFitExecutorSwingWorker( 1, measured, false, "spec");
      CountDownLatch told = new CountDownLatch( 1);
      worker.addActionListener( e -> told.countDown());
      worker.execute();
      // get blocks until the worker ends and must return 0; the listener call is then awaited for
      // up to 30 seconds.
      assertEquals( 0, worker.get());
      assertTrue( told.await( 30, TimeUnit.SECONDS));
      assertArrayEquals( new float[] { 2.0f, 5.0f, 1.5f}, fittedAreas( inPatientDatabase( "_verbose_spec.par")), 1e-3f);
      inPatientDatabase( "spec.fit");
      inPatientDatabase( "spec.res");
      assertFalse( new File( installation, "spec.bin.fit").exists());
   }

   @Test
   void singleThreadedFitDeletesWhatItsSettingsSay() throws Exception {
      TDFDFittingDefaults defaults = TDFDFittingDefaults.getInstance();
      defaults.load();
      // With this setting, the .res file must turn up neither in the patient database nor as
      // .bin.res in the installation folder, while the .fit file still must.
      defaults.setProperty( "Delete TDFDFit .bin.res file", "yes");
      defaults.save();
      // The 2 passed here appears as the _2 suffix of every asserted file name.
      TDFDFitExecutorVariableModelSingleThreaded executor = new TDFDFitExecutorVariableModelSingleThreaded( 2, measured, false, "spec");
      int[] told = new int[1];
      // Keeps the ID of the last event so it can be compared with IS_PERFORMED.
      executor.addActionListener( e -> told[0] = e.getID());
      executor.startTDFDFitSingleThreaded();
      assertEquals( TDFDFitExecutorVariableModelSingleThreaded.IS_PERFORMED, told[0]);
      assertArrayEquals( new float[] { 2.0f, 5.0f, 1.5f}, fittedAreas( inPatientDatabase( "_verbose_spec_2.par")), 1e-3f);
      inPatientDatabase( "spec_2.fit");
      assertFalse( new File( patientDatabase, "spec_2.res").exists());
      assertFalse( new File( installation, "spec_2.bin.res").exists());
   }

   @Test
   void singleThreadedFitEndsWhenTheProgramFillsItsErrorStream() throws Exception {
      Files.writeString( installation.toPath().resolve( "tdfdfit"), "#!/bin/sh\nyes warning | head -c 70000 >&2\n");
      new TDFDFitExecutorVariableModelSingleThreaded( 2, measured, false, "spec").startTDFDFitSingleThreaded();
   }

   @Test
   void aFitStrategyThatCannotBeReadOrWrittenSaysSoAndKeepsItsSteps() throws Exception {
      MRFitStrategy strategy = MRFitStrategy.getInstance();
      int steps = strategy.getNumberOfFitStrategySteps();
      try ( RandomAccessFile file = new RandomAccessFile( home.resolve( "strategy").toFile(), "rw")) {
         strategy.write( file);
         // Cutting the last 30 bytes makes the read run out of data partway through, which must
         // end in an IOException.
         file.setLength( file.length() - 30);
         file.seek( 0);
         assertThrows( IOException.class, () -> strategy.read( file));
         // A step read from wherever the failed read left the file pointer must fail too.
         assertThrows( IOException.class, () -> new MRFitStrategyStep().read( file));
      }
      // The failed read must not change the number of steps the strategy holds.
      assertEquals( steps, strategy.getNumberOfFitStrategySteps());
      try ( RandomAccessFile readOnly = new RandomAccessFile( home.resolve( "strategy").toFile(), "r")) {
         // A RandomAccessFile opened with mode r refuses writes with an IOException.
         assertThrows( IOException.class, () -> strategy.write( readOnly));
      }
   }
}
