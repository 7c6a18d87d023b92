package org.alsavo.tdfdfit;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import org.alsavo.xyplot.Curve;
import org.alsavo.xyplot.XYPlotFrame;

/**
 * Shows the result of a TDFDFit fit: the frequency-domain absorption of the fitted data
 * (&lt;name&gt;.bin), of the fit (&lt;name&gt;.fit) and of the residual (&lt;name&gt;.res), all three
 * in the .bin layout, in one XYPlotFrame. A file that is missing or unreadable is reported on the
 * console and left out.
 */
public class FitResultViewerFrame {

   /**
    * The curves read: data, fit, residual (those that could be read).
    */
   private final LinkedList<Curve> m_curves = new LinkedList<>();

   /**
    * @param points the number of sample points the fit used (a file of another length is
    *               reported on the console and shown as it is)
    * @param dataFile the fitted data file (.bin); the results lie beside it
    * @param title the window title; empty gives "Fit result &lt;data file name&gt;"
    * @param masterFit true for the interactive fit of the model, false for a fit in the
    *                  background; both are shown alike
    */
   public FitResultViewerFrame( int points, String dataFile, String title, boolean masterFit) {
      String base = dataFile.endsWith( ".bin") ? dataFile.substring( 0, dataFile.length() - 4) : dataFile;
      addCurve( points, dataFile, Color.BLACK, "Data");
      addCurve( points, base + ".fit", Color.RED, "Fit");
      addCurve( points, base + ".res", Color.BLUE, "Residual");

      // The plot window opens only when something was read and there is a screen.
      if ( !m_curves.isEmpty() && !GraphicsEnvironment.isHeadless()) {
         XYPlotFrame plotFrame = new XYPlotFrame( ( title == null || title.isEmpty()) ? "Fit result " + new File( dataFile).getName() : title, null);
         for ( Curve curve : m_curves) {
            plotFrame.addCurve( curve, true);
         }
      }
   }

   /**
    * Reads one file and keeps its frequency-domain absorption as a curve over the frequency
    * (Hz, 0 at the centre of the spectrum).
    */
   private void addCurve( int points, String fileName, Color color, String name) {
      File file = new File( fileName);
      if ( !file.exists()) {
         System.out.println( "Fit result viewer: the file " + fileName + " does not exist.");
         return;
      }
      try {
         float[] absorption = SingleVoxelSpectralData.readFromBinaryFile( file).getAbsorptionChannelFD();
         if ( absorption.length != points) {
            System.out.println( "Fit result viewer: " + fileName + " has " + absorption.length + " points, not " + points + ".");
         }
         m_curves.add( new Curve( new MRLineModelSpectralResponse( absorption.length).getXaxis(), absorption, color, name));
      } catch ( IOException | RuntimeException e) {
         System.out.println( "Fit result viewer: cannot read " + fileName + ": " + e.getMessage());
      }
   }
}
