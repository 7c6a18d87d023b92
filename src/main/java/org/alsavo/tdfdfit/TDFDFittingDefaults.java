package org.alsavo.tdfdfit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The program's settings: the user's settings file <user.home>/.AlsaVo/TDFDFittingDefaults.properties
 * read over the defaults shipped with the program. In the shipped defaults "${user.home}" stands
 * for the user's home folder.
 */
public class TDFDFittingDefaults extends java.util.Properties {

   private static TDFDFittingDefaults theInstance = null;

   private final LinkedList<ActionListener> m_actionListeners = new LinkedList<ActionListener>();

   private TDFDFittingDefaults() {
   }

   public static TDFDFittingDefaults getInstance() {
      if ( theInstance == null) {
         theInstance = new TDFDFittingDefaults();
      }
      return theInstance;
   }

   private File getSettingsFile() {
      return new File( System.getProperty( "user.home") + File.separator + ".AlsaVo"
                       + File.separator + "TDFDFittingDefaults.properties");
   }

   /**
    * Puts the shipped defaults and then the user's settings into this table. They are read into
    * a fresh table first, so a reader meanwhile never finds a setting missing.
    */
   public void load() {
      java.util.Properties loaded = new java.util.Properties();
      try ( InputStream in = TDFDFittingDefaults.class.getResourceAsStream( "TDFDFittingDefaults.properties")) {
         loaded.load( in);
      } catch ( IOException e) {
         System.out.println( "Error reading the default settings.");
      }
      String home = System.getProperty( "user.home");
      for ( String key : loaded.stringPropertyNames()) {
         loaded.setProperty( key, loaded.getProperty( key).replace( "${user.home}", home));
      }
      File settings = getSettingsFile();
      if ( settings.exists()) {
         try ( InputStream in = new FileInputStream( settings)) {
            loaded.load( in);
         } catch ( IOException e) {
            System.out.println( "Error reading " + settings);
         }
      }
      putAll( loaded);
   }

   /**
    * Writes this table into the user's settings file and tells the listeners.
    */
   public void save() {
      File settings = getSettingsFile();
      settings.getParentFile().mkdirs();
      try ( OutputStream out = new FileOutputStream( settings)) {
         store( out, "TDFDFit settings");
      } catch ( IOException e) {
         System.out.println( "Error writing " + settings);
      }
      Iterator<ActionListener> it = m_actionListeners.iterator();
      while ( it.hasNext()) {
         it.next().actionPerformed( new ActionEvent( this, 0, "settings saved"));
      }
   }

   public void addActionListener( ActionListener listener) {
      m_actionListeners.add( listener);
   }
}
