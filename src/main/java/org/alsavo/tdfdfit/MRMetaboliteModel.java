package org.alsavo.tdfdfit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;

/**
 * A metabolite: lines, parametric patterns and numeric patterns fitted together as one
 * component. Its own fitting parameters (area as a factor, offset, widths, phase) act on the sum
 * of its parts. The metabolite has one name, the name of its fitting parameters.
 */
public class MRMetaboliteModel
{
    /**
     * The metabolite's own parameters; their name is the metabolite's name.
     */
    private MRFittingParameters m_fittingParameters;

    private LinkedList<MRLineModelParameters> m_simpleLineList = new LinkedList<MRLineModelParameters>();
    private LinkedList<MRParametricPattern> m_parametricPatternList = new LinkedList<MRParametricPattern>();
    private LinkedList<MRNumericPattern> m_numericPatternList = new LinkedList<MRNumericPattern>();

    /**
     * The pattern last given to addParametericPattern (also when it was already held), which
     * receives the lines of addLineToLatestAddedParametricPattern.
     */
    private MRParametricPattern m_latestAddedParametricPattern;

    public MRMetaboliteModel()
    {
        m_fittingParameters = new MRFittingParameters();
    }

    /**
     * Deep copy: the fitting parameters and every part are copied.
     */
    public MRMetaboliteModel(MRMetaboliteModel other)
    {
        m_fittingParameters = new MRFittingParameters(other.m_fittingParameters);
        for (MRLineModelParameters line : other.m_simpleLineList)
        {
            m_simpleLineList.add(new MRLineModelParameters(line));
        }
        for (MRParametricPattern parPat : other.m_parametricPatternList)
        {
            MRParametricPattern copy = new MRParametricPattern(parPat);
            m_parametricPatternList.add(copy);
            if (parPat == other.m_latestAddedParametricPattern)
            {
                m_latestAddedParametricPattern = copy;
            }
        }
        for (MRNumericPattern numPat : other.m_numericPatternList)
        {
            m_numericPatternList.add(new MRNumericPattern(numPat));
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

    // The adds below skip a part this metabolite already holds, so repeated reading of the tree
    // does not hold a part twice.

    public void addMRLineModelParameters(MRLineModelParameters line)
    {
        if (!m_simpleLineList.contains(line))
        {
            m_simpleLineList.add(line);
        }
    }

    public void addParametericPattern(MRParametricPattern parPat)
    {
        if (!m_parametricPatternList.contains(parPat))
        {
            m_parametricPatternList.add(parPat);
        }
        m_latestAddedParametricPattern = parPat;
    }

    /**
     * @param name the name the pattern is filed under in the tree (its own name)
     */
    public void addNumericPattern(String name, MRNumericPattern numPat)
    {
        if (!m_numericPatternList.contains(numPat))
        {
            m_numericPatternList.add(numPat);
        }
    }

    /**
     * Adds a line to the parametric pattern last given to addParametericPattern; without such a
     * pattern the line is dropped.
     * @param name the line's name
     */
    public void addLineToLatestAddedParametricPattern(String name, MRLineModelParameters line)
    {
        if (m_latestAddedParametricPattern != null)
        {
            m_latestAddedParametricPattern.addSimpleLine(line);
        }
    }

    public LinkedList<MRLineModelParameters> getSimpleLineList()
    {
        return m_simpleLineList;
    }

    public LinkedList<MRParametricPattern> getParametricPatternList()
    {
        return m_parametricPatternList;
    }

    public LinkedList<MRNumericPattern> getNumericPatternList()
    {
        return m_numericPatternList;
    }

    /**
     * Clears the parametric patterns (their lines are re-added from the tree), then empties the
     * lists. The fitting parameters stay.
     */
    public void clear()
    {
        for (MRParametricPattern parPat : m_parametricPatternList)
        {
            parPat.clear();
        }
        m_simpleLineList.clear();
        m_parametricPatternList.clear();
        m_numericPatternList.clear();
        m_latestAddedParametricPattern = null;
    }

    /**
     * Sum of the responses of the lines, parametric patterns and numeric patterns, then the
     * metabolite's own fitting parameters applied.
     */
    public MRLineModelSpectralResponse getSpectralResponse(MRSignalProperties props)
    {
        int points = props.getNumberOfSamplePoints();
        MRLineModelSpectralResponse resp = new MRLineModelSpectralResponse(points);
        resp.setMRSignalProperties(props);
        for (MRLineModelParameters line : m_simpleLineList)
        {
            MRLineModelSpectralResponse part = new MRLineModelSpectralResponse(line, props);
            resp.addTimeDomainResponse(part.getAbsorptionChannelTD(), part.getDispersionChannelTD());
        }
        for (MRParametricPattern parPat : m_parametricPatternList)
        {
            MRLineModelSpectralResponse part = parPat.getSpectralResponse(props);
            resp.addTimeDomainResponse(part.getAbsorptionChannelTD(), part.getDispersionChannelTD());
        }
        for (MRNumericPattern numPat : m_numericPatternList)
        {
            MRLineModelSpectralResponse part = numPat.getDynamicSpectralResponse(props);
            resp.addTimeDomainResponse(part.getAbsorptionChannelTD(), part.getDispersionChannelTD());
        }
        resp.applyFittingParameters(m_fittingParameters);
        return resp;
    }

    /**
     * Asks for an NPF file and writes this metabolite's spectral response into it as a numeric
     * pattern.
     */
    public void exportMetaboliteModelAsNumericalPattern()
    {
        MRNumericPattern.exportAsNumericPattern(getName(), getSpectralResponse(MRSignalProperties.getInstance()));
    }

    /**
     * Asks for a file in <Fit project path>/Metabolites and writes this metabolite there as an
     * MPF file. Cancelling writes nothing.
     */
    public void exportMetaboliteModel()
    {
        File file = MRNumericPattern.chooseFileToSave("Metabolites", "Select a metabolite file");
        if (file != null)
        {
            writeModelFile(file.getAbsolutePath());
        }
    }

    /**
     * Writes all lines of the metabolite, its own and those of its parametric patterns, as a
     * TDFDFit .pat text file. Numeric patterns have no place in a .pat file.
     */
    public void writeMetaboliteAsTDFDFitDotPatFile(String path)
    {
        LinkedList<MRLineModelParameters> lines = new LinkedList<MRLineModelParameters>(m_simpleLineList);
        for (MRParametricPattern parPat : m_parametricPatternList)
        {
            lines.addAll(parPat.getSimpleLineList());
        }
        MRParametricPattern.writeDotPatFile(path, lines);
    }

    /**
     * Writes "<MRMetaboliteModel>", the fitting parameters, the lines, the parametric patterns, the
     * numeric patterns (each in its own write() form) and "</MRMetaboliteModel>". IOExceptions are
     * dropped.
     */
    public void write(RandomAccessFile out)
    {
        try
        {
            out.writeUTF("<MRMetaboliteModel>");
            m_fittingParameters.write(out);
            for (MRLineModelParameters line : m_simpleLineList)
            {
                line.write(out);
            }
            for (MRParametricPattern parPat : m_parametricPatternList)
            {
                parPat.write(out);
            }
            for (MRNumericPattern numPat : m_numericPatternList)
            {
                numPat.write(out);
            }
            out.writeUTF("</MRMetaboliteModel>");
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Reads the body written by write(); the caller has consumed the opening tag. The first
     * "<MRFittingParameters>" block is the metabolite's own, each further one is a line.
     */
    public void read(RandomAccessFile in) throws IOException
    {
        m_simpleLineList.clear();
        m_parametricPatternList.clear();
        m_numericPatternList.clear();
        m_latestAddedParametricPattern = null;
        in.readUTF();
        m_fittingParameters.read(in);
        for (String tag = in.readUTF(); tag.compareTo("</MRMetaboliteModel>") != 0; tag = in.readUTF())
        {
            if (tag.compareTo("<MRFittingParameters>") == 0)
            {
                MRLineModelParameters line = new MRLineModelParameters();
                line.read(in);
                m_simpleLineList.add(line);
            }
            if (tag.compareTo("<MRParametricPattern>") == 0)
            {
                MRParametricPattern parPat = new MRParametricPattern();
                parPat.read(in);
                addParametericPattern(parPat);
            }
            if (tag.compareTo("<MRNumericPattern>") == 0)
            {
                MRNumericPattern numPat = new MRNumericPattern();
                numPat.read(in);
                m_numericPatternList.add(numPat);
            }
        }
    }

    /**
     * Writes an MPF file: exactly what write() writes.
     */
    public void writeModelFile(String path)
    {
        MRParametricPattern.writeComponentFile(path, this::write);
    }

    public static MRMetaboliteModel readModelFile(String path) throws IOException
    {
        try (RandomAccessFile in = new RandomAccessFile(path, "r"))
        {
            MRParametricPattern.checkOpeningTag(in, "<MRMetaboliteModel>", path);
            MRMetaboliteModel metMod = new MRMetaboliteModel();
            metMod.read(in);
            return metMod;
        }
    }
}
