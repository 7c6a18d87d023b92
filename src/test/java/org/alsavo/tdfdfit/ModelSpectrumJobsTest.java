/*
 * Exercises the model singleton without windows. Before each test, ModelTestSupport.join points
 * user.home at a temporary folder, sets 256 points, attaches a new tree and resets the model.
 * Tests build components with buildFullModel or line and call showInTree so the model reads its
 * lists back. They then check the TDFDFit starting-value file, write failures, each branch of the
 * consistency check, the automatic ranges, a write and read of the fit strategy through
 * RandomAccessFile, and the random-forest update with its restore. MRFitStrategy is a singleton
 * shared by all tests, so the strategy test puts back the step and truncation it changed.
 */
package org.alsavo.tdfdfit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The model jobs through the model class as the program joins it: starting-value file,
 * consistency check, automatic ranges, fit strategy and random-forest update.
 */
@Timeout( 60)
class ModelSpectrumJobsTest extends ModelTestSupport {

   @TempDir
   Path home;

   @BeforeEach
   void setUp() {
      // Resets the singletons and the settings folder for each test, since the model keeps its
      // state between tests.
      join( home);
   }

   @Test
   void startingValueFileHoldsHeaderStrategyComponentsAndPriorKnowledge() throws Exception {
      buildFullModel();
      // Writes the starting-value files and returns the path of the main .par file.
      String parFile = model.createTDFDFitStartingValueFiles();
      List<String> lines = Files.readAllLines( Path.of( parFile));
      assertTrue( parFile.endsWith( "Model.par"));
      assertEquals( "version_3", lines.get( 0));
      assertTrue( lines.contains( "n_pnts 256"));
      // nLines counts only the simple line L1, and pattrn counts PP and NP.
      assertTrue( lines.contains( "nLines 1"));
      assertTrue( lines.contains( "pattrn 2"));
      // The pattern file paths follow the pattrn line, the parametric one first and then the
      // numeric one.
      String patFile = lines.get( lines.indexOf( "pattrn 2") + 1);
      assertTrue( patFile.endsWith( "Parametric_Patterns" + File.separator + "PP.pat") && new File( patFile).exists());
      String binFile = lines.get( lines.indexOf( "pattrn 2") + 2);
      assertTrue( binFile.endsWith( "NP.bin") && new File( binFile).exists());
      // NP was built with 128 points, but its file holds all 256.
      assertEquals( POINTS, SingleVoxelSpectralData.readTdfdfitBinaryFile( new File( binFile))[0].length, "padded as the model uses it");
      // The file holds one @ line per strategy step.
      assertEquals( MRFitStrategy.getInstance().getNumberOfFitStrategySteps(),
                    lines.stream().filter( l -> l.startsWith( "@")).count());
      int table = lines.indexOf( "number       area          frequency      gausswidth        phase        lorentzwidth");
      // The simple line's offset is written shifted by N/2, the metabolite's as well.
      assertEquals( "1\t\t2.00000000E00\t1.38000000E02\t0.00000000E00\t0.00000000E00\t5.00000000E00", lines.get( table + 1));
      // Component 4, MET, appears with area 1 and frequency 128.
      assertTrue( lines.get( table + 4).startsWith( "4\t\t1.00000000E00\t1.28000000E02"));
      // The pattern's area follows component 1, the simple line L1.
      int pattern = lines.indexOf( "#2");
      // Each pattern block starts with its number line and then lsffit 0.
      assertEquals( "lsffit 0", lines.get( pattern + 1));
      assertTrue( lines.get( pattern + 2).startsWith( "4\t1\t1.00000000E00"));
      assertTrue( lines.get( lines.indexOf( "#1") + 2).startsWith( "3\t0\t2.00000000E00"));
      assertTrue( lines.contains( "#4"));
      assertTrue( lines.contains( "end_of_lsf"));
   }

   @Test
   void writeFailuresReachTheCaller() throws Exception {
      buildFullModel();
      TDFDFittingDefaults defaults = TDFDFittingDefaults.getInstance();
      defaults.load();
      // Points the installation path at a folder that does not exist and saves it, so the next
      // write cannot find its target.
      defaults.setProperty( "TDFDFit installation path", home.resolve( "missing").toString());
      defaults.save();
      assertThrows( UncheckedIOException.class, () -> model.createTDFDFitStartingValueFiles());
      // Writes to /dev/full fail because the device reports no space, and the failure must reach
      // the caller as UncheckedIOException.
      assertThrows( UncheckedIOException.class, () -> model.createStartingValueFileToPath( "/dev/full"));
      try ( RandomAccessFile full = new RandomAccessFile( "/dev/full", "rw")) {
         // The model's own write passes the IOException on rather than wrapping it.
         assertThrows( IOException.class, () -> model.write( full), "the model file");
      }
   }

   @Test
   void consistencyCheckTakesEachBranch() {
      assertTrue( model.isModelConsistent( true), "an empty model passes when not interactive");

      // All five references point at X, so no parameter of the only line is fitted.
      MRLineModelParameters fixed = line( "L1", 1.0f, 0.0f);
      fixed.setAreaReference( "X");
      fixed.setOffsetReference( "X");
      fixed.setGaussianWidthReference( "X");
      fixed.setPhaseReference( "X");
      fixed.setLorentzianLineWidthReference( "X");
      model.addSimpleLineFromObject( fixed);
      showInTree();
      assertFalse( model.isModelConsistent( true), "no parameter is fitted");

      model.resetModel();
      MRLineModelParameters a = line( "A", 1.0f, 0.0f);
      MRLineModelParameters b = line( "B", 1.0f, 10.0f);
      MRLineModelParameters c = line( "C", 1.0f, 20.0f);
      a.setAreaReference( "B");
      model.addSimpleLineFromObject( a);
      model.addSimpleLineFromObject( b);
      model.addSimpleLineFromObject( c);
      showInTree();
      // A following B passes while B is free.
      assertTrue( model.isModelConsistent( true), "A -> B with B free");
      assertFalse( model.verifyOneToOnePriorKnowledge( false));

      // B now follows C, making the chain A to B to C, which fails.
      b.setAreaReference( "C");
      assertFalse( model.isModelConsistent( true), "A -> B -> C");

      // A line that refers to itself counts as fitted, so A to B passes again.
      b.setAreaReference( "B");
      assertTrue( model.isModelConsistent( true), "A -> B with B fitted as itself");
      // A reference to a name that no component has fails.
      a.setAreaReference( "Gone");
      assertFalse( model.isModelConsistent( true), "A -> a component that is not there");
   }

   @Test
   void parameterRangesAreSetAroundTheCurrentValues() throws Exception {
      // Area -3 and phase 20 go in; the range step turns the area to 3 and the phase to 200, with
      // a phase range of 170 to 230.
      MRLineModelParameters line = line( "L1", -3.0f, 5.0f);
      line.setPhase( 20.0f);
      model.addSimpleLineFromObject( line);
      showInTree();
      model.autoSetParameterRangeValues();
      line = (MRLineModelParameters)model.getSimpleMRLines().get( 0);
      // A negative area turns into a positive one with the phase turned by 180 degrees.
      assertEquals( 3.0f, line.getArea());
      assertEquals( 200.0f, line.getPhase());
      assertEquals( 170.0f, line.getMinimumPhase());
      assertEquals( 230.0f, line.getMaximumPhase());
      DefaultFittingParameterRangeValues defaults = DefaultFittingParameterRangeValues.getInstance();
      // With the factor setting off, the area maximum is the default's fixed value.
      assertEquals( defaults.getAreaMaxValDecimalValue(), line.getMaximumArea(), "IsAreaMaxDeterminedByFactor_1H=no");
      assertEquals( 5.0f - Math.abs( defaults.getOffsetMinValDecimalValue()), line.getMinimumOffset());
      assertEquals( 5.0f + defaults.getOffsetMaxValDecimalValue(), line.getMaximumOffset());
      assertEquals( 5.0f + defaults.getLorentzianWidthMaxValDecimalValue(), line.getMaximumLorentzianWidth());

      // Writes the user's settings file so the factor setting is on for the next range step.
      Files.writeString( home.resolve( ".AlsaVo/TDFDFittingDefaults.properties"), "IsAreaMaxDeterminedByFactor_1H=yes\n");
      line.setArea( -3.0f);
      model.autoSetParameterRangeValues();
      line = (MRLineModelParameters)model.getSimpleMRLines().get( 0);
      // With the setting on, the maximum is the area of 3 times the default factor.
      assertEquals( 3.0f * defaults.getAreaMaxFactorDecimalValue(), line.getMaximumArea(), "the user's setting decides");
   }

   @Test
   void fitStrategyIsWrittenAndReadBack() throws Exception {
      MRFitStrategy strategy = MRFitStrategy.getInstance();
      // Kept so the shared strategy can be put back at the end.
      int truncation = strategy.getFitStrategyStep( 0).getTruncateAfterPointNumber();
      strategy.setTDTruncation( 200);
      MRFitStrategyStep step = new MRFitStrategyStep( false, true, false, false, true);
      // After the read, this step has two ranges, and 20 is the maximum of the second one.
      step.addFittingRange( 10, 20);
      strategy.insertFitStrategyStep( 1, step);
      int steps = strategy.getNumberOfFitStrategySteps();
      File file = home.resolve( "strategy").toFile();
      try ( RandomAccessFile out = new RandomAccessFile( file, "rw")) {
         strategy.write( out);
      }
      // Removing the step before the read shows that read brings it back from the file.
      strategy.removeFitStrategyStep( 1);
      try ( RandomAccessFile in = new RandomAccessFile( file, "r")) {
         strategy.read( in);
      }
      assertEquals( steps, strategy.getNumberOfFitStrategySteps());
      MRFitStrategyStep read = strategy.getFitStrategyStep( 1);
      assertFalse( read.getFitArea());
      assertTrue( read.getFitLorentz());
      assertEquals( 2, read.getNumberOfRanges());
      assertEquals( 20, read.getFittingRangeMaximum( 1));
      assertEquals( 200, strategy.getFitStrategyStep( 0).getTruncateAfterPointNumber());
      // Puts the shared strategy back the way other tests expect to find it.
      strategy.removeFitStrategyStep( 1);
      strategy.setTDTruncation( truncation);
   }

   @Test
   void randomForestUpdateIsUndoneByRestore() {
      buildFullModel();
      float[] predicted = { 1.0f, 0.5f, 10.0f, 2.0f, 7.0f, 8.0f, 9.0f, 11.0f};
      // Computing the response from predicted values leaves L1's offset at 10.
      model.calculateCompleteModelSpectralResponseBasedUponRandomForestRegressionPredictedParameters( predicted);
      assertEquals( 10.0f, ((MRLineModelParameters)model.getSimpleMRLines().get( 0)).getOffset(), "the response leaves the model as it was");
      // The update runs twice; area 7 and MET's area 11 are values taken from the predicted array.
      model.updatePrototypeModeParametersBasedUponRandomForestRegressionPredictedParameters( predicted);
      model.updatePrototypeModeParametersBasedUponRandomForestRegressionPredictedParameters( predicted);
      MRLineModelParameters line = (MRLineModelParameters)model.getSimpleMRLines().get( 0);
      assertEquals( 7.0f, line.getArea());
      assertEquals( 12.0f, line.getOffset());
      assertEquals( 11.0f, ((MRMetaboliteModel)model.getMetaboliteModelsList().get( 0)).getFittingParameters().getArea());
      // Restore brings back the values held before the first update, and the component count stays
      // at 4.
      model.restoreModelParametersToDefault();
      line = (MRLineModelParameters)model.getSimpleMRLines().get( 0);
      assertEquals( 2.0f, line.getArea());
      assertEquals( 10.0f, line.getOffset());
      assertEquals( 1.0f, ((MRParametricPattern)model.getParametricPatterns().get( 0)).getFittingParameters().getArea());
      assertEquals( 4, model.getTotalNumberOfComponents());
      // A second restore with no update in between leaves the model unchanged.
      model.restoreModelParametersToDefault();
      assertEquals( 4, model.getTotalNumberOfComponents(), "a restore without an update keeps the model");
   }
}
