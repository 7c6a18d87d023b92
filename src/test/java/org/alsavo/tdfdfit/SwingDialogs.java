package org.alsavo.tdfdfit;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives Swing from a test without hanging on modal dialogs: actions that may open one run later
 * on the event dispatch thread (EDT), the showing dialog is found and answered.
 */
final class SwingDialogs {

   /**
    * Exceptions thrown by the actions run through later(), to be checked after each test.
    */
   private static final List<Throwable> EDT_FAILURES = new ArrayList<>();

   private SwingDialogs() {
   }

   /**
    * Waits until the EDT has handled everything posted before; returns also while a modal dialog
    * is showing, whose loop handles the events.
    */
   static void settle() throws Exception {
      SwingUtilities.invokeAndWait( () -> { });
   }

   /**
    * Runs an action that opens no dialog on the EDT and waits for it.
    */
   static void onEdt( Runnable action) throws Exception {
      SwingUtilities.invokeAndWait( action);
   }

   /**
    * Runs an action that may open a modal dialog on the EDT; returns when it ended or its dialog shows.
    */
   static void later( Runnable action) throws Exception {
      SwingUtilities.invokeLater( () -> {
         try {
            action.run();
         } catch ( RuntimeException | Error e) {
            synchronized ( EDT_FAILURES) {
               EDT_FAILURES.add( e);
            }
            throw e;
         }
      });
      settle();
   }

   static void click( AbstractButton button) throws Exception {
      later( button::doClick);
   }

   static List<Throwable> takeEdtFailures() {
      synchronized ( EDT_FAILURES) {
         List<Throwable> failures = new ArrayList<>( EDT_FAILURES);
         EDT_FAILURES.clear();
         return failures;
      }
   }

   /**
    * The first component of the type (and name, unless null) under root.
    */
   static <T extends Component> T find( Container root, Class<T> type, String name) {
      for ( Component c : root.getComponents()) {
         if ( type.isInstance( c) && ( name == null || name.equals( c.getName()))) {
            return type.cast( c);
         }
         if ( c instanceof Container) {
            T found = find( (Container)c, type, name);
            if ( found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /**
    * The component of the type held by a showing dialog; fails after 10 s.
    */
   static <T extends Component> T inShowingDialog( Class<T> type) throws Exception {
      AtomicReference<T> found = new AtomicReference<>();
      long end = System.currentTimeMillis() + 10_000;
      while ( System.currentTimeMillis() < end) {
         onEdt( () -> {
            for ( Window w : Window.getWindows()) {
               if ( w instanceof JDialog && w.isShowing() && found.get() == null) {
                  found.set( find( (JDialog)w, type, null));
               }
            }
         });
         if ( found.get() != null) {
            return found.get();
         }
         Thread.sleep( 50);
      }
      return fail( "No dialog with a " + type.getSimpleName() + " shows.");
   }

   /**
    * Answers the showing file chooser with the file.
    */
   static void chooseFile( File file) throws Exception {
      JFileChooser chooser = inShowingDialog( JFileChooser.class);
      onEdt( () -> {
         if ( chooser.isMultiSelectionEnabled()) {
            chooser.setSelectedFiles( new File[] { file });
         } else {
            chooser.setSelectedFile( file);
         }
         chooser.approveSelection();
      });
      settle();
   }

   /**
    * Answers the showing option pane with its first button (OK), after typing input into its text
    * field unless input is null; returns the pane's message.
    */
   static String answer( String input) throws Exception {
      JOptionPane pane = inShowingDialog( JOptionPane.class);
      String message = String.valueOf( pane.getMessage());
      onEdt( () -> {
         if ( input != null) {
            find( pane, JTextField.class, null).setText( input);
         }
         find( pane, JButton.class, null).doClick();
      });
      settle();
      return message;
   }

   /**
    * Closes every window; returns the messages (or titles) of the dialogs that were still showing.
    */
   static List<String> disposeAll() throws Exception {
      List<String> dialogs = new ArrayList<>();
      // Closing a modal dialog lets the code behind it go on, which may open the next one.
      for ( int round = 0; round < 10; round++) {
         List<Window> showing = new ArrayList<>();
         onEdt( () -> {
            for ( Window w : Window.getWindows()) {
               if ( w instanceof JDialog && w.isShowing()) {
                  JOptionPane pane = find( (JDialog)w, JOptionPane.class, null);
                  dialogs.add( pane != null ? String.valueOf( pane.getMessage()) : ((JDialog)w).getTitle());
                  showing.add( w);
               }
            }
            showing.forEach( Window::dispose);
         });
         settle();
         if ( showing.isEmpty()) {
            break;
         }
      }
      onEdt( () -> {
         for ( Window w : Window.getWindows()) {
            w.dispose();
         }
      });
      return dialogs;
   }
}
