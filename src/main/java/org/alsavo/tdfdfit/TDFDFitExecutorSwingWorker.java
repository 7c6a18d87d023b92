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

import org.alsavo.tdfdfitNative.tdfdfitNative;

/**
 * Runs one TDFDFit fit off the event dispatch thread. It writes starting values and data, runs the
 * fitting program, moves or deletes the output files, then notifies action listeners. The Integer
 * result is 0 when the call completed and -1 when starting, reading or waiting failed.
 */
public class TDFDFitExecutorSwingWorker extends javax.swing.SwingWorker<Integer, String> {

    public static final int IS_PROCESSING = 0;
    public static final int IS_PERFORMED = 1;
    public static final String IS_PERFORMED_CMD = "TDFDFit computation performed.";
    private final int               m_tdfdfitID;
    private final MRSignalProperties m_MrSignalProperties = MRSignalProperties.getInstance();
    private final SingleVoxelMeasuredSpectralData    m_dataToFit;
    private String                  m_parameterFileName;
    private String                  m_verboseParameterFileName;
    private String                  m_dataFileToFit;
    private String                  m_dataFileToFitBin;
    private String                  m_tdfdfitExecutablePath;
    private final String            m_fileNameBase;
    private boolean                 m_displayIntermediateResults = false;
    private final Vector<ActionListener>    m_listeners = new Vector<>();
    private Process                 m_process;
    private NumericTDFDFitResults   m_tdfdfitResult;

    /**
     * Supports the TDFDFit binary given the TDFDFit thread ID and the data that
     * need to be fit.
     *
     * @param threadID The TDFDFitSwing thread ID defined in the object invoking
     * the TDFDFit fit.
     * @param dataToFit The data that will be fit.
     * @param displayIntermediateResults <tt>true</tt> means that the
     * intermediate results are displayed in gui; <tt>false</tt> otherwise.
     * @param fileNameBase The base name of the file that stores the data.
     */
    public TDFDFitExecutorSwingWorker(final int threadID,
                                        final SingleVoxelMeasuredSpectralData dataToFit,
                                        final boolean displayIntermediateResults,
                                        final String fileNameBase) {
        m_tdfdfitID = threadID;
        m_dataToFit = dataToFit;
        m_displayIntermediateResults = displayIntermediateResults;
        m_fileNameBase = fileNameBase;
        try {
            // Blocks the constructing thread for 40 ms. An interrupt only ends the pause early and
            // is logged.
            Thread.sleep(40);
        } catch (InterruptedException ex) {
            Logger.getLogger(TDFDFitExecutorSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public int getTDFDFitThreadID() {
        return m_tdfdfitID;
    }

    public NumericTDFDFitResults getNumericTDFDFitResults() {
        return m_tdfdfitResult;
    }

    /**
     * Starts TDFDFit and waits for its completion.
     *
     * @param useDLL When <tt>true</tt> the DLL is used; otherwise the binary
     * version is called.
     */
    private int startFit(final boolean useDLL) {
        /**
         * *******************************************************************
         * Retrieve the TDFDFit prototype model spectrum parameters.
         */
        final TDFDFitPrototypeModelSpectrumParameters protoTypeModel
            = TDFDFitPrototypeModelSpectrumParameters.getInstance();

        /**
         * **********************************************************************
         * Write the starting values to a file that will be used by TDFDFit.
         */
        m_parameterFileName
            = protoTypeModel.createTDFDFitStartingValueFiles(m_tdfdfitID);
        CharSequence target = ".par";
        CharSequence replacement = "_verbose.par";
        // String.replace changes every ".par" in the path, not only the extension. Example:
        // "model_3.par" becomes "model_3_verbose.par".
        m_verboseParameterFileName =
            m_parameterFileName.replace(target, replacement);

        /**
         * **********************************************************************
         * Write the data to a file.
         */
        m_dataFileToFitBin
                = m_dataToFit.writeAsTdfdfitFileForFitting(m_fileNameBase + ".bin");
        m_dataFileToFit = protoTypeModel.getModelSpectrumName() + "_"
                + m_tdfdfitID;

        /**
         * **********************************************************************
         * Retrieve program parameters from default properties.
         */
        final TDFDFittingDefaults fittingDefaults
            = TDFDFittingDefaults.getInstance();
        fittingDefaults.load();
        m_tdfdfitExecutablePath
            = fittingDefaults.getProperty("TDFDFit installation path");
        final String tdfdfitExecutableName
            = fittingDefaults.getProperty("TDFDFit executable name");
        String TDFDFitCall;
        // Depending on whether the trailing slash is existent in the 
        // TDFDFit path, proceed appropriately.
        if (!m_tdfdfitExecutablePath.endsWith(System.getProperty("file.separator"))) {
            TDFDFitCall = m_tdfdfitExecutablePath
                + System.getProperty("file.separator")
                + tdfdfitExecutableName;
        } else { // m_tdfdfitExecutablePath ends with "/" (Unix) "\" (Win).
            TDFDFitCall = m_tdfdfitExecutablePath + tdfdfitExecutableName;
        }
        // Arguments to the executable, in order: installation path, data file, parameter file,
        // each one argument, so a path may contain spaces.
        String[] systemCmdToStartFit
            = { TDFDFitCall, m_tdfdfitExecutablePath, m_dataFileToFitBin, m_parameterFileName };
        for (int i = 0; i < systemCmdToStartFit.length; i++) {
            systemCmdToStartFit[i] = generateProperCommand(systemCmdToStartFit[i]);
        }
        /**
         * **********************************************************************
         * Start TDFDFit system call
         */
        if (useDLL == false) {
            System.out.print(".");
            try {
                m_process =
                        new ProcessBuilder(systemCmdToStartFit)
                                .redirectErrorStream(true).start();
                final InputStream in = m_process.getInputStream();
                int c;
                // Reading stdout to end of stream before waiting keeps the child from stalling on
                // a full pipe, and this loop only ends once the child closes its output. Each byte
                // is printed as one char, so multi-byte text appears as separate characters.
                // Standard error is merged into it, so it cannot fill its own pipe.
                while ((c = in.read()) != -1) {
                    System.out.print((char) c);
                }
                // The wait is bounded at 4 seconds and its result is not checked. 0 means exec and
                // reading finished without an exception; the exit code is not read.
                m_process.waitFor(4, TimeUnit.SECONDS);
                in.close();
                return 0;
            } catch (IOException ioX) {
                System.out.println("IOException occurred");
                // This covers an executable that is missing or cannot be started as well as read
                // errors, and the caller gets -1.
                return -1;
            } catch (InterruptedException intX) {
                System.out.println("InterruptedException occurred");
                return -1;
            }
        } else {
            // Run the Java Native Interface.
            // Create a tdfdfitNative object
            new tdfdfitNative();
            // Passes the installation path with a separator appended, the data file and the
            // parameter file, and returns the native result unchanged.
            return tdfdfitNative.tdfdfitNativeCall(
                    m_tdfdfitExecutablePath + System.getProperty("file.separator"),
                    m_dataFileToFitBin,
                    m_parameterFileName);
        }
    }

    public Process getProcess() {
        return m_process;
    }

    /**
     * Polls the stored process until it exits or the timeout passes, and returns true once it has
     * exited. m_process must be set, because exitValue is called on it directly. exitValue throws
     * IllegalThreadStateException while the process still runs, which is how "not finished yet" is
     * detected. Because this is a do-while, a zero or negative timeout still checks once.
     */
    public boolean waitFor(long timeout, TimeUnit unit)
            throws InterruptedException {
        long startTime = System.nanoTime();
        long rem = unit.toNanos(timeout);

        do {
            try {
                m_process.exitValue();
                return true;
            } catch (IllegalThreadStateException ex) {
                if (rem > 0) {
                    // Sleeps 100 ms, or the remaining time plus 1 ms if that is shorter, so the
                    // loop wakes near the deadline. Example: 250 ms left gives 100; 30 ms left
                    // gives 31.
                    Thread.sleep(
                            Math.min(TimeUnit.NANOSECONDS.toMillis(rem) + 1, 100));
                }
            }
            // Remaining time is recomputed from the start rather than decremented, so sleeps that
            // overrun do not add up.
            rem = unit.toNanos(timeout) - (System.nanoTime() - startTime);
        } while (rem > 0);
        return false;
    }

    /**
     * Doubles every backslash and passes all other characters unchanged, so Unix paths are not
     * affected. Example: C:\tdf\run.exe becomes C:\\tdf\\run.exe.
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
     * Always runs the external binary and then moves or deletes the output files, even when the
     * fit returned -1. synchronized shares the monitor with done() and
     * moveDeleteTDFDFitRelatedFiles.
     */
    @Override
    protected synchronized Integer doInBackground() throws Exception {
        // Call TDFDFit
        final int returnValue = startFit(false);
        // Process the results
        moveDeleteTDFDFitRelatedFiles();
        // setProgress fires a "progress" property change, delivered to listeners on the event
        // dispatch thread.
        setProgress(100);
        return returnValue;
    }

    /**
     * Must run after startFit, because the .par and verbose .par names are only set there; while
     * they are still null, new File(null) throws NullPointerException. Output files are looked up
     * in the installation directory as m_fileNameBase plus a fixed extension. Each one is either
     * deleted or moved into the patient database root, depending on its "Delete TDFDFit ..."
     * property. If the database root does not exist, nothing is moved or deleted and every file
     * stays where TDFDFit left it.
     */
    public  synchronized void moveDeleteTDFDFitRelatedFiles() {
        TDFDFittingDefaults fitDef = TDFDFittingDefaults.getInstance();
        fitDef.load();
        String path = fitDef.getProperty("TDFDFit installation path");

        // Get the files that are generated by TDFDFit Patient Database clean-up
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
        // Example: with parameter file "model_3.par" and base "v1", the database copy is named
        // "model_3_v1.par" and the verbose copy "model_3_verbose_v1.par".
        outputFileNamePar = outputFileNamePar.replace(".par", "_" + m_fileNameBase + ".par");
        String outputVerboseParameterStartFileName = verboseParameterStartFile.getName();
        outputVerboseParameterStartFileName
                = outputVerboseParameterStartFileName.replace(".par",
                                                              "_" + m_fileNameBase + ".par");
        if (!path.endsWith(System.getProperty("file.separator"))) {
            path += System.getProperty("file.separator");
        }
        File patDatabasePath = new File(fitDef.getProperty("Patient database root path"));
        // 1.) Copy the .par file back to the Patient Database
        // 1a.) The parameter start value file (.par) is automatically generated within the TDFDFitExecutorSwingWorker 
        //     by calling protoTypeModel.createTDFDFitStartingValueFiles( m_tdfdfitID ).
        if (parameterStartFile.exists() && patDatabasePath.exists()) {
            //Delete the .par file from Database in case this has already been moved there, i.e. in previous runs.
            File outputFile
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + outputFileNamePar);
            // The previous database copy is removed first, so it also disappears when the "yes"
            // branch below deletes the source instead of moving it.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            if (new File(path + outputFileNamePar).exists()) {
                new File(path + outputFileNamePar).delete();
            }
            // Check whether the property "Delete TDFDFit .par file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit .par file") == null) {
                fitDef.setProperty("Delete TDFDFit .par file", "no");
                fitDef.save();
            }
            // Delete or move the parameter FIle
            if (fitDef.getProperty("Delete TDFDFit .par file").compareTo("yes")
                == 0) {
                parameterStartFile.delete();
            } else {
                try {
                    // A failed move is only printed. The file then stays at its source location,
                    // and the remaining files are still processed.
                    Files.move(parameterStartFile.toPath(),
                               new File(patDatabasePath.getPath()
                                        + System.getProperty("file.separator")
                                        + outputFileNamePar).toPath(),
                               StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    System.out.println("Error moving file " + parameterStartFile.toPath());
                }
            }
            File outputVerboseFile
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + outputVerboseParameterStartFileName);
            if (outputVerboseFile.exists()) {
                outputVerboseFile.delete();
            }
            // Check whether the property "Delete TDFDFit verbose .par file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit verbose .par file") == null) {
                fitDef.setProperty("Delete TDFDFit verbose .par file", "no");
                fitDef.save();
            }
            // Delete or move the parameter File
            if (fitDef.getProperty("Delete TDFDFit verbose .par file")
                    .compareTo("yes") == 0) {
                verboseParameterStartFile.delete();
            } else {

                try {
                    Files.move(verboseParameterStartFile.toPath(),
                               new File(patDatabasePath.getPath()
                                        + System.getProperty("file.separator")
                                        + outputVerboseParameterStartFileName).toPath(),
                               StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    System.out.println("Error moving file : " + verboseParameterStartFile.toPath());
                }
            }

        }
        // 2.) Copy file m_fileNameBase + ".bin" to the Patient Database
        // 2a.) The exponential data file (.bin) is automatically generated within the TDFDFitExecutorSwingWorker.
        if (fileDotBin.exists() && patDatabasePath.exists()) {
            //Delete the .bin file from Database in case this has already been moved there, i.e. in previous runs.
            File binfile
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + m_fileNameBase + ".bin");

            if (binfile.exists()) {
                binfile.delete();
            }
            // Check whether the property "Delete TDFDFit .bin file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit .bin file") == null) {
                fitDef.setProperty("Delete TDFDFit .bin file", "no");
                fitDef.save();
            }
            // Delete or copy the .bin file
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
            //Delete the .fit file from Database in case this has already been moved there, i.e. in previous runs.
            File fitfile
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + m_fileNameBase + ".fit");

            if (fitfile.exists()) {
                fitfile.delete();
            }
            // Check whether the property "Delete TDFDFit .bin.fit file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit .bin.fit file") == null) {
                fitDef.setProperty("Delete TDFDFit .bin.fit file", "no");
                fitDef.save();
            }
            // Delete or copy the .fit file
            if (fitDef.getProperty("Delete TDFDFit .bin.fit file").compareTo("yes") == 0) {
                fileDotFit.delete();
            } else {
                try {
                    // When TDFDFit did not write this file, Files.move throws NoSuchFileException,
                    // which is an IOException, so only the error message is printed.
                    Files.move(fileDotFit.toPath(),
                               new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".fit").toPath(),
                               StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    System.out.println("Error moving file : " + fileDotFit.toPath());
                }
            }
            //Delete the .fit0 file from Database in case this has already been moved there, i.e. in previous runs.
            File fitfile0
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + m_fileNameBase + ".fit0");

            if (fitfile0.exists()) {
                fitfile0.delete();
            }
            if (fitDef.getProperty("Delete TDFDFit .bin.fit0 file") == null) {
                fitDef.setProperty("Delete TDFDFit .bin.fit0 file", "no");
            }
            // Delete or copy the .fit0 file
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
            //Delete the .fitres file from Database in case this has already been moved there, i.e. in previous runs.
            File filedotfitres
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + m_fileNameBase + ".fitres");
            if (filedotfitres.exists()) {
                filedotfitres.delete();
            }
            // Check whether the property "Delete TDFDFit .bin.fitres file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit .bin.fitres file") == null) {
                fitDef.setProperty("Delete TDFDFit .bin.fitres file", "no");
                fitDef.save();
            }
            // Delete or copy the .fitres file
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
            //Delete the .org file from Database in case this has already been moved there, i.e. in previous runs.
            File file_dot_org
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + m_fileNameBase + ".org");
            if (file_dot_org.exists()) {
                file_dot_org.delete();
            }
            // Check whether the property "Delete TDFDFit .bin.org file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit .bin.org file") == null) {
                fitDef.setProperty("Delete TDFDFit .bin.org file", "no");
                fitDef.save();
            }
            // Delete or move the .org file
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
            //Delete the .res file from Database in case this has already been moved there, i.e. in previous runs.
            File file_dot_res
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + m_fileNameBase + ".res");
            if (file_dot_res.exists()) {
                file_dot_res.delete();
            }
            // Check whether the property "Delete TDFDFit .bin.res file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit .bin.res file") == null) {
                fitDef.setProperty("Delete TDFDFit .bin.res file", "no");
                fitDef.save();
            }
            // Delete or copy the .res file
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
            //Delete the .cor file from Database in case this has already been moved there, i.e. in previous runs.
            File file_dot_cororg
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + m_fileNameBase + ".cor");
            if (file_dot_cororg.exists()) {
                file_dot_cororg.delete();
            }
            // Check whether the property "Delete TDFDFit .bin.cororg file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit .bin.cororg file") == null) {
                fitDef.setProperty("Delete TDFDFit .bin.cororg file", "no");
                fitDef.save();
            }
            // Delete or copy the .cor file
            if (fitDef.getProperty("Delete TDFDFit .bin.cororg file").compareTo("yes") == 0) {
                fileDotCorOrg.delete();
            } else {
                try {
                    Files.move(fileDotCorOrg.toPath(),
                               new File(patDatabasePath.getPath() + System.getProperty("file.separator") + m_fileNameBase + ".cor").toPath(),
                               StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    System.out.println("Error moving file : " + fileDotCorOrg.toPath());
                }
            }
            //Delete the .exl file from Database in case this has already been moved there, i.e. in previous runs.
            File file_dot_exl
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + m_fileNameBase + ".exl");
            if (file_dot_exl.exists()) {
                file_dot_exl.delete();
            }
            // Check whether the property "Delete TDFDFit .bin.exl file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit .bin.exl file") == null) {
                fitDef.setProperty("Delete TDFDFit .bin.exl file", "no");
                fitDef.save();
            }
            // Delete or copy the .exl file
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
            //Delete the .nln0 file from Database in case this has already been moved there, i.e. in previous runs.
            File file_dot_nln_0
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + m_fileNameBase + ".nln0");
            if (file_dot_nln_0.exists()) {
                file_dot_nln_0.delete();
            }
            // Check whether the property "Delete TDFDFit .bin.nln0 file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit .bin.nln0 file") == null) {
                fitDef.setProperty("Delete TDFDFit .bin.nln0 file", "no");
                fitDef.save();
            }
            // Delete or copy the .nln0 file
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
            //Delete the .mat file from Database in case this has already been moved there, i.e. in previous runs.
            File file_dot_mat
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + m_fileNameBase + ".mat");
            if (file_dot_mat.exists()) {
                file_dot_mat.delete();
            }
            // Check whether the property "Delete TDFDFit .bin.mat file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit .bin.mat file") == null) {
                fitDef.setProperty("Delete TDFDFit .bin.mat file", "no");
                fitDef.save();
            }
            // Delete or copy the .mat file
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
            //Delete the .err file from Database in case this has already been moved there, i.e. in previous runs.
            File file_dot_err
                = new File(patDatabasePath.getPath()
                        + System.getProperty("file.separator")
                        + m_fileNameBase + ".err");
            if (file_dot_err.exists()) {
                file_dot_err.delete();
            }
            // Check whether the property "Delete TDFDFit .bin.err file" exists.
            // If not, create the property and select "no".
            if (fitDef.getProperty("Delete TDFDFit .bin.err file") == null) {
                fitDef.setProperty("Delete TDFDFit .bin.err file", "no");
                fitDef.save();
            }
            // Delete or copy the .err file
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
     * SwingWorker calls done() on the event dispatch thread after doInBackground ends, also when
     * it throws or is cancelled. Listeners are therefore notified whatever the fit's outcome, and
     * the return value must be read with get().
     */
    @Override
    protected synchronized void done() {
        if (m_displayIntermediateResults) {
            // Show the fit result of the data file in a viewer frame.
            TDFDFittingDefaults fittingDefaults = TDFDFittingDefaults.getInstance();
            fittingDefaults.load();
            final String patientDir = fittingDefaults.getProperty("Patient database root path");
            // The viewer path joins the patient database root with m_dataFileToFitBin as returned
            // by writeAsTdfdfitFileForFitting.
            new FitResultViewerFrame(m_MrSignalProperties.getNumberOfSamplePoints(), patientDir
                                                                                     + System.getProperty("file.separator") + m_dataFileToFitBin, "", false);
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) {
            Logger.getLogger(TDFDFitExecutorSwingWorker.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Listeners run synchronously on the event dispatch thread, in the order they were added,
        // with this worker as source and IS_PERFORMED as the event id.
        notifyActionListeners(IS_PERFORMED, IS_PERFORMED_CMD);
    }

    public void addActionListener(final ActionListener e) {
        m_listeners.add(e);
    }

    /**
     * Listeners must not be added from inside a callback, because the running iterator would then
     * throw ConcurrentModificationException.
     */
    private void notifyActionListeners(final int eventType,
            final String actionCommand) {
        final Iterator it = m_listeners.iterator();
        while (it.hasNext()) {
            ((ActionListener) it.next()).actionPerformed(
                    new ActionEvent(this, eventType, actionCommand));
        }
    }

}
