package org.alsavo.tdfdfit;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows the name and the five fitting parameters (value, minimum, maximum and prior-knowledge
 * reference) of the component selected in the model tree, applies edited values to it, and
 * starts the interactive fit of the model spectrum. It listens to the model
 * (TDFDFitPrototypeModelSpectrumParameters).
 */
public class MRLineModelParametersPanel extends JPanel implements ActionListener {

   /**
    * The "Delete TDFDFit ..." settings that are set to "no" while the panel starts a fit.
    */
   static final String[] FILE_DELETION_KEYS = {
      "Delete TDFDFit .par file", "Delete TDFDFit verbose .par file", "Delete TDFDFit .bin file",
      "Delete TDFDFit .bin.fit file", "Delete TDFDFit .bin.fit0 file", "Delete TDFDFit .bin.fitres file",
      "Delete TDFDFit .bin.org file", "Delete TDFDFit .bin.res file", "Delete TDFDFit .bin.cororg file",
      "Delete TDFDFit .bin.exl file", "Delete TDFDFit .bin.nln0 file", "Delete TDFDFit .bin.mat file",
      "Delete TDFDFit .bin.err file" };

   /**
    * Row titles and the start of the component names (setName) of each row.
    */
   private static final String[] PARAMETER_TITLES = { "Area", "Offset", "Gaussian width", "Phase", "Lorentzian width" };
   private static final String[] PARAMETER_KEYS = { "area", "offset", "gaussianWidth", "phase", "lorentzianWidth" };

   private final TDFDFitPrototypeModelSpectrumParameters m_modelSpectrum;

   private final JLabel m_nameLabel = new JLabel( " ");
   private final JTextField[] m_valueFields = new JTextField[5];
   private final JTextField[] m_minimumFields = new JTextField[5];
   private final JTextField[] m_maximumFields = new JTextField[5];
   private final JComboBox<String>[] m_referenceBoxes = new JComboBox[5];
   private final JButton m_applyButton = new JButton( "Apply");
   private final JButton m_fitButton = new JButton( "Fit model spectrum");

   /**
    * The parameters shown (those of the selected component), or null.
    */
   private MRFittingParameters m_shownParameters;

   /**
    * The values read from the fields by the last setLastNotifiedValues().
    */
   private MRFittingParameters m_lastNotifiedParameters = new MRFittingParameters();

   /**
    * The file deletion settings kept while a fit runs.
    */
   private final HashMap<String, String> m_keptFileDeletionSettings = new HashMap<>();

   public MRLineModelParametersPanel( TDFDFitPrototypeModelSpectrumParameters modelSpectrum) {
      m_modelSpectrum = modelSpectrum;
      setName( "parametersPanel");
      setLayout( new BorderLayout( 4, 4));

      m_nameLabel.setName( "componentName");
      add( m_nameLabel, BorderLayout.NORTH);

      JPanel grid = new JPanel( new GridLayout( 6, 5, 4, 4));
      for ( String title : new String[] { "Parameter", "Value", "Minimum", "Maximum", "Reference" }) {
         grid.add( new JLabel( title));
      }
      for ( int i = 0; i < 5; i++) {
         m_valueFields[i] = createField( PARAMETER_KEYS[i] + "Value");
         m_minimumFields[i] = createField( PARAMETER_KEYS[i] + "Minimum");
         m_maximumFields[i] = createField( PARAMETER_KEYS[i] + "Maximum");
         m_referenceBoxes[i] = new JComboBox<>();
         m_referenceBoxes[i].setName( PARAMETER_KEYS[i] + "Reference");
         grid.add( new JLabel( PARAMETER_TITLES[i]));
         grid.add( m_valueFields[i]);
         grid.add( m_minimumFields[i]);
         grid.add( m_maximumFields[i]);
         grid.add( m_referenceBoxes[i]);
      }
      add( grid, BorderLayout.CENTER);

      JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT));
      m_applyButton.setName( "applyButton");
      m_applyButton.addActionListener( e -> applyParameters());
      m_fitButton.setName( "fitButton");
      m_fitButton.addActionListener( e -> fitModelSpectrum());
      buttons.add( m_applyButton);
      buttons.add( m_fitButton);
      add( buttons, BorderLayout.SOUTH);

      fillReferenceBoxes();
      showParameters( null);
   }

   private static JTextField createField( String name) {
      JTextField field = new JTextField( 8);
      field.setName( name);
      return field;
   }

   /**
    * Events of the model: 0 model changed, 1 node selected, 2 node renamed (show the selected
    * component again), 4 prior-knowledge choices changed (refill the references), 5 root selected
    * (clear).
    */
   @Override
   public void actionPerformed( ActionEvent e) {
      switch ( e.getID()) {
         case TDFDFitPrototypeModelSpectrumParameters.MODEL_CHANGED:
         case TDFDFitPrototypeModelSpectrumParameters.NODE_SELECTED:
         case TDFDFitPrototypeModelSpectrumParameters.NODE_NAME_CHANGED:
            showSelectedObject();
            break;
         case TDFDFitPrototypeModelSpectrumParameters.PRIOR_KNOWLEDGE_UPDATE:
            fillReferenceBoxes();
            showSelectedObject();
            break;
         case TDFDFitPrototypeModelSpectrumParameters.ROOT_SELECTED:
            showParameters( null);
            break;
         default:
            break;
      }
   }

   private void showSelectedObject() {
      TDFDFitModelTreeWithPopupMenu tree = m_modelSpectrum.getFitModelTree();
      showParameters( tree == null ? null : TDFDFitModelTreeWithPopupMenu.getFittingParametersOf( tree.getSelectedObject()));
   }

   /**
    * The choices of the reference boxes: "Free" and the model's prior-knowledge possibilities.
    */
   private void fillReferenceBoxes() {
      LinkedList possibilities = m_modelSpectrum.getPriorKnowlegdePossibilityLinkedList();
      for ( JComboBox<String> box : m_referenceBoxes) {
         box.removeAllItems();
         if ( possibilities == null || !possibilities.contains( "Free")) {
            box.addItem( "Free");
         }
         if ( possibilities != null) {
            for ( Object p : possibilities) {
               box.addItem( p.toString());
            }
         }
      }
   }

   /**
    * Shows the parameters p (null: clears and disables the fields).
    */
   private void showParameters( MRFittingParameters p) {
      m_shownParameters = p;
      boolean enabled = p != null;
      m_nameLabel.setText( enabled ? p.getName() : " ");
      float[][] values = enabled ? valuesOf( p) : null;
      String[] references = enabled ? referencesOf( p) : null;
      for ( int i = 0; i < 5; i++) {
         m_valueFields[i].setText( enabled ? Float.toString( values[i][0]) : "");
         m_minimumFields[i].setText( enabled ? Float.toString( values[i][1]) : "");
         m_maximumFields[i].setText( enabled ? Float.toString( values[i][2]) : "");
         if ( enabled) {
            // A reference that is not among the choices stays selectable.
            if ( ((javax.swing.DefaultComboBoxModel<String>)m_referenceBoxes[i].getModel()).getIndexOf( references[i]) < 0) {
               m_referenceBoxes[i].addItem( references[i]);
            }
            m_referenceBoxes[i].setSelectedItem( references[i]);
         }
         m_valueFields[i].setEnabled( enabled);
         m_minimumFields[i].setEnabled( enabled);
         m_maximumFields[i].setEnabled( enabled);
         m_referenceBoxes[i].setEnabled( enabled);
      }
      m_applyButton.setEnabled( enabled);
   }

   private static float[][] valuesOf( MRFittingParameters p) {
      return new float[][] {
         { p.getArea(), p.getMinimumArea(), p.getMaximumArea() },
         { p.getOffset(), p.getMinimumOffset(), p.getMaximumOffset() },
         { p.getGaussianWidth(), p.getMinimumGaussianWidth(), p.getMaximumGaussianWidth() },
         { p.getPhase(), p.getMinimumPhase(), p.getMaximumPhase() },
         { p.getLorentzianLineWidth(), p.getMinimumLorentzianWidth(), p.getMaximumLorentzianWidth() } };
   }

   private static String[] referencesOf( MRFittingParameters p) {
      return new String[] { p.getAreaReference(), p.getOffsetReference(), p.getGaussianWidthReference(),
                            p.getPhaseReference(), p.getLorentzianLineWidthReference() };
   }

   private static void setParameter( MRFittingParameters p, int i, float value, float min, float max, String ref) {
      switch ( i) {
         case 0:
            p.setArea( value);
            p.setMinimumArea( min);
            p.setMaximumArea( max);
            p.setAreaReference( ref);
            break;
         case 1:
            p.setOffset( value);
            p.setMinimumOffset( min);
            p.setMaximumOffset( max);
            p.setOffsetReference( ref);
            break;
         case 2:
            p.setGaussianWidth( value);
            p.setMinimumGaussianWidth( min);
            p.setMaximumGaussianWidth( max);
            p.setGaussianWidthReference( ref);
            break;
         case 3:
            p.setPhase( value);
            p.setMinimumPhase( min);
            p.setMaximumPhase( max);
            p.setPhaseReference( ref);
            break;
         default:
            p.setLorentzianWidth( value);
            p.setMinimumLorentzianWidth( min);
            p.setMaximumLorentzianWidth( max);
            p.setLorentzianLineWidthReference( ref);
            break;
      }
   }

   /**
    * Reads the fields into the last notified parameters (a copy of the shown component's
    * parameters, name included, with the field values). Returns false, and keeps the last
    * notified parameters, when nothing is shown or a number cannot be parsed.
    */
   public boolean setLastNotifiedValues() {
      if ( m_shownParameters == null) {
         return false;
      }
      MRFittingParameters p = new MRFittingParameters( m_shownParameters);
      try {
         for ( int i = 0; i < 5; i++) {
            Object ref = m_referenceBoxes[i].getSelectedItem();
            setParameter( p, i, Float.parseFloat( m_valueFields[i].getText().trim()),
                          Float.parseFloat( m_minimumFields[i].getText().trim()),
                          Float.parseFloat( m_maximumFields[i].getText().trim()),
                          ref == null ? "Free" : ref.toString());
         }
      } catch ( NumberFormatException e) {
         return false;
      }
      m_lastNotifiedParameters = p;
      return true;
   }

   public MRFittingParameters getLastNotifiedParameters() {
      return m_lastNotifiedParameters;
   }

   /**
    * Apply button: gives the field values to the selected component of the model.
    */
   private void applyParameters() {
      TDFDFitModelTreeWithPopupMenu tree = m_modelSpectrum.getFitModelTree();
      if ( tree == null || TDFDFitModelTreeWithPopupMenu.getFittingParametersOf( tree.getSelectedObject()) == null) {
         showMessage( "Select a component of the model first.");
         return;
      }
      if ( !setLastNotifiedValues()) {
         showMessage( "Every value, minimum and maximum must be a number; nothing is applied.");
         return;
      }
      m_modelSpectrum.setMRFittingParametersOfCurrentlySelectedObject( m_modelSpectrum.getLastNotifiedParameters());
   }

   /**
    * Fit button: keeps the file deletion settings, sets them all to "no" (so the fit result
    * stays for the viewer) and asks the model to fit; the model calls
    * restoreFileDeletionSettings() when the fit has run.
    */
   private void fitModelSpectrum() {
      TDFDFittingDefaults defaults = TDFDFittingDefaults.getInstance();
      defaults.load();
      m_keptFileDeletionSettings.clear();
      for ( String key : FILE_DELETION_KEYS) {
         m_keptFileDeletionSettings.put( key, defaults.getProperty( key));
         defaults.setProperty( key, "no");
      }
      defaults.save();
      try {
         m_modelSpectrum.actionPerformed( new ActionEvent( this, 0, "fit model spectrum"));
      } catch ( RuntimeException e) {
         restoreFileDeletionSettings();
         showMessage( "The fit failed: " + e);
      }
   }

   /**
    * Puts back the file deletion settings kept when the fit was started, and saves them.
    */
   public void restoreFileDeletionSettings() {
      if ( m_keptFileDeletionSettings.isEmpty()) {
         return;
      }
      TDFDFittingDefaults defaults = TDFDFittingDefaults.getInstance();
      for ( String key : FILE_DELETION_KEYS) {
         String value = m_keptFileDeletionSettings.get( key);
         if ( value == null) {
            defaults.remove( key);
         } else {
            defaults.setProperty( key, value);
         }
      }
      defaults.save();
      m_keptFileDeletionSettings.clear();
   }

   /**
    * Prints the message, and shows it in a dialog when there is a screen.
    */
   private void showMessage( String message) {
      System.out.println( message);
      if ( !GraphicsEnvironment.isHeadless()) {
         JOptionPane.showMessageDialog( this, message);
      }
   }
}
