package org.alsavo.tdfdfit;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The model tree: the root holds the model name, its children are the model components in the
 * order simple lines, parametric patterns, numeric patterns, metabolites, each with its parts as
 * child nodes. A right click opens a popup menu to edit, load, save and export the model; every
 * change and every selection is sent as an ActionEvent to the listeners (the model,
 * TDFDFitPrototypeModelSpectrumParameters).
 */
public class TDFDFitModelTreeWithPopupMenu extends JTree {

   /**
    * The Swing data model of the tree; the components are the user objects of its nodes.
    */
   private final DefaultTreeModel m_treeModel;

   /**
    * Holds ActionListeners of this class.
    */
   private final LinkedList<ActionListener> m_actionListeners = new LinkedList<>();

   /**
    * The model shown; set by setMRModelSpectrum.
    */
   private TDFDFitPrototypeModelSpectrumParameters m_modelSpectrum;

   private String m_oldNodeNameBeforeRenaming = "";
   private String m_newNameAfterRenaming = "";

   private final JPopupMenu m_popupMenu = new JPopupMenu();
   private final LinkedList<JMenuItem> m_popupItems = new LinkedList<>();
   private JMenuItem m_deleteItem;
   private JMenuItem m_renameItem;
   private JMenuItem m_exportAsNumericPatternItem;
   private JMenuItem m_exportAsMetabolitePatternItem;

   /**
    * Creates an empty tree whose root is "No model defined".
    */
   public TDFDFitModelTreeWithPopupMenu() {
      super( new DefaultTreeModel( new DefaultMutableTreeNode( "No model defined")));
      m_treeModel = (DefaultTreeModel)getModel();
      setName( "modelTree");
      setShowsRootHandles( true);
      getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION);
      createPopupMenu();

      // Selecting a node tells the model which kind of node is selected.
      addTreeSelectionListener( e -> {
         updatePopupItems();
         TreePath path = getSelectionPath();
         if ( path == null) {
            return;
         }
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
         Object obj = node.getUserObject();
         if ( node.isRoot()) {
            notifyActionListeners( 9, this, "root selected");
         } else if ( obj instanceof MRLineModelParameters) {
            notifyActionListeners( 3, this, "line selected");
         } else if ( obj instanceof MRParametricPattern) {
            notifyActionListeners( 4, this, "parametric pattern selected");
         } else if ( obj instanceof MRNumericPattern) {
            notifyActionListeners( 5, this, "numeric pattern selected");
         } else if ( obj instanceof MRMetaboliteModel) {
            notifyActionListeners( 6, this, "metabolite selected");
         }
      });

      // A right click selects the node under the mouse (or nothing) and opens the popup menu.
      addMouseListener( new MouseAdapter() {
         @Override
         public void mousePressed( MouseEvent e) {
            showPopup( e);
         }
         @Override
         public void mouseReleased( MouseEvent e) {
            showPopup( e);
         }
      });
   }

   private void showPopup( MouseEvent e) {
      if ( !e.isPopupTrigger()) {
         return;
      }
      TreePath path = getPathForLocation( e.getX(), e.getY());
      if ( path != null) {
         setSelectionPath( path);
      } else {
         clearSelection();
      }
      updatePopupItems();
      m_popupMenu.show( this, e.getX(), e.getY());
   }

   private JMenuItem addPopupItem( String text, String name, ActionListener action) {
      JMenuItem item = new JMenuItem( text);
      item.setName( name);
      item.addActionListener( action);
      m_popupMenu.add( item);
      m_popupItems.add( item);
      return item;
   }

   private void createPopupMenu() {
      m_popupMenu.setName( "modelTreePopupMenu");
      addPopupItem( "Add simple line", "addSimpleLineItem", e -> addSimpleLine());
      m_deleteItem = addPopupItem( "Delete", "deleteItem", e -> deleteSelectedNode());
      m_renameItem = addPopupItem( "Rename", "renameItem", e -> {
         Object obj = getSelectedObject();
         if ( obj != null) {
            renameSelectedNode( JOptionPane.showInputDialog( this, "New name:", obj.toString()));
         }
      });
      m_popupMenu.addSeparator();
      addPopupItem( "Add parametric pattern (PPF)...", "addParametricPatternItem", e -> {
         File[] files = chooseFiles( "Parametric_Patterns", "Select parametric pattern files (PPF)");
         if ( files != null) {
            model().addParametricPatternFrom_PPF_File( files);
            notifyActionListeners( 8, this, "component added");
         }
      });
      addPopupItem( "Add numeric pattern from an NPF file...", "addNumericPatternFromNPFItem", e -> {
         File[] files = chooseFiles( "Numeric_Patterns", "Select numeric pattern files (NPF)");
         if ( files != null) {
            model().addNumericPatternFrom_NPF_File( files);
            notifyActionListeners( 8, this, "component added");
         }
      });
      addPopupItem( "Add numeric pattern from a jMRUI file...", "addNumericPatternFromMRUIItem", e -> {
         File[] files = chooseFiles( "Numeric_Patterns", "Select jMRUI text files");
         if ( files != null) {
            model().addNumericPatternFrom_MRUI_Files( files);
            notifyActionListeners( 8, this, "component added");
         }
      });
      addPopupItem( "Add numeric pattern from a binary file...", "addNumericPatternFromBinaryItem", e -> {
         File[] files = chooseFiles( "Numeric_Patterns", "Select binary files (.bin)");
         if ( files != null) {
            model().addNumericPatternFrom_Binary_Files( files);
            notifyActionListeners( 8, this, "component added");
         }
      });
      addPopupItem( "Add metabolite (MPF)...", "addMetaboliteItem", e -> {
         File[] files = chooseFiles( "Metabolites", "Select metabolite files (MPF)");
         if ( files != null) {
            model().addMetaboliteFrom_MPF_File( files);
            notifyActionListeners( 8, this, "component added");
         }
      });
      m_popupMenu.addSeparator();
      addPopupItem( "Create TDFDFit starting value file", "createStartingValueFileItem",
                    e -> notifyActionListeners( 10, this, "create starting value file"));
      addPopupItem( "Export as parametric pattern...", "exportAsParametricPatternItem",
                    e -> notifyActionListeners( 11, this, "export as parametric pattern"));
      m_exportAsNumericPatternItem = addPopupItem( "Export as numeric pattern...", "exportAsNumericPatternItem",
                    e -> notifyActionListeners( 12, this, "export as numeric pattern"));
      m_exportAsMetabolitePatternItem = addPopupItem( "Export as metabolite pattern...", "exportAsMetabolitePatternItem",
                    e -> notifyActionListeners( 13, this, "export as metabolite pattern"));
      m_popupMenu.addSeparator();
      addPopupItem( "Check model consistency", "checkModelConsistencyItem", e -> model().isModelConsistent( false));
      addPopupItem( "Set parameter ranges automatically", "setParameterRangesItem", e -> setParameterRangesAutomatically());
      m_popupMenu.addSeparator();
      addPopupItem( "Load model...", "loadModelItem", e -> {
         File[] files = chooseFile( "Load model", false);
         if ( files != null) {
            loadModel( files[0]);
         }
      });
      addPopupItem( "Save model...", "saveModelItem", e -> {
         File[] files = chooseFile( "Save model", true);
         if ( files != null) {
            saveModel( files[0]);
         }
      });
   }

   /**
    * Enables or disables the items that depend on the selection. Exports of the selection only
    * for the kinds the model exports (exact classes, as the model checks them).
    */
   private void updatePopupItems() {
      setAllPopupItemsEnabled();
      Object obj = getSelectedObject();
      Class<?> c = ( obj == null) ? null : obj.getClass();
      m_deleteItem.setEnabled( obj != null && !( obj instanceof String));
      m_renameItem.setEnabled( obj != null);
      m_exportAsNumericPatternItem.setEnabled( c == MRLineModelParameters.class || c == MRParametricPattern.class
                                               || c == MRMetaboliteModel.class);
      m_exportAsMetabolitePatternItem.setEnabled( c == MRMetaboliteModel.class);
   }

   public void setAllPopupItemsEnabled() {
      for ( JMenuItem item : m_popupItems) {
         item.setEnabled( true);
      }
   }

   public void addActionListener( ActionListener l) {
      m_actionListeners.add( l);
   }

   private void notifyActionListeners( int id, Object source, String command) {
      // A copy, so a listener may add listeners while being told.
      for ( ActionListener l : new LinkedList<>( m_actionListeners)) {
         l.actionPerformed( new ActionEvent( source, id, command));
      }
   }

   public String getNewNameAfterRenaming() {
      return m_newNameAfterRenaming;
   }

   public String getOldNodeNameBeforeRenaming() {
      return m_oldNodeNameBeforeRenaming;
   }

   /**
    * The user object of the selected node (the model name String for the root), or null.
    */
   public Object getSelectedObject() {
      TreePath path = getSelectionPath();
      if ( path == null) {
         return null;
      }
      return ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
   }

   public void selectRootNode() {
      setSelectionPath( new TreePath( m_treeModel.getRoot()));
   }

   private DefaultMutableTreeNode getRootNode() {
      return (DefaultMutableTreeNode)m_treeModel.getRoot();
   }

   private TDFDFitPrototypeModelSpectrumParameters model() {
      if ( m_modelSpectrum == null) {
         m_modelSpectrum = TDFDFitPrototypeModelSpectrumParameters.getInstance();
      }
      return m_modelSpectrum;
   }

   /**
    * Rebuilds the whole tree from the lists of the model; the root is the model's name.
    */
   public void setMRModelSpectrum( TDFDFitPrototypeModelSpectrumParameters modelSpectrum) {
      m_modelSpectrum = modelSpectrum;
      DefaultMutableTreeNode root = new DefaultMutableTreeNode( modelSpectrum.toString());
      LinkedList[] lists = { modelSpectrum.getSimpleMRLines(), modelSpectrum.getParametricPatterns(),
                             modelSpectrum.getNumericPatterns(), modelSpectrum.getMetaboliteModelsList() };
      for ( LinkedList list : lists) {
         for ( Object component : list) {
            root.add( createNode( component));
         }
      }
      m_treeModel.setRoot( root);
      m_treeModel.reload();
      expandAll();
      updatePopupItems();
   }

   private void expandAll() {
      for ( int i = 0; i < getRowCount(); i++) {
         expandRow( i);
      }
   }

   /**
    * A node for a component, with child nodes for its parts.
    */
   private static DefaultMutableTreeNode createNode( Object component) {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode( component);
      if ( component instanceof MRParametricPattern) {
         for ( MRLineModelParameters line : ((MRParametricPattern)component).getSimpleLineList()) {
            node.add( new DefaultMutableTreeNode( line));
         }
      }
      if ( component instanceof MRMetaboliteModel) {
         MRMetaboliteModel metabolite = (MRMetaboliteModel)component;
         for ( MRLineModelParameters line : metabolite.getSimpleLineList()) {
            node.add( new DefaultMutableTreeNode( line));
         }
         for ( MRParametricPattern parPat : metabolite.getParametricPatternList()) {
            node.add( createNode( parPat));
         }
         for ( MRNumericPattern numPat : metabolite.getNumericPatternList()) {
            node.add( new DefaultMutableTreeNode( numPat));
         }
      }
      return node;
   }

   /**
    * Position of a kind in the component order: simple lines, parametric patterns, numeric
    * patterns, metabolites.
    */
   private static int kindOrder( Object component) {
      if ( component instanceof MRLineModelParameters) {
         return 0;
      }
      if ( component instanceof MRParametricPattern) {
         return 1;
      }
      if ( component instanceof MRNumericPattern) {
         return 2;
      }
      return 3;
   }

   /**
    * Inserts a component under the root after the last component of its kind (or of the kinds
    * before it) and returns its node.
    */
   private DefaultMutableTreeNode insertComponent( Object component) {
      DefaultMutableTreeNode root = getRootNode();
      int index = 0;
      while ( index < root.getChildCount()
              && kindOrder( ((DefaultMutableTreeNode)root.getChildAt( index)).getUserObject()) <= kindOrder( component)) {
         index++;
      }
      DefaultMutableTreeNode node = createNode( component);
      m_treeModel.insertNodeInto( node, root, index);
      expandPath( new TreePath( node.getPath()));
      makeVisible( new TreePath( node.getPath()));
      return node;
   }

   /**
    * Adds a new simple line with a unique name "Line_n" and tells the listeners (event 1).
    */
   void addSimpleLine() {
      LinkedList<String> names = new LinkedList<>();
      Enumeration e = getRootNode().preorderEnumeration();
      while ( e.hasMoreElements()) {
         names.add( ((DefaultMutableTreeNode)e.nextElement()).getUserObject().toString());
      }
      int n = 1;
      while ( names.contains( "Line_" + n)) {
         n++;
      }
      insertComponent( new MRLineModelParameters( "Line_" + n));
      notifyActionListeners( 1, this, "line added");
   }

   /**
    * Deletes the selected node (not the root) with its parts and tells the listeners (event 2).
    * References to the node or its parts become "Free" first.
    */
   void deleteSelectedNode() {
      TreePath path = getSelectionPath();
      if ( path == null || ((DefaultMutableTreeNode)path.getLastPathComponent()).isRoot()) {
         return;
      }
      Enumeration e = ((DefaultMutableTreeNode)path.getLastPathComponent()).preorderEnumeration();
      while ( e.hasMoreElements()) {
         updatePriorKnowledgeInTreeModel( ((DefaultMutableTreeNode)e.nextElement()).getUserObject().toString(), "Free");
      }
      m_treeModel.removeNodeFromParent( (DefaultMutableTreeNode)path.getLastPathComponent());
      notifyActionListeners( 2, this, "node deleted");
      selectRootNode();
   }

   /**
    * Renames the selected node. null (a cancelled dialog) does nothing, an empty name is refused
    * with a message. The root renames the model (event 7, source the new name), a component
    * renames itself (event 0). Returns whether something was renamed.
    */
   boolean renameSelectedNode( String newName) {
      TreePath path = getSelectionPath();
      if ( path == null || newName == null) {
         return false;
      }
      newName = newName.trim();
      if ( newName.isEmpty()) {
         showMessage( "An empty name is not allowed.");
         return false;
      }
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
      Object obj = node.getUserObject();
      if ( node.isRoot()) {
         node.setUserObject( newName);
         m_treeModel.nodeChanged( node);
         notifyActionListeners( 7, newName, "model renamed");
         return true;
      }
      m_oldNodeNameBeforeRenaming = obj.toString();
      m_newNameAfterRenaming = newName;
      if ( obj instanceof MRFittingParameters) {
         ((MRFittingParameters)obj).setName( newName);
      } else if ( obj instanceof MRParametricPattern) {
         ((MRParametricPattern)obj).setName( newName);
      } else if ( obj instanceof MRNumericPattern) {
         ((MRNumericPattern)obj).setName( newName);
      } else if ( obj instanceof MRMetaboliteModel) {
         ((MRMetaboliteModel)obj).setName( newName);
      }
      m_treeModel.nodeChanged( node);
      notifyActionListeners( 0, this, "node renamed");
      return true;
   }

   /**
    * The fitting parameters of a component: a line is itself one, the others hold theirs.
    */
   static MRFittingParameters getFittingParametersOf( Object obj) {
      if ( obj instanceof MRFittingParameters) {
         return (MRFittingParameters)obj;
      }
      if ( obj instanceof MRParametricPattern) {
         return ((MRParametricPattern)obj).getFittingParameters();
      }
      if ( obj instanceof MRNumericPattern) {
         return ((MRNumericPattern)obj).getFittingParameters();
      }
      if ( obj instanceof MRMetaboliteModel) {
         return ((MRMetaboliteModel)obj).getFittingParameters();
      }
      return null;
   }

   /**
    * Every component of the tree whose references name oldName names newName afterwards.
    */
   public void updatePriorKnowledgeInTreeModel( String oldName, String newName) {
      Enumeration e = getRootNode().preorderEnumeration();
      while ( e.hasMoreElements()) {
         MRFittingParameters p = getFittingParametersOf( ((DefaultMutableTreeNode)e.nextElement()).getUserObject());
         if ( p == null) {
            continue;
         }
         if ( oldName.equals( p.getAreaReference())) {
            p.setAreaReference( newName);
         }
         if ( oldName.equals( p.getOffsetReference())) {
            p.setOffsetReference( newName);
         }
         if ( oldName.equals( p.getGaussianWidthReference())) {
            p.setGaussianWidthReference( newName);
         }
         if ( oldName.equals( p.getPhaseReference())) {
            p.setPhaseReference( newName);
         }
         if ( oldName.equals( p.getLorentzianLineWidthReference())) {
            p.setLorentzianLineWidthReference( newName);
         }
      }
   }

   // The add methods below are called by the model, which reads the tree afterwards: they send
   // no event. A file that cannot be read gets a message and adds nothing.

   public void addMetabolite_From_MPF_File( String path) {
      try {
         insertComponent( MRMetaboliteModel.readModelFile( path));
      } catch ( IOException | RuntimeException e) {
         showMessage( "Cannot read the metabolite file " + path + ": " + e.getMessage());
      }
   }

   public void addParametricPatternFrom_PPF_File( String path) {
      try {
         insertComponent( MRParametricPattern.readModelFile( path));
      } catch ( IOException | RuntimeException e) {
         showMessage( "Cannot read the parametric pattern file " + path + ": " + e.getMessage());
      }
   }

   public void addNumericPatternFrom_NPF_File( File file) {
      try {
         insertComponent( MRNumericPattern.readModelFile( file.getPath()));
      } catch ( IOException | RuntimeException e) {
         showMessage( "Cannot read the numeric pattern file " + file + ": " + e.getMessage());
      }
   }

   public void addNumericPatternFrom_MRUI_File( File file) {
      try {
         addNumericPattern( file, readMRUITextFile( file));
      } catch ( IOException | RuntimeException e) {
         showMessage( "Cannot read the jMRUI file " + file + ": " + e.getMessage());
      }
   }

   public void addNumericPatternFrom_Binary_File( File file) {
      try {
         addNumericPattern( file, SingleVoxelSpectralData.readTdfdfitBinaryFile( file));
      } catch ( IOException | RuntimeException e) {
         showMessage( "Cannot read the binary file " + file + ": " + e.getMessage());
      }
   }

   /**
    * Adds a numeric pattern named after the file (without extension) holding the time-domain
    * signal {real, imaginary}.
    */
   private void addNumericPattern( File file, float[][] signal) {
      MRLineModelSpectralResponse resp = new MRLineModelSpectralResponse( signal[0].length);
      resp.addTimeDomainResponse( signal[0], signal[1]);
      insertComponent( new MRNumericPattern( nameWithoutExtension( file), resp));
   }

   /**
    * The file's name without its extension (a leading dot is kept).
    */
   private static String nameWithoutExtension( File file) {
      String name = file.getName();
      return name.lastIndexOf( '.') > 0 ? name.substring( 0, name.lastIndexOf( '.')) : name;
   }

   /**
    * Reads the time-domain signal {real, imaginary} of a jMRUI text file: header lines
    * ("Key: value", "Signal and FFT", column titles, ...) are skipped; each data line holds at
    * least two numbers, the real and imaginary part. Reading stops after PointsInDataset points
    * when the header gives that number.
    */
   static float[][] readMRUITextFile( File file) throws IOException {
      LinkedList<float[]> points = new LinkedList<>();
      int expected = -1;
      try ( BufferedReader reader = new BufferedReader( new FileReader( file))) {
         for ( String line = reader.readLine(); line != null && points.size() != expected; line = reader.readLine()) {
            String[] tokens = line.trim().split( "\\s+");
            if ( tokens[0].equals( "PointsInDataset:") && tokens.length > 1) {
               expected = (int)Float.parseFloat( tokens[1]);
               continue;
            }
            if ( tokens.length < 2) {
               continue;
            }
            try {
               points.add( new float[] { Float.parseFloat( tokens[0]), Float.parseFloat( tokens[1]) });
            } catch ( NumberFormatException e) {
               // a header line
            }
         }
      }
      if ( points.isEmpty()) {
         throw new IOException( "no data lines");
      }
      float[][] signal = new float[2][points.size()];
      Iterator<float[]> it = points.iterator();
      for ( int i = 0; it.hasNext(); i++) {
         float[] p = it.next();
         signal[0][i] = p[0];
         signal[1][i] = p[1];
      }
      return signal;
   }

   /**
    * Sets the parameter ranges of the model automatically; the selection is restored afterwards
    * so the parameters panel shows the new ranges.
    */
   private void setParameterRangesAutomatically() {
      TreePath path = getSelectionPath();
      model().autoSetParameterRangeValues();
      if ( path != null) {
         clearSelection();
         setSelectionPath( path);
      }
   }

   /**
    * Loads a model file: the model reads it and is named after the file (without extension), the
    * tree is rebuilt, the listeners get event 14.
    */
   void loadModel( File file) {
      try ( RandomAccessFile in = new RandomAccessFile( file, "r")) {
         model().read( in);
      } catch ( IOException e) {
         showMessage( "Cannot read the model file " + file + ": " + e.getMessage());
         return;
      }
      model().setModelSpectrumName( nameWithoutExtension( file));
      setMRModelSpectrum( model());
      notifyActionListeners( 14, this, "model loaded");
   }

   /**
    * Saves the model into a model file (an existing file is overwritten).
    */
   void saveModel( File file) {
      try ( RandomAccessFile out = new RandomAccessFile( file, "rw")) {
         out.setLength( 0);
         model().write( out);
      } catch ( IOException e) {
         showMessage( "Cannot write the model file " + file + ": " + e.getMessage());
      }
   }

   /**
    * The folder &lt;Fit project path&gt;/subFolder, or the user's home when no project path is set.
    */
   private static String startFolder( String subFolder) {
      TDFDFittingDefaults defaults = TDFDFittingDefaults.getInstance();
      defaults.load();
      String path = defaults.getProperty( "Fit project path");
      if ( path == null) {
         return System.getProperty( "user.home");
      }
      return subFolder == null ? path : path + System.getProperty( "file.separator") + subFolder;
   }

   /**
    * Asks for one or more files to open; null when cancelled.
    */
   private File[] chooseFiles( String subFolder, String title) {
      JFileChooser chooser = new JFileChooser( startFolder( subFolder));
      chooser.setDialogTitle( title);
      chooser.setMultiSelectionEnabled( true);
      if ( chooser.showOpenDialog( this) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFiles().length == 0) {
         return null;
      }
      return chooser.getSelectedFiles();
   }

   /**
    * Asks for one model file to open or save; null when cancelled.
    */
   private File[] chooseFile( String title, boolean save) {
      JFileChooser chooser = new JFileChooser( startFolder( null));
      chooser.setDialogTitle( title);
      int result = save ? chooser.showSaveDialog( this) : chooser.showOpenDialog( this);
      if ( result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
         return null;
      }
      return new File[] { chooser.getSelectedFile() };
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
