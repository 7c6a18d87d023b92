package org.alsavo.tdfdfit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import javax.swing.JFileChooser;

/**
 * A numeric pattern: a stored time-domain signal (for example a measured or exported
 * spectrum) fitted as one component. Its fitting parameters (area as a factor, offset, widths,
 * phase) act on the stored signal. The pattern has one name, the name of its fitting parameters;
 * its number of points is the length of the stored signal.
 */
public class MRNumericPattern
{
    /**
     * The pattern's own parameters; their name is the pattern's name.
     */
    private MRFittingParameters m_fittingParameters;

    /**
     * The stored time-domain signal, real and imaginary part.
     */
    private float[] m_absorptionChannelTD;
    private float[] m_dispersionChannelTD;

    /**
     * A zero signal of the current number of sample points, to be replaced by read().
     */
    public MRNumericPattern()
    {
        m_fittingParameters = new MRFittingParameters();
        int points = MRSignalProperties.getInstance().getNumberOfSamplePoints();
        m_absorptionChannelTD = new float[points];
        m_dispersionChannelTD = new float[points];
    }

    /**
     * Stores a copy of the time-domain signal of resp.
     */
    public MRNumericPattern(String name, MRLineModelSpectralResponse resp)
    {
        m_fittingParameters = new MRFittingParameters(name);
        m_absorptionChannelTD = resp.getAbsorptionChannelTD().clone();
        m_dispersionChannelTD = resp.getDispersionChannelTD().clone();
    }

    /**
     * Deep copy: the fitting parameters and the stored signal are copied.
     */
    public MRNumericPattern(MRNumericPattern other)
    {
        m_fittingParameters = new MRFittingParameters(other.m_fittingParameters);
        m_absorptionChannelTD = other.m_absorptionChannelTD.clone();
        m_dispersionChannelTD = other.m_dispersionChannelTD.clone();
    }

    public String getName()
    {
        return m_fittingParameters.getName();
    }

    public void setName(String name)
    {
        m_fittingParameters.setName(name);
    }

    @Override
    public String toString()
    {
        return getName();
    }

    public MRFittingParameters getFittingParameters()
    {
        return m_fittingParameters;
    }

    /**
     * Copies every value of par, its name included.
     */
    public void setFittingParameters(MRFittingParameters par)
    {
        m_fittingParameters.setFittingParameters(par);
    }

    /**
     * A numeric pattern holds no parts, so there is nothing to empty: the stored signal is kept,
     * as the model is re-read from tree nodes holding this same object.
     */
    public void clear()
    {
    }

    /**
     * The stored signal, cut or padded with zeros to the number of sample points, with the
     * pattern's fitting parameters applied.
     */
    public MRLineModelSpectralResponse getDynamicSpectralResponse(MRSignalProperties props)
    {
        int points = props.getNumberOfSamplePoints();
        MRLineModelSpectralResponse resp = new MRLineModelSpectralResponse(points);
        resp.setMRSignalProperties(props);
        resp.addTimeDomainResponse(Arrays.copyOf(m_absorptionChannelTD, points), Arrays.copyOf(m_dispersionChannelTD, points));
        resp.applyFittingParameters(m_fittingParameters);
        return resp;
    }

    /**
     * Writes the stored time-domain signal, cut or padded with zeros to the number of sample
     * points as the model uses it, in the .bin layout, creating the parent folder. An existing
     * file is kept unless overwrite is set.
     */
    public void writeNumericPatternAsTDFDFitDotBinFile(String path, boolean overwrite)
    {
        File file = new File(path).getAbsoluteFile();
        if (file.exists() && !overwrite)
        {
            return;
        }
        if (file.getParentFile() != null)
        {
            file.getParentFile().mkdirs();
        }
        try
        {
            int points = MRSignalProperties.getInstance().getNumberOfSamplePoints();
            SingleVoxelSpectralData.writeTdfdfitBinaryFile(file.getPath(), Arrays.copyOf(m_absorptionChannelTD, points),
                                                           Arrays.copyOf(m_dispersionChannelTD, points));
        }
        catch (IOException ex)
        {
            System.out.println("Error writing numeric pattern file " + path + ": " + ex.getMessage());
        }
    }

    /**
     * Writes "<MRNumericPattern>", the fitting parameters, the number of points, the (real,
     * imaginary) pairs of the stored signal and "</MRNumericPattern>". IOExceptions are dropped.
     */
    public void write(RandomAccessFile out)
    {
        try
        {
            out.writeUTF("<MRNumericPattern>");
            m_fittingParameters.write(out);
            out.writeInt(m_absorptionChannelTD.length);
            for (int i = 0; i < m_absorptionChannelTD.length; i++)
            {
                out.writeFloat(m_absorptionChannelTD[i]);
                out.writeFloat(m_dispersionChannelTD[i]);
            }
            out.writeUTF("</MRNumericPattern>");
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Reads the body written by write(); the caller has consumed the opening tag.
     */
    public void read(RandomAccessFile in) throws IOException
    {
        in.readUTF();
        m_fittingParameters.read(in);
        int points = in.readInt();
        m_absorptionChannelTD = new float[points];
        m_dispersionChannelTD = new float[points];
        for (int i = 0; i < points; i++)
        {
            m_absorptionChannelTD[i] = in.readFloat();
            m_dispersionChannelTD[i] = in.readFloat();
        }
        in.readUTF();
    }

    /**
     * Writes an NPF file: exactly what write() writes.
     */
    public void writeModelFile(String path)
    {
        MRParametricPattern.writeComponentFile(path, this::write);
    }

    public static MRNumericPattern readModelFile(String path) throws IOException
    {
        try (RandomAccessFile in = new RandomAccessFile(path, "r"))
        {
            MRParametricPattern.checkOpeningTag(in, "<MRNumericPattern>", path);
            MRNumericPattern numPat = new MRNumericPattern();
            numPat.read(in);
            return numPat;
        }
    }

    /**
     * Asks for a file in <Fit project path>/Numeric_Patterns and writes there an NPF file holding
     * the time-domain signal of resp under the given name. Cancelling writes nothing.
     */
    public static void exportAsNumericPattern(String name, MRLineModelSpectralResponse resp)
    {
        File file = chooseFileToSave("Numeric_Patterns", "Select a numeric pattern file");
        if (file != null)
        {
            new MRNumericPattern(name, resp).writeModelFile(file.getAbsolutePath());
        }
    }

    /**
     * Opens a save dialog in <Fit project path>/subFolder; returns the chosen file, or null when
     * the dialog is cancelled.
     */
    static File chooseFileToSave(String subFolder, String title)
    {
        TDFDFittingDefaults defaults = TDFDFittingDefaults.getInstance();
        defaults.load();
        String dir = defaults.getProperty("Fit project path") + System.getProperty("file.separator") + subFolder
                     + System.getProperty("file.separator");
        JFileChooser fileChooser = new JFileChooser(dir);
        fileChooser.setName(title);
        fileChooser.setDialogTitle(title);
        if (fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
        {
            return fileChooser.getSelectedFile();
        }
        return null;
    }
}
