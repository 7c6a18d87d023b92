/*
 * Builds a Swing window whose text fields and check boxes hold the settings for generating random
 * model signals as CSV training data. On Generate it hands itself to the prototype model spectrum
 * parameters, which write the files. Each public getter parses its field anew on every call, so a
 * value is only as valid as the current text. generate() therefore calls every getter once first,
 * so a malformed or out-of-range entry is reported in a dialog before any file work starts. The
 * smiley-artefact choice goes through the ImperfectSpectrumModelParameters singleton; the frame
 * itself is the argument of the model call, and its getters expose the other entries.
 */
package org.alsavo.tdfdfit;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The window of the machine-learning training-data generator: the number of signals, the ranges
 * of the random parameter variations, the CSV index ranges, the noise level and the artefacts to
 * include. Generate asks the model to write the CSV files
 * (createGroundtruthModelSpectralResponsesAndRandomParameterVariationsAsCSV).
 */
public class TDFDFitRandomModelSignalGeneratorFrame extends JFrame {

   /**
    * The model whose CSV generation Generate starts; it receives this frame as the argument of
    * that call.
    */
   private final TDFDFitPrototypeModelSpectrumParameters m_modelSpectrum;
   /**
    * Zero rows lets the grid grow as needed with two columns, so each addField or addCheckBox call
    * adds one row of label and input, in the order of the calls in the constructor.
    */
   private final JPanel m_fieldPanel = new JPanel( new GridLayout( 0, 2, 4, 4));

   private final JTextField m_numberOfResponsesToCalculate;
   private final JTextField m_minimalAmplitudeFactor;
   private final JTextField m_maximalAmplitudeFactor;
   private final JTextField m_offsetLeftShift;
   private final JTextField m_offsetRightShift;
   private final JTextField m_minimalPhaseVariation;
   private final JTextField m_maximalPhaseVariation;
   private final JTextField m_minimalLorentzianVariation;
   private final JTextField m_maximalLorentzianVariation;
   private final JTextField m_minimalGaussianVariation;
   private final JTextField m_maximalGaussianVariation;
   private final JTextField m_minimalOffsetRangeFrequencyIndexPoint;
   private final JTextField m_maximalOffsetRangeFrequencyIndexPoint;
   private final JTextField m_numberOfTDSignalIndexPoint;
   private final JTextField m_tdNoiseLevel;
   private final JCheckBox m_includeSmileyArtifactIntoBaseline = new JCheckBox();
   private final JCheckBox m_includeResidualWaterBaseline = new JCheckBox();
   private final JCheckBox m_includeRandomlyVaryingBaseline = new JCheckBox();

   /**
    * The defaults fit the current number of sample points N of MRSignalProperties: the CSV
    * frequency-domain columns N/4 .. 3N/4-1, the time-domain columns 0 .. N/8.
    */
   public TDFDFitRandomModelSignalGeneratorFrame( TDFDFitPrototypeModelSpectrumParameters modelSpectrum) {
      super( "TDFDFit random model signal generator");
      m_modelSpectrum = modelSpectrum;
      // n is read once here, only for the defaults; generate() reads it again, so the range check
      // follows the sample-point count at click time. For n = 1024 the index fields start at 256,
      // 767 and 128.
      int n = MRSignalProperties.getInstance().getNumberOfSamplePoints();

      // Each field gets a component name besides its label, so code can find it with getName
      // rather than by its position in the grid.
      m_numberOfResponsesToCalculate = addField( "Number of signals", "numberOfResponsesToCalculate", "100");
      m_minimalAmplitudeFactor = addField( "Minimal area factor", "minimalAmplitudeFactor", "0.5");
      m_maximalAmplitudeFactor = addField( "Maximal area factor", "maximalAmplitudeFactor", "1.5");
      m_offsetLeftShift = addField( "Offset left shift (points)", "offsetLeftShift", "-5.0");
      m_offsetRightShift = addField( "Offset right shift (points)", "offsetRightShift", "5.0");
      m_minimalPhaseVariation = addField( "Minimal phase variation (degrees)", "minimalPhaseVariation", "-10.0");
      m_maximalPhaseVariation = addField( "Maximal phase variation (degrees)", "maximalPhaseVariation", "10.0");
      m_minimalLorentzianVariation = addField( "Minimal Lorentzian width variation (Hz)", "minimalLorentzianVariation", "-1.0");
      m_maximalLorentzianVariation = addField( "Maximal Lorentzian width variation (Hz)", "maximalLorentzianVariation", "1.0");
      m_minimalGaussianVariation = addField( "Minimal Gaussian width variation (Hz)", "minimalGaussianVariation", "0.0");
      m_maximalGaussianVariation = addField( "Maximal Gaussian width variation (Hz)", "maximalGaussianVariation", "1.0");
      m_minimalOffsetRangeFrequencyIndexPoint = addField( "First frequency-domain CSV point",
                                                          "minimalOffsetRangeFrequencyIndexPoint", Integer.toString( n / 4));
      m_maximalOffsetRangeFrequencyIndexPoint = addField( "Last frequency-domain CSV point",
                                                          "maximalOffsetRangeFrequencyIndexPoint", Integer.toString( 3 * n / 4 - 1));
      m_numberOfTDSignalIndexPoint = addField( "Last time-domain CSV point", "numberOfTDSignalIndexPoint", Integer.toString( n / 8));
      m_tdNoiseLevel = addField( "Time-domain noise level", "tdNoiseLevel", "0.01");
      addCheckBox( "Include smiley artefact", "includeSmileyArtifactIntoBaseline", m_includeSmileyArtifactIntoBaseline);
      addCheckBox( "Include residual water", "includeResidualWaterBaseline", m_includeResidualWaterBaseline);
      addCheckBox( "Include randomly varying baseline", "includeRandomlyVaryingBaseline", m_includeRandomlyVaryingBaseline);

      JButton generate = new JButton( "Generate");
      generate.setName( "generateButton");
      // Action listeners run on the event dispatch thread, so the model call inside generate()
      // holds the window until it returns.
      generate.addActionListener( e -> generate());
      JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT));
      buttons.add( generate);

      getContentPane().setLayout( new BorderLayout( 4, 4));
      getContentPane().add( m_fieldPanel, BorderLayout.CENTER);
      getContentPane().add( buttons, BorderLayout.SOUTH);
      // Closing disposes only this window, not the application.
      setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE);
      pack();
   }

   /**
    * Creates a ten-column text field with its default text and name, adds label and field as the
    * next grid row, and returns the field for the caller to keep in its final member.
    */
   private JTextField addField( String label, String name, String value) {
      JTextField field = new JTextField( value, 10);
      field.setName( name);
      m_fieldPanel.add( new JLabel( label));
      m_fieldPanel.add( field);
      return field;
   }

   /**
    * The check box is created with its member, so only its name and label row are set here; it
    * starts unselected.
    */
   private void addCheckBox( String label, String name, JCheckBox box) {
      box.setName( name);
      m_fieldPanel.add( new JLabel( label));
      m_fieldPanel.add( box);
   }

   /**
    * Generate button: checks every number and the index ranges, then asks the model to write the
    * training data; a wrong entry gets a message and nothing is generated.
    */
   private void generate() {
      // Read anew so the index check uses the sample-point count at the moment of the click, not
      // the one the defaults were built from.
      int n = MRSignalProperties.getInstance().getNumberOfSamplePoints();
      try {
         // Each getter parses its field.
         getMinimalAmplitudeFactor();
         getMaximalAmplitudeFactor();
         getOffsetLeftShift();
         getOffsetRightShift();
         getMinimalPhaseVariation();
         getMaximalPhaseVariation();
         getMinimalLorentzianVariation();
         getMaximalLorentzianVariation();
         getMinimalGaussianVariation();
         getMaximalGaussianVariation();
         // The parsed results are discarded; only a NumberFormatException matters here. The noise
         // level is parsed as a float.
         getTDNoiseLevel();
         // Every index must lie in 0 .. n-1, with first not after last; the int getters run inside
         // the try, so a malformed integer also ends in the catch. With n = 1024, a last frequency
         // point of 1023 passes and 1024 is refused. A negative signal count is refused; zero
         // passes.
         if ( getNumberOfResponsesToCalculate() < 0
              || getMinimalOffsetRangeFrequencyIndexPoint() < 0
              || getMinimalOffsetRangeFrequencyIndexPoint() > getMaximalOffsetRangeFrequencyIndexPoint()
              || getMaximalOffsetRangeFrequencyIndexPoint() >= n
              || getNumberOfTDSignalIndexPoint() < 0 || getNumberOfTDSignalIndexPoint() >= n) {
            JOptionPane.showMessageDialog( this, "The number of signals must not be negative, and the CSV points must lie in 0 .. "
                                           + ( n - 1) + " (first not after last); nothing is generated.");
            return;
         }
      } catch ( NumberFormatException e) {
         // The exception message usually quotes the text that failed to parse, which tells the
         // user which entry is wrong.
         JOptionPane.showMessageDialog( this, "Every entry must be a number (" + e.getMessage() + "); nothing is generated.");
         return;
      }
      // The model adds the smiley artefact when the imperfect-spectrum parameters say so.
      ImperfectSpectrumModelParameters.getInstance().setIncludeSmileyArtefacts( getIncludeSmileyArtifactIntoBaseline());
      // The wait cursor is restored in finally, so it comes back even when the model call throws.
      setCursor( new Cursor( Cursor.WAIT_CURSOR));
      try {
         m_modelSpectrum.createGroundtruthModelSpectralResponsesAndRandomParameterVariationsAsCSV( this);
      } finally {
         setCursor( new Cursor( Cursor.DEFAULT_CURSOR));
      }
   }

   /**
    * Surrounding blanks are trimmed; an empty or non-integer text throws NumberFormatException to
    * the caller.
    */
   private static int parseInt( JTextField field) {
      return Integer.parseInt( field.getText().trim());
   }

   /**
    * Accepts anything Double.parseDouble does after trimming, such as "1e-2" or "-5".
    */
   private static double parseDouble( JTextField field) {
      return Double.parseDouble( field.getText().trim());
   }

   /**
    * Parsed on every call; callers other than generate() get the NumberFormatException directly if
    * the text is not an integer.
    */
   public int getNumberOfResponsesToCalculate() {
      return parseInt( m_numberOfResponsesToCalculate);
   }

   public double getMinimalAmplitudeFactor() {
      return parseDouble( m_minimalAmplitudeFactor);
   }

   public double getMaximalAmplitudeFactor() {
      return parseDouble( m_maximalAmplitudeFactor);
   }

   public double getOffsetLeftShift() {
      return parseDouble( m_offsetLeftShift);
   }

   public double getOffsetRightShift() {
      return parseDouble( m_offsetRightShift);
   }

   public double getMinimalPhaseVariation() {
      return parseDouble( m_minimalPhaseVariation);
   }

   public double getMaximalPhaseVariation() {
      return parseDouble( m_maximalPhaseVariation);
   }

   public double getMinimalLorentzianVariation() {
      return parseDouble( m_minimalLorentzianVariation);
   }

   public double getMaximalLorentzianVariation() {
      return parseDouble( m_maximalLorentzianVariation);
   }

   public double getMinimalGaussianVariation() {
      return parseDouble( m_minimalGaussianVariation);
   }

   public double getMaximalGaussianVariation() {
      return parseDouble( m_maximalGaussianVariation);
   }

   /**
    * Default n/4, e.g. 256 for n = 1024; generate() requires it to be at least 0 and not above the
    * last point.
    */
   public int getMinimalOffsetRangeFrequencyIndexPoint() {
      return parseInt( m_minimalOffsetRangeFrequencyIndexPoint);
   }

   /**
    * Default 3n/4 - 1, e.g. 767 for n = 1024, so the default range spans the middle half of the n
    * points.
    */
   public int getMaximalOffsetRangeFrequencyIndexPoint() {
      return parseInt( m_maximalOffsetRangeFrequencyIndexPoint);
   }

   /**
    * Default n/8; it must lie in 0 .. n-1 for generate() to go on.
    */
   public int getNumberOfTDSignalIndexPoint() {
      return parseInt( m_numberOfTDSignalIndexPoint);
   }

   /**
    * Parsed as a float, unlike the other real-valued entries, which are doubles.
    */
   public float getTDNoiseLevel() {
      return Float.parseFloat( m_tdNoiseLevel.getText().trim());
   }

   /**
    * generate() copies this into ImperfectSpectrumModelParameters before the model call.
    */
   public boolean getIncludeSmileyArtifactIntoBaseline() {
      return m_includeSmileyArtifactIntoBaseline.isSelected();
   }

   /**
    * Read only when this getter is called; generate() itself does not look at it.
    */
   public boolean getIncludeResidualWaterBaseline() {
      return m_includeResidualWaterBaseline.isSelected();
   }

   public boolean getIncludeRandomlyVaryingBaseline() {
      return m_includeRandomlyVaryingBaseline.isSelected();
   }
}
