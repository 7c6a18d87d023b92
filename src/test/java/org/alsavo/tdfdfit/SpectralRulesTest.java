/*
 * Checks the spectral rules through the model's public entry points, each test in a fresh
 * temporary home. One test builds a single line's response and a pattern holding that line. One
 * writes a measured spectrum to the .bin file and reads it back. One parses a jMRUI text file into
 * a numeric pattern.
 */
package org.alsavo.tdfdfit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: where a line's peak stands and how large it is, the .bin layout and
 * the jMRUI text file.
 */
class SpectralRulesTest extends ModelTestSupport {

   @TempDir
   Path home;

   @BeforeEach
   void setUp() {
      // This must run before each test because the written .bin file lands under this home's
      // .AlsaVo/TDFDFitExecutableDir, which is where the binary-file test looks for it.
      join( home);
   }

   /**
    * Returns the first index of the largest value, since only a strictly greater value moves max;
    * an empty array yields 0.
    */
   private static int indexOfMaximum( float[] values) {
      int max = 0;
      for ( int i = 1; i < values.length; i++) {
         if ( values[i] > values[max]) {
            max = i;
         }
      }
      return max;
   }

   @Test
   void linePeakStandsAtItsOffsetAndSumsToItsArea() {
      MRLineModelParameters line = line( "L", 2.0f, 20.0f);
      MRLineModelSpectralResponse resp = new MRLineModelSpectralResponse( line, MRSignalProperties.getInstance());
      float[] absorption = resp.getAbsorptionChannelFD();
      // The peak stands at the middle point plus the line's offset, so an offset of 20 puts it at
      // POINTS/2 + 20.
      assertEquals( POINTS / 2 + 20, indexOfMaximum( absorption));
      float sum = 0.0f;
      for ( float value : absorption) {
         sum += value;
      }
      // The mean over all points equals the line's area, here 2.0.
      assertEquals( 2.0f, sum / POINTS, 1e-4f);

      // A pattern's offset moves all its lines.
      MRParametricPattern pattern = new MRParametricPattern( "P");
      pattern.addSimpleLine( line);
      pattern.getFittingParameters().setOffset( -50.0f);
      // The pattern's offset of -50 adds to the line's 20, which puts the peak 30 points below the
      // middle.
      assertEquals( POINTS / 2 - 30, indexOfMaximum( pattern.getSpectralResponse( MRSignalProperties.getInstance()).getAbsorptionChannelFD()));
   }

   @Test
   void measuredSpectrumTravelsThroughTheBinaryFile() throws Exception {
      MRLineModelSpectralResponse resp = new MRLineModelSpectralResponse( line( "L", 3.0f, -40.0f), MRSignalProperties.getInstance());
      SingleVoxelMeasuredSpectralData data = new SingleVoxelMeasuredSpectralData();
      data.setTimeDomainData( resp.getAbsorptionChannelTD(), resp.getDispersionChannelTD());
      // Only the bare file name comes back, not the full path.
      String name = data.writeAsTdfdfitFileForFitting( "spectrum.bin");
      assertEquals( "spectrum.bin", name);
      File written = home.resolve( ".AlsaVo/TDFDFitExecutableDir/spectrum.bin").toFile();
      SingleVoxelSpectralData read = SingleVoxelSpectralData.readFromBinaryFile( written);
      assertArrayEquals( resp.getDispersionChannelTD(), read.getDispersionChannelTD());
      // The time-domain channel must come back exactly, while the frequency-domain one is compared
      // within 1e-3.
      assertArrayEquals( resp.getAbsorptionChannelFD(), read.getAbsorptionChannelFD(), 1e-3f);
   }

   @Test
   void jmruiTextFileBecomesANumericPattern() throws Exception {
      File file = home.resolve( "water.txt").toFile();
      StringBuilder text = new StringBuilder( "jMRUI Data Textfile\n\nFilename: water.txt\n\nPointsInDataset: 4\n"
                                              + "DatasetsInFile: 1\nSamplingInterval: 1.0E-3\n\nSignal and FFT\n"
                                              + "sig(real)\tsig(imag)\tfft(real)\tfft(imag)\nSignal 1 out of 1 in file\n");
      for ( int n = 0; n < 4; n++) {
         // Row n holds real n+1 and imaginary "-n.5": n=0 writes "-0.5E0", which is read as 0.5
         // because -0 prints as "0", and n=1 gives -1.5.
         text.append( n + 1).append( ".0\t").append( -n).append( ".5E0\t0.0\t0.0\n");
      }
      Files.writeString( file.toPath(), text);
      model.addNumericPatternFrom_MRUI_Files( new File[] { file});
      assertEquals( 1, model.getNumberOfNumericPatterns());
      MRNumericPattern pattern = (MRNumericPattern)model.getNumericPatterns().get( 0);
      // The pattern takes the file name without its .txt extension.
      assertEquals( "water", pattern.getName());
      MRLineModelSpectralResponse signal = pattern.getDynamicSpectralResponse( MRSignalProperties.getInstance());
      // Only four points are given, so the fifth being 0 shows that the rest of the signal is
      // filled with zeros.
      assertArrayEquals( new float[] { 1.0f, 2.0f, 3.0f, 4.0f, 0.0f}, Arrays.copyOf( signal.getAbsorptionChannelTD(), 5));
      assertArrayEquals( new float[] { 0.5f, -1.5f, -2.5f, -3.5f, 0.0f}, Arrays.copyOf( signal.getDispersionChannelTD(), 5));
   }
}
