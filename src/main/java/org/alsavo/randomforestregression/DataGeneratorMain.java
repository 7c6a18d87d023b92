package org.alsavo.randomforestregression;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import org.alsavo.tdfdfit.MRFitStrategy;
import org.alsavo.tdfdfit.MRLineModelParametersPanel;
import org.alsavo.tdfdfit.MRSignalProperties;
import org.alsavo.tdfdfit.SingleVoxelMeasuredSpectralData;
import org.alsavo.tdfdfit.SingleVoxelSpectralData;
import org.alsavo.tdfdfit.TDFDFitModelTreeWithPopupMenu;
import org.alsavo.tdfdfit.TDFDFitPrototypeModelSpectrumParameters;
import org.alsavo.tdfdfit.TDFDFitRandomModelSignalGeneratorFrame;

/**
 * The program's start: opens the model window (model tree and parameters panel) and the
 * training-data generator window. Optional arguments: a measured spectrum and a water reference,
 * both .bin files.
 */
public class DataGeneratorMain {

   public static void main( final String[] args) {
      SwingUtilities.invokeLater( () -> start( args));
   }

   /**
    * Builds and shows the windows (to be called on the event dispatch thread); returns the model
    * window. A file that cannot be read gets a message and is left out.
    */
   public static JFrame start( String[] args) {
      TDFDFitPrototypeModelSpectrumParameters model = TDFDFitPrototypeModelSpectrumParameters.getInstance();
      MRSignalProperties signalProperties = MRSignalProperties.getInstance();
      model.setMRSignalProperties( signalProperties);
      model.setMeasuredSpectrum( new SingleVoxelMeasuredSpectralData());

      // The measured spectrum reaches the model through its "measured spectrum changed" event,
      // which also sets the number of sample points.
      if ( args.length > 0) {
         try {
            SingleVoxelSpectralData measured = SingleVoxelSpectralData.readFromBinaryFile( new File( args[0]));
            measured.addActionListener( model);
            measured.notifyActionListeners( "measured spectrum changed");
         } catch ( IOException | RuntimeException e) {
            JOptionPane.showMessageDialog( null, "Cannot read the measured spectrum " + args[0] + ": " + e);
         }
      }
      int points = signalProperties.getNumberOfSamplePoints();
      MRFitStrategy.getInstance().setDefaultFittingRanges( points);

      if ( args.length > 1) {
         try {
            float[][] signal = SingleVoxelSpectralData.readTdfdfitBinaryFile( new File( args[1]));
            if ( signal[0].length != points) {
               throw new IOException( "it has " + signal[0].length + " points, the spectrum " + points);
            }
            SingleVoxelMeasuredSpectralData water = new SingleVoxelMeasuredSpectralData();
            water.setTimeDomainData( signal[0], signal[1]);
            model.setMeasuredWaterReferenceSpectrum( water);
         } catch ( IOException | RuntimeException e) {
            JOptionPane.showMessageDialog( null, "Cannot use the water reference " + args[1] + ": " + e);
         }
      }

      // The tree and the panel are joined to the model both ways.
      TDFDFitModelTreeWithPopupMenu tree = new TDFDFitModelTreeWithPopupMenu();
      MRLineModelParametersPanel panel = new MRLineModelParametersPanel( model);
      tree.addActionListener( model);
      model.addActionListener( panel);
      model.setModelTree( tree);
      model.setMRLineModelParametersPanel( panel);
      tree.setMRModelSpectrum( model);

      JFrame frame = new JFrame( "TDFDFit model");
      JScrollPane treeScrollPane = new JScrollPane( tree);
      treeScrollPane.setPreferredSize( new Dimension( 250, 350));
      frame.getContentPane().add( new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, panel));
      frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE);
      frame.pack();
      frame.setLocation( 20, 20);
      frame.setVisible( true);

      TDFDFitRandomModelSignalGeneratorFrame generator = new TDFDFitRandomModelSignalGeneratorFrame( model);
      generator.setLocation( 20, frame.getY() + frame.getHeight() + 10);
      generator.setVisible( true);
      return frame;
   }
}
