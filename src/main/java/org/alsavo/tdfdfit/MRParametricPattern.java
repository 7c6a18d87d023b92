package org.alsavo.tdfdfit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A parametric pattern: a group of lines that is fitted as one component. Its own fitting
 * parameters (area as a factor, offset, widths, phase) act on the sum of its lines. The pattern
 * has one name, the name of its fitting parameters.
 */
public class MRParametricPattern
{
    /**
     * The pattern's own parameters; their name is the pattern's name.
     */
    private MRFittingParameters m_fittingParameters;

    private LinkedList<MRLineModelParameters> m_simpleLineList = new LinkedList<MRLineModelParameters>();

    public MRParametricPattern()
    {
        m_fittingParameters = new MRFittingParameters();
    }

    public MRParametricPattern(String name)
    {
        m_fittingParameters = new MRFittingParameters(name);
    }

    /**
     * Deep copy: the fitting parameters and every line are copied.
     */
    public MRParametricPattern(MRParametricPattern other)
    {
        m_fittingParameters = new MRFittingParameters(other.m_fittingParameters);
        for (MRLineModelParameters line : other.m_simpleLineList)
        {
            m_simpleLineList.add(new MRLineModelParameters(line));
        }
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
     * Adds the line unless this very object is already held, so repeated reading of the tree does
     * not hold a line twice.
     */
    public void addSimpleLine(MRLineModelParameters line)
    {
        if (!m_simpleLineList.contains(line))
        {
            m_simpleLineList.add(line);
        }
    }

    public LinkedList<MRLineModelParameters> getSimpleLineList()
    {
        return m_simpleLineList;
    }

    /**
     * Empties the line list; the fitting parameters stay.
     */
    public void clear()
    {
        m_simpleLineList.clear();
    }

    /**
     * Sum of the lines' time-domain signals, then the pattern's own fitting parameters applied.
     */
    public MRLineModelSpectralResponse getSpectralResponse(MRSignalProperties props)
    {
        MRLineModelSpectralResponse resp = new MRLineModelSpectralResponse(props.getNumberOfSamplePoints());
        resp.setMRSignalProperties(props);
        for (MRLineModelParameters line : m_simpleLineList)
        {
            MRLineModelSpectralResponse lineResp = new MRLineModelSpectralResponse(line, props);
            resp.addTimeDomainResponse(lineResp.getAbsorptionChannelTD(), lineResp.getDispersionChannelTD());
        }
        resp.applyFittingParameters(m_fittingParameters);
        return resp;
    }

    /**
     * Asks for an NPF file and writes this pattern's spectral response into it as a numeric
     * pattern.
     */
    public void exportParametricPatternAsNumericalPattern()
    {
        MRNumericPattern.exportAsNumericPattern(getName(), getSpectralResponse(MRSignalProperties.getInstance()));
    }

    /**
     * Writes "<MRParametricPattern>", the fitting parameters, the lines and "</MRParametricPattern>".
     * IOExceptions are dropped.
     */
    public void write(RandomAccessFile out)
    {
        try
        {
            out.writeUTF("<MRParametricPattern>");
            m_fittingParameters.write(out);
            for (MRLineModelParameters line : m_simpleLineList)
            {
                line.write(out);
            }
            out.writeUTF("</MRParametricPattern>");
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Reads the body written by write(); the caller has consumed the opening tag. The first
     * "<MRFittingParameters>" block is the pattern's own, each further one is a line.
     */
    public void read(RandomAccessFile in) throws IOException
    {
        m_simpleLineList.clear();
        in.readUTF();
        m_fittingParameters.read(in);
        for (String tag = in.readUTF(); tag.compareTo("</MRParametricPattern>") != 0; tag = in.readUTF())
        {
            if (tag.compareTo("<MRFittingParameters>") == 0)
            {
                MRLineModelParameters line = new MRLineModelParameters();
                line.read(in);
                m_simpleLineList.add(line);
            }
        }
    }

    /**
     * Writes a PPF file: exactly what write() writes.
     */
    public void writeModelFile(String path)
    {
        writeComponentFile(path, this::write);
    }

    public static MRParametricPattern readModelFile(String path) throws IOException
    {
        try (RandomAccessFile in = new RandomAccessFile(path, "r"))
        {
            checkOpeningTag(in, "<MRParametricPattern>", path);
            MRParametricPattern parPat = new MRParametricPattern();
            parPat.read(in);
            return parPat;
        }
    }

    /**
     * Writes the pattern's lines as a TDFDFit .pat text file.
     */
    public void writeParPatternAsTDFDFitDotPatFile(String path)
    {
        writeDotPatFile(path, m_simpleLineList);
    }

    /**
     * Writes a .pat text file of the given lines (offsets shifted by df*N/2), creating the parent
     * folder. IOExceptions are reported and otherwise dropped.
     */
    static void writeDotPatFile(String path, List<MRLineModelParameters> lines)
    {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        try
        {
            TextFileWriter writer = new TextFileWriter(new FileWriter(path));
            writer.setNumberFormat("0.00000000E00");
            writer.writeStringLn("start_pattern");
            writer.writeString("number_of_lines ");
            writer.writeIntegerLn(lines.size());
            writer.writeStringLn("parameters");
            writer.writeStringLn("name   line_type     area         frequency     gauss_width       zero_phase    lorentz_width");

            MRSignalProperties mrCond = MRSignalProperties.getInstance();
            float offsetShift = mrCond.getFrequencyScale() * mrCond.getNumberOfSamplePoints() / 2.0F;
            int cntr = 1;
            Iterator<MRLineModelParameters> it = lines.iterator();
            while (it.hasNext())
            {
                MRLineModelParameters linPar = it.next();
                writer.writeString("Line_" + cntr++); writer.writeTab();
                writer.writeString("voigt"); writer.writeTab();
                writer.writeFloat(linPar.getArea()); writer.writeTab();
                writer.writeFloat(linPar.getOffset() + offsetShift); writer.writeTab();
                writer.writeFloat(linPar.getGaussianWidth()); writer.writeTab();
                writer.writeFloat(linPar.getPhase()); writer.writeTab();
                writer.writeFloatLn(linPar.getLorentzianLineWidth());
            }
            writer.writeStringLn("end_of_pattern");
            writer.flush();
            writer.close();
        }
        catch (IOException ex)
        {
            System.out.println("Error writing pattern file " + path + ": " + ex.getMessage());
        }
    }

    /**
     * Writes one component (pattern, numeric pattern or metabolite) alone into a new file with
     * the component's write(), creating the parent folder. Used for PPF, NPF and MPF files.
     */
    static void writeComponentFile(String path, Consumer<RandomAccessFile> componentWriter)
    {
        File file = new File(path).getAbsoluteFile();
        if (file.getParentFile() != null)
        {
            file.getParentFile().mkdirs();
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
        {
            out.setLength(0);
            componentWriter.accept(out);
        }
        catch (IOException ex)
        {
            System.out.println("Error writing model file " + path + ": " + ex.getMessage());
        }
    }

    /**
     * Reads the first tag of a component file and throws if it is not the expected one.
     */
    static void checkOpeningTag(RandomAccessFile in, String expected, String path) throws IOException
    {
        String tag = in.readUTF();
        if (tag.compareTo(expected) != 0)
        {
            throw new IOException(path + " does not start with " + expected);
        }
    }
}
