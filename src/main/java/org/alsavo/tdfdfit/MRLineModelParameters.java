package org.alsavo.tdfdfit;

/**
 * A simple line of the model: one Voigt line given by its fitting parameters. In the model file
 * a simple line stands under the "<MRFittingParameters>" tag.
 */
public class MRLineModelParameters extends MRFittingParameters {

   public MRLineModelParameters() {
      setLorentzianWidth( 5.0f);
   }

   public MRLineModelParameters( String name) {
      super( name);
      setLorentzianWidth( 5.0f);
   }

   public MRLineModelParameters( MRLineModelParameters linePars) {
      super( linePars);
   }

   /**
    * Asks for a file and writes the line's signal there as a numeric pattern.
    */
   public void exportMRFittingParametersAsNumericalPattern() {
      MRNumericPattern.exportAsNumericPattern( getName(),
         new MRLineModelSpectralResponse( this, MRSignalProperties.getInstance()));
   }
}
