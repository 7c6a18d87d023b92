package org.alsavo.tdfdfit;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Joins the model class, the tree and the signal properties as the program's start does, with
 * the settings in a temporary home folder.
 */
class ModelTestSupport {

   static final int POINTS = 256;

   static TDFDFitPrototypeModelSpectrumParameters model;
   static TDFDFitModelTreeWithPopupMenu tree;

   static void join( Path home) {
      System.setProperty( "user.home", home.toString());
      new File( home.toFile(), ".AlsaVo/TDFDFitExecutableDir").mkdirs();
      MRSignalProperties.getInstance().setNumberOfSamplePoints( POINTS);
      MRFitStrategy.getInstance().setDefaultFittingRanges( POINTS);
      model = TDFDFitPrototypeModelSpectrumParameters.getInstance();
      model.setMRSignalProperties( MRSignalProperties.getInstance());
      tree = new TDFDFitModelTreeWithPopupMenu();
      tree.addActionListener( model);
      model.setModelTree( tree);
      model.resetModel();
   }

   static MRLineModelParameters line( String name, float area, float offset) {
      MRLineModelParameters line = new MRLineModelParameters( name);
      line.setArea( area);
      line.setOffset( offset);
      return line;
   }

   /**
    * Shows the model's lists in the tree and lets the model read them back, as loading a model does.
    */
   static void showInTree() {
      tree.setMRModelSpectrum( model);
      model.actionPerformed( new ActionEvent( tree, 14, "model loaded"));
   }

   /**
    * One simple line L1, a parametric pattern PP of two lines whose area follows L1, a numeric
    * pattern NP of half the points and a metabolite MET of one line.
    */
   @SuppressWarnings( "unchecked")
   static void buildFullModel() {
      model.addSimpleLineFromObject( line( "L1", 2.0f, 10.0f));
      MRParametricPattern pattern = new MRParametricPattern( "PP");
      pattern.addSimpleLine( line( "PP_a", 1.0f, -30.0f));
      pattern.addSimpleLine( line( "PP_b", 0.5f, -20.0f));
      pattern.getFittingParameters().setAreaReference( "L1");
      model.getParametricPatterns().add( pattern);
      float[] half = new float[ POINTS / 2];
      Arrays.fill( half, 1.0f);
      MRLineModelSpectralResponse numeric = new MRLineModelSpectralResponse( POINTS / 2);
      numeric.addTimeDomainResponse( half, half);
      model.getNumericPatterns().add( new MRNumericPattern( "NP", numeric));
      MRMetaboliteModel metabolite = new MRMetaboliteModel();
      metabolite.setName( "MET");
      metabolite.addMRLineModelParameters( line( "MET_a", 3.0f, 60.0f));
      model.getMetaboliteModelsList().add( metabolite);
      showInTree();
   }
}
