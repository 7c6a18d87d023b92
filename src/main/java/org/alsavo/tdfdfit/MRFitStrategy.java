/*
 * Holds the application's single ordered list of fit strategy steps and saves or restores it as a
 * tagged binary block in a RandomAccessFile. getInstance() builds the list on its first call with
 * five preset steps, and later calls return the same object, so every caller edits one shared
 * list. The bulk setters push one value, a full-length fitting range or a truncation point, into
 * every step. write() and read() hand each step's fields to MRFitStrategyStep in list order.
 */
package org.alsavo.tdfdfit;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class MRFitStrategy
{
  private MRFitStrategy()
  {
    // Five presets, with flags given as area, offset, Gauss, phase and Lorentz: area alone, then
    // offset with phase, area again, then area with Gauss and Lorentz, and last every parameter.
    // Each step reads its sample count from MRSignalProperties at this moment.
    m_fittingStrategySteps = new Vector<MRFitStrategyStep>();
    m_fittingStrategySteps.add(new MRFitStrategyStep(true, false, false, false, false));
    m_fittingStrategySteps.add(new MRFitStrategyStep(false, true, false, true, false));
    m_fittingStrategySteps.add(new MRFitStrategyStep(true, false, false, false, false));
    m_fittingStrategySteps.add(new MRFitStrategyStep(true, false, true, false, true));
    m_fittingStrategySteps.add(new MRFitStrategyStep(true, true, true, true, true));
  }

  public static MRFitStrategy getInstance()
  {
    if (theInstance == null)
    {
      theInstance = new MRFitStrategy();
    }

    return theInstance;
  }

  /**
   * Replaces the ranges of every step with the single range 0 to numberOfSamplePoints, so 1024
   * leaves each step with exactly the range [0, 1024].
   */
  public void setDefaultFittingRanges(int numberOfSamplePoints)
  {
    for (int i = 0; i < m_fittingStrategySteps.size(); i++)
    {
      MRFitStrategyStep stratStep = m_fittingStrategySteps.get(i);

      stratStep.deleteAllFittingRanges();
      stratStep.addFittingRange(0, numberOfSamplePoints);
    }
  }

  /**
   * Layout is the opening tag, the step count, each step in list order, then the closing tag.
   * read() expects exactly this order. A write error is passed on to the caller.
   */
  public void write(RandomAccessFile writer) throws IOException
  {
    writer.writeUTF("<MRFitStrategy>");

    writer.writeInt(m_fittingStrategySteps.size());

    for (int i = 0; i < m_fittingStrategySteps.size(); i++)
    {
      m_fittingStrategySteps.get(i).write(writer);
    }

    writer.writeUTF("</MRFitStrategy>");
  }

  /**
   * Clears the steps first. If the opening tag does not match or the file cannot be read to the
   * closing tag, the previous steps are put back and an IOException is thrown.
   */
  public void read(RandomAccessFile reader) throws IOException
  {
    // The copy is taken before clearing so that a failed read can hand back the old list
    // unchanged.
    Vector<MRFitStrategyStep> previousSteps = new Vector<MRFitStrategyStep>(m_fittingStrategySteps);
    m_fittingStrategySteps.clear();

    try
    {
      String tag = reader.readUTF();
      if (tag.compareTo("<MRFitStrategy>") == 0)
      {
        int fitStategySteps = reader.readInt();
        // For a file made by write(), the inner loop reads all the steps in one pass and the next
        // string is the closing tag, so this body runs once.
        while (tag.compareTo("</MRFitStrategy>") != 0)
        {
          for (int i = 0; i < fitStategySteps; i++)
          {
            MRFitStrategyStep fitStratStep = new MRFitStrategyStep();
            fitStratStep.read(reader);
            m_fittingStrategySteps.add(fitStratStep);
          }

          tag = reader.readUTF();
        }
      }
      else
      {
        throw new IOException("Not a fit strategy: " + tag);
      }
    }
    catch (IOException ex)
    {
      m_fittingStrategySteps = previousSteps;
      throw ex;
    }
  }

  /**
   * The index is zero-based, and an index outside 0 to size-1 makes Vector throw
   * ArrayIndexOutOfBoundsException.
   */
  public MRFitStrategyStep getFitStrategyStep(int strategyStepNumber)
  {
    return m_fittingStrategySteps.get(strategyStepNumber);
  }

  public void addFitStrategyStep(MRFitStrategyStep strategyStep)
  {
    m_fittingStrategySteps.add(strategyStep);
  }

  public void removeFitStrategyStep(int index) {
    m_fittingStrategySteps.removeElementAt(index);
  }

  public void insertFitStrategyStep(int index,
                                    MRFitStrategyStep mrFitStrat) {
    m_fittingStrategySteps.insertElementAt(mrFitStrat, index);
  }


  /**
   * Sets the same truncation point on every step and overrides any per-step value set earlier.
   */
  public void setTDTruncation(int truncate) {

    for (int i = 0; i < m_fittingStrategySteps.size(); i++) {
      MRFitStrategyStep step = m_fittingStrategySteps.get(i);

      step.setTruncateAfterPointNumber(truncate);
    }
  }

  public int getNumberOfFitStrategySteps() {
    return m_fittingStrategySteps.size();
  }

  private static MRFitStrategy theInstance = null;
  private Vector<MRFitStrategyStep> m_fittingStrategySteps;

  private int m_currentFittingStrategyStep = 1;
}
