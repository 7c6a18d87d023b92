/*
 * Runs one fit of a single-voxel spectrum with an external fitting program on the calling thread.
 * startTDFDFitSingleThreaded writes the starting-value parameter file and the binary data file,
 * builds the command line from the fitting defaults, and hands it to
 * performTDFDFitFittingInSingleThreadMode. That method echoes the program's merged output until
 * the program closes it, then moveDeleteTDFDFitRelatedFiles moves or deletes each related file,
 * and done optionally opens a result viewer and notifies the registered listeners.
 * startTDFDFitSingleThreaded must run first, because it sets the file names and the ID-suffixed
 * base name that the later steps read.
 */
package org.alsavo.tdfdfit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TDFDFitExecutorVariableModelSingleThreaded {

   /**
    * IS_PROCESSING is what startTDFDFitSingleThreaded returns; IS_PERFORMED is the event id and
    * IS_PERFORMED_CMD the action command sent to listeners once the fit and the file handling have
    * finished.
    */
   public static final int IS_PROCESSING = 0;
   public static final int IS_PERFORMED = 1;
   public static final String IS_PERFORMED_CMD = "TDFDFit computation performed.";

   /**
    * Passed to the prototype model to create the starting-value files, and appended to the file
    * name base so that each fitted spectrum gets its own file names.
    */
   private final int m_tdfdfitID;

   /**
    * Shared singleton whose number of sample points is given to the result viewer in done.
    */
   private final MRSignalProperties m_MrSignalProperties = MRSignalProperties.getInstance();

   private final SingleVoxelMeasuredSpectralData m_dataToFit;
   /**
    * Path returned by the prototype model; set in startTDFDFitSingleThreaded and read again when
    * the files are moved or deleted.
    */
   private String m_parameterFileName;
   /**
    * Built from the parameter file name by replacing every ".par" with "_verbose.par", e.g.
    * "model.par" becomes "model_verbose.par".
    */
   private String m_verboseParameterFileName;
   private String m_dataFileToFit;
   /**
    * The path returned by writeAsTdfdfitFileForFitting, passed to the program and, in done, joined
    * to the patient database root for the viewer.
    */
   private String m_dataFileToFitBin;
   private String m_tdfdfitExecutablePath;

   /**
    * Each call of startTDFDFitSingleThreaded appends "_" and the ID, e.g. "scan" with ID 3 becomes
    * "scan_3", and every output file name is derived from the result.
    */
   private String m_fileNameBase;

   /**
    * When true, done opens a FitResultViewerFrame before notifying listeners.
    */
   private boolean m_displayIntermediateResults = false;

   /**
    * Listeners are called in the order they were added.
    */
   private final Vector<ActionListener> m_listeners = new Vector<ActionListener>();

   /**
    * Only stores the arguments; no file is written and no process is started until
    * startTDFDFitSingleThreaded is called.
    */
   public TDFDFitExecutorVariableModelSingleThreaded(int spectrumID, SingleVoxelMeasuredSpectralData dataToFit, boolean displayIntermediateResults, String fileNameBase) {
      m_tdfdfitID = spectrumID;
      m_dataToFit = dataToFit;
      m_displayIntermediateResults = displayIntermediateResults;
      m_fileNameBase = fileNameBase;
   }

   /**
    * Null until performTDFDFitFittingInSingleThreadMode has started the program.
    */
   private Process m_process;

   public int getTDFDFitSpectrumdID() {
      return m_tdfdfitID;
   }

   private NumericTDFDFitResults m_tdfdfitResult;

   public NumericTDFDFitResults getNumericTDFDFitResults() {
      return m_tdfdfitResult;
   }

   /**
    * Prepares the input files, builds the command and runs the fit to completion before returning.
    * Any exception from the run is logged and the -1/0 status of the run is not passed on, so the
    * return value is IS_PROCESSING in every case.
    */
   public int startTDFDFitSingleThreaded() {
      TDFDFitPrototypeModelSpectrumParameters protoTypeModel = TDFDFitPrototypeModelSpectrumParameters.getInstance();
      m_parameterFileName = protoTypeModel.createTDFDFitStartingValueFiles(m_tdfdfitID);
      CharSequence target = ".par";
      CharSequence replacement = "_verbose.par";
      m_verboseParameterFileName = m_parameterFileName.replace(target, replacement);

      // Must come before the data file is written and before the files are moved, since both use
      // this suffixed base name.
      m_fileNameBase = m_fileNameBase + "_" + m_tdfdfitID;
      m_dataFileToFitBin = m_dataToFit.writeAsTdfdfitFileForFitting(m_fileNameBase + ".bin");

      TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
      // Reloads the defaults on each call, so edits to the settings take effect on the next fit.
      fittingDefaults.load();
      m_tdfdfitExecutablePath = fittingDefaults.getProperty("TDFDFit installation path");
      String tdfdfitExecutableName = fittingDefaults.getProperty("TDFDFit executable name");

      String TDFDFitCall;
      // Adds a separator only when one is missing, e.g. "/opt/tdf" with "tdfdfit" gives
      // "/opt/tdf/tdfdfit", and "/opt/tdf/" gives the same result.
      if (!m_tdfdfitExecutablePath.endsWith(System.getProperty("file.separator"))) {
         TDFDFitCall = m_tdfdfitExecutablePath + System.getProperty("file.separator") + tdfdfitExecutableName;
      } else {
         TDFDFitCall = m_tdfdfitExecutablePath + tdfdfitExecutableName;
      }

      // The command is split on whitespace, so the installation path, data
      // file and parameter file must not contain spaces. The installation path is also passed to
      // the program as its first argument.
      String systemCmdToStartFit = TDFDFitCall + " " + m_tdfdfitExecutablePath + " " + m_dataFileToFitBin + " " + m_parameterFileName;
      // Every backslash in the command is doubled, including those in the Windows paths of the
      // files passed as arguments.
      systemCmdToStartFit = generateProperCommand(systemCmdToStartFit);

      try {
         performTDFDFitFittingInSingleThreadMode(systemCmdToStartFit);
      } catch (Exception ex) {
         Logger.getLogger(TDFDFitExecutorVariableModelSingleThreaded.class.getName()).log(Level.SEVERE, null, ex);
      }
      return IS_PROCESSING;
   }

   public Process getProcess() {
      return m_process;
   }

   /**
    * Copies the command one character at a time and doubles each backslash, e.g. "C:\tdf\run"
    * becomes "C:\\tdf\\run". All other characters pass through unchanged, and an empty command
    * gives an empty string.
    */
   private String generateProperCommand(String cmd) {

      String out = "";
      for (int i = 0; i < cmd.length(); i++) {
         if (cmd.substring(i, i + 1).compareTo("\\") == 0) {
            out = out + "\\\\";
         } else {
            out = out + cmd.substring(i, i + 1);
         }
      }
      return out;
   }

   /**
    * Starts the program from the whitespace-split command and echoes its output byte by byte to
    * standard output until end of stream. Returns -1 on an IOException or InterruptedException, in
    * which case the files are not moved and listeners are not notified. Returns 0 after the file
    * handling and notification.
    */
   public int performTDFDFitFittingInSingleThreadMode(String systemCmdToStartFit) throws Exception {

      System.out.println("Execution thread id : " + m_tdfdfitID + " started.");
      System.out.println("Execution command   : " + systemCmdToStartFit);

      System.out.print(".");
      try {
         // Runs of spaces or tabs count as one separator, so "a  b" yields the two arguments "a"
         // and "b".
         m_process = new ProcessBuilder(systemCmdToStartFit.split("\\s+")).redirectErrorStream(true).start();
         // Standard output, with standard error merged into it, is read until the program closes
         // it. Draining it keeps the child from blocking on a full pipe.
         InputStream in = m_process.getInputStream();
         int c;
         while ((c = in.read()) != -1) {
            // Each byte is cast to a char on its own, so multi-byte output characters appear as
            // separate Latin-1 characters.
            System.out.print((char) c);
         }
         // End of stream has already been reached, so this waits at most four seconds for the
         // process to exit; the result is ignored and the method goes on even if the process is
         // still running.
         m_process.waitFor(4, TimeUnit.SECONDS);
         in.close();
      } catch (IOException ioX) {
         System.out.println("IOException occurred");
         return -1;
      } catch (InterruptedException intX) {
         System.out.println("InterruptedException occurred");
         return -1;
      }

      // Files are handled before done so that listeners and the viewer run only after the outputs
      // have reached their final places.
      moveDeleteTDFDFitRelatedFiles();
      done();
      return 0;
   }

   /**
    * Source files live in the installation path under the base name plus ".bin" and an output
    * suffix. For each file, any same-named target in the patient database root is deleted first.
    * Then a "Delete ..." setting, created as "no" when absent, decides whether the source is
    * deleted or moved there with REPLACE_EXISTING. Move errors are printed and not thrown.
    */
   public synchronized void moveDeleteTDFDFitRelatedFiles() {
      TDFDFittingDefaults fitDef = TDFDFittingDefaults.getInstance();
      fitDef.load();
      String path = fitDef.getProperty("TDFDFit installation path");

      File fileDotBin = new File(path + System.getProperty("file.separator") + m_fileNameBase + ".bin");
      File fileDotFit = new File(path + System.getProperty("file.separator") + m_fileNameBase + ".bin.fit");
      File fileDotFit0 = new File(path + System.getProperty("file.separator") + m_fileNameBase + ".bin.fit0");
      File fileDotFitRes = new File(path + System.getProperty("file.separator") + m_fileNameBase + ".bin.fitres");
      File fileDotOrg = new File(path + System.getProperty("file.separator") + m_fileNameBase + ".bin.org");
      File fileDotRes = new File(path + System.getProperty("file.separator") + m_fileNameBase + ".bin.res");
      File fileDotCorOrg = new File(path + System.getProperty("file.separator") + m_fileNameBase + ".bin.cororg");
      File fileDotExl = new File(path + System.getProperty("file.separator") + m_fileNameBase + ".bin.exl");
      File fileDotNln0 = new File(path + System.getProperty("file.separator") + m_fileNameBase + ".bin.nln0");
      File fileDotMat = new File(path + System.getProperty("file.separator") + m_fileNameBase + ".bin.mat");
      File fileDotErr = new File(path + System.getProperty("file.separator") + m_fileNameBase + ".bin.err");

      File parameterStartFile = new File(m_parameterFileName);
      File verboseParameterStartFile = new File(m_verboseParameterFileName);

      String outputFileNamePar = parameterStartFile.getName();
      // Inserts the base name before the extension, e.g. "model.par" with base "scan_3" becomes
      // "model_scan_3.par", and "model_verbose.par" becomes "model_verbose_scan_3.par".
      outputFileNamePar = outputFileNamePar.replace(".par", ("_" + m_fileNameBase) + ".par");

      String outputVerboseParameterStartFileName = verboseParameterStartFile.getName();
      outputVerboseParameterStartFileName = outputVerboseParameterStartFileName.replace(".par", ("_" + m_fileNameBase) + ".par");

      // The trailing separator is added here for the path-plus-name concatenations below; the File
      // objects above were built with an explicit separator instead.
      if (!path.endsWith(System.getProperty("file.separator"))) {
         path = path + System.getProperty("file.separator");
      }

      // When this directory does not exist, both blocks below are skipped and every file stays
      // where the program left it.
      File patDatabasePath = new File(fitDef.getProperty("Patient database root path"));

      /* *.par
       */
      if (parameterStartFile.exists() && patDatabasePath.exists()) {
         File outputFile = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + outputFileNamePar);
         if (outputFile.exists()) {
            outputFile.delete();
         }
         // Also removes a copy with the target name that may sit in the installation directory.
         if ((new File(path + outputFileNamePar)).exists()) {
            (new File(path + outputFileNamePar)).delete();
         }
         if (fitDef.getProperty("Delete TDFDFit .par file") == null) {
            fitDef.setProperty("Delete TDFDFit .par file", "no");
            fitDef.save();
         }
         // Only the exact, case-sensitive value "yes" deletes; any other value, such as "Yes",
         // moves the file.
         if (fitDef.getProperty("Delete TDFDFit .par file").compareTo("yes") == 0) {
            parameterStartFile.delete();
         } else {
            try {
               Files.move(parameterStartFile.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + outputFileNamePar).toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file " + parameterStartFile.toPath());
            }
         }

         //verbose's
         File outputVerboseFile = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + outputVerboseParameterStartFileName);
         // Unlike the plain parameter file, no same-named copy in the installation directory is
         // removed here.
         if (outputVerboseFile.exists()) {
            outputVerboseFile.delete();
         }
         if (fitDef.getProperty("Delete TDFDFit verbose .par file") == null) {
            fitDef.setProperty("Delete TDFDFit verbose .par file", "no");
            fitDef.save();
         }
         if (fitDef.getProperty("Delete TDFDFit verbose .par file").compareTo("yes") == 0) {
            verboseParameterStartFile.delete();
         } else {
            try {
               Files.move(verboseParameterStartFile.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + outputVerboseParameterStartFileName).toPath(),
                       StandardCopyOption.REPLACE_EXISTING);

            } catch (IOException ex) {
               System.out.println("Error moving file : " + verboseParameterStartFile.toPath());
            }
         }
      }

      /* *. bin */
      if (fileDotBin.exists() && patDatabasePath.exists()) {
         File binfile = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".bin");
         if (binfile.exists()) {
            binfile.delete();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin file") == null) {
            fitDef.setProperty("Delete TDFDFit .bin file", "no");
            fitDef.save();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin file").compareTo("yes") == 0) {
            fileDotBin.delete();
         } else {
            try {
               Files.move(fileDotBin.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".bin").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file : " + fileDotBin.toPath());
            }
         }
         // bin.fit
         File fitfile = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".fit");
         // Targets drop the ".bin" part of the source name, e.g. "scan_3.bin.fit" is moved to
         // "scan_3.fit".
         if (fitfile.exists()) {
            fitfile.delete();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.fit file") == null) {
            fitDef.setProperty("Delete TDFDFit .bin.fit file", "no");
            fitDef.save();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.fit file").compareTo("yes") == 0) {
            fileDotFit.delete();
         } else {
            try {
               Files.move(fileDotFit.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".fit").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file : " + fileDotFit.toPath());
            }
         }
         // bin.fit0
         File fitfile0 = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".fit0");
         if (fitfile0.exists()) {
            fitfile0.delete();
         }
         // As for the other outputs, a missing setting is treated as "no", so the file is moved by
         // default.
         if (fitDef.getProperty("Delete TDFDFit .bin.fit0 file") == null) {
            fitDef.setProperty("Delete TDFDFit .bin.fit0 file", "no");
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.fit0 file").compareTo("yes") == 0) {
            fileDotFit0.delete();
         } else {
            try {
               Files.move(fileDotFit0.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".fit0").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file : " + fileDotFit0.toPath());
            }
         }
         //bin.fitres
         File filedotfitres = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".fitres");
         if (filedotfitres.exists()) {
            filedotfitres.delete();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.fitres file") == null) {
            fitDef.setProperty("Delete TDFDFit .bin.fitres file", "no");
            fitDef.save();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.fitres file").compareTo("yes") == 0) {
            fileDotFitRes.delete();
         } else {
            try {
               Files.move(fileDotFitRes.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".fitres").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file : " + fileDotFitRes.toPath());
            }
         }

         // bin.org
         File file_dot_org = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".org");
         if (file_dot_org.exists()) {
            file_dot_org.delete();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.org file") == null) {
            fitDef.setProperty("Delete TDFDFit .bin.org file", "no");
            fitDef.save();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.org file").compareTo("yes") == 0) {
            fileDotOrg.delete();
         } else {
            try {
               Files.move(fileDotOrg.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".org").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file : " + fileDotOrg.toPath());
            }
         }
         //bin.res
         File file_dot_res = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".res");
         if (file_dot_res.exists()) {
            file_dot_res.delete();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.res file") == null) {
            fitDef.setProperty("Delete TDFDFit .bin.res file", "no");
            fitDef.save();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.res file").compareTo("yes") == 0) {
            fileDotRes.delete();
         } else {
            try {
               Files.move(fileDotRes.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".res").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file : " + fileDotRes.toPath());
            }
         }
         // .cororg 
         File file_dot_cororg = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".cororg");
         if (file_dot_cororg.exists()) {
            file_dot_cororg.delete();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.cororg file") == null) {
            fitDef.setProperty("Delete TDFDFit .bin.cororg file", "no");
            fitDef.save();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.cororg file").compareTo("yes") == 0) {
            fileDotCorOrg.delete();
         } else {
            try {
               Files.move(fileDotCorOrg.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".cororg").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file : " + fileDotCorOrg.toPath());
            }
         }
         //.exl
         File file_dot_exl = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".exl");
         if (file_dot_exl.exists()) {
            file_dot_exl.delete();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.exl file") == null) {
            fitDef.setProperty("Delete TDFDFit .bin.exl file", "no");
            fitDef.save();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.exl file").compareTo("yes") == 0) {
            fileDotExl.delete();
         } else {
            try {
               Files.move(fileDotExl.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".exl").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file : " + fileDotExl.toPath());
            }
         }
         //.nln0
         File file_dot_nln_0 = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".nln0");
         if (file_dot_nln_0.exists()) {
            file_dot_nln_0.delete();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.nln0 file") == null) {
            fitDef.setProperty("Delete TDFDFit .bin.nln0 file", "no");
            fitDef.save();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.nln0 file").compareTo("yes") == 0) {
            fileDotNln0.delete();
         } else {
            try {
               Files.move(fileDotNln0.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".nln0").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file : " + fileDotNln0.toPath());
            }
         }
         //.mat
         File file_dot_mat = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".mat");
         if (file_dot_mat.exists()) {
            file_dot_mat.delete();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.mat file") == null) {
            fitDef.setProperty("Delete TDFDFit .bin.mat file", "no");
            fitDef.save();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.mat file").compareTo("yes") == 0) {
            fileDotMat.delete();
         } else {
            try {
               Files.move(fileDotMat.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".mat").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file : " + fileDotMat.toPath());
            }
         }
         //.err
         File file_dot_err = new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".err");
         // The error file follows the same rule, so with the default setting it is moved into the
         // patient database as "base.err".
         if (file_dot_err.exists()) {
            file_dot_err.delete();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.err file") == null) {
            fitDef.setProperty("Delete TDFDFit .bin.err file", "no");
            fitDef.save();
         }
         if (fitDef.getProperty("Delete TDFDFit .bin.err file").compareTo("yes") == 0) {
            fileDotErr.delete();
         } else {
            try {
               Files.move(fileDotErr.toPath(),
                       new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".err").toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
               System.out.println("Error moving file : " + fileDotErr.toPath());
            }
         }

      }
   }

   /**
    * Synchronized together with moveDeleteTDFDFitRelatedFiles, so the two cannot interleave on the
    * same instance. The viewer path is the patient database root joined with the data file path
    * returned when the data was written.
    */
   protected synchronized void done() {
      if (m_displayIntermediateResults) {
         TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
         fittingDefaults.load();
         String patientDir = fittingDefaults.getProperty("Patient database root path");
         new FitResultViewerFrame(m_MrSignalProperties.getNumberOfSamplePoints(),
                 patientDir + System.getProperty("file.separator") + m_dataFileToFitBin, "", false);
      }
      // Runs on the thread that ran the fit, so listeners must not block it for long.
      notifyActionListeners(IS_PERFORMED, IS_PERFORMED_CMD);
   }

   /**
    * No duplicate check is made, so a listener added twice is called twice for each event.
    */
   public void addActionListener(ActionListener e) {
      m_listeners.add(e);
   }

   /**
    * Each listener gets its own ActionEvent with this executor as the source; an exception thrown
    * by one listener stops the remaining ones from being called.
    */
   private void notifyActionListeners(int eventType, String actionCommand) {

      Iterator it = m_listeners.iterator();
      while (it.hasNext()) {
         ((ActionListener) it.next()).actionPerformed(new ActionEvent(this, eventType, actionCommand));
      }
   }
}
