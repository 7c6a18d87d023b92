/*
 * Holds the settings for one fitting pass: which model parameters are free, the algorithm and
 * fit-type codes, the weighting, the iteration count, the truncation and skip points, and a list
 * of sample-index ranges. Ranges live in two parallel vectors of minima and maxima, where index i
 * of each forms one range, and m_fittingRanges caches their common length. Adding, inserting and
 * removing change both lists together and then refresh that count. Both constructors size their
 * defaults from the MRSignalProperties singleton, so it must hold the right sample count before a
 * step is built. write() and read() stream the fields in one fixed order between an opening and a
 * closing tag string.
 */
package org.alsavo.tdfdfit;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class MRFitStrategyStep
{
    /**
     * This is a field initializer, so both constructors start with CONJUGATE_GRADIENTS, and read()
     * overwrites it.
     */
    private int m_fitAlgorithmType = CONJUGATE_GRADIENTS;

    /**
     * Starts at the sample count in both constructors, and MRFitStrategy.setTDTruncation sets it
     * on every step at once.
     */
    private int m_truncateTDSignalAfterPointNumber;

    /**
     * The no-argument constructor leaves this at the Java default of 0, and the flag constructor
     * sets 0 explicitly.
     */
    private int m_ignoreFirstSamplePointsNumber;

    private boolean m_fitArea;
    private boolean m_fitOffset;
    private boolean m_fitGauss;
    private boolean m_fitPhase;
    private boolean m_fitLorentz;

    private boolean m_applyLineShapeFit;

    private int m_leastSquaresWeightingType;

    private boolean m_applyConvolution;

    private int m_numberOfIterations;

    private int m_fittingType;

    /**
     * Cached range count that write() uses as its loop bound, so it must equal the size of both
     * vectors.
     */
    private int m_fittingRanges;
    private Vector<Integer> m_minimumRangeValue;
    private Vector<Integer> m_maximumRangeValue;

    public final static int UNIFORM_LS_WEIGHTING = 0;
    public final static int NON_UNIFORM_LS_WEIGHTING = 1;

    public final static int RANDOMN = 1;
    public final static int CONJUGATE_GRADIENTS = 2;

    /**
     * Codes for m_fittingType. setFittingType stores any int, so only these five values match a
     * named type.
     */
    public final static int ABSORPTION_CHANNEL_FIT = 0;
    public final static int DISPERSION_CHANNEL_FIT = 1;
    public final static int COMPLEX_FIT = 2;
    public final static int MAGNITUDE_FIT = 3;
    public final static int POWER_FIT = 4;

    /**
     * Default step: all five parameters free, complex fit, uniform weighting, 100 iterations, and
     * one range covering every sample point, from 0 to the sample count.
     */
    public MRFitStrategyStep()
    {
        MRSignalProperties cond = MRSignalProperties.getInstance();
        m_truncateTDSignalAfterPointNumber = cond.getNumberOfSamplePoints();

        m_fitArea = true;
        m_fitOffset = true;
        m_fitGauss = true;
        m_fitPhase = true;
        m_fitLorentz = true;

        m_applyLineShapeFit = false;

        m_leastSquaresWeightingType = UNIFORM_LS_WEIGHTING;

        m_applyConvolution = false;

        m_numberOfIterations = 100;

        m_truncateTDSignalAfterPointNumber = MRSignalProperties.getInstance().getNumberOfSamplePoints();

        m_fittingType = COMPLEX_FIT;

        m_minimumRangeValue = new Vector<Integer>();
        m_maximumRangeValue = new Vector<Integer>();

        m_fittingRanges = 1;

        m_minimumRangeValue.add(new Integer(0));
        m_maximumRangeValue.add(new Integer(cond.getNumberOfSamplePoints()));
    }

    /**
     * Unlike the no-argument constructor, this one starts with a single range that lies inside the
     * signal instead of covering the whole of it.
     */
    public MRFitStrategyStep(boolean fitArea, boolean fitOffset,
                             boolean fitGauss, boolean fitPhase,
                             boolean fitLorentz)
    {
        MRSignalProperties cond = MRSignalProperties.getInstance();
        m_truncateTDSignalAfterPointNumber = cond.getNumberOfSamplePoints();

        m_ignoreFirstSamplePointsNumber = 0;

        m_fitArea = fitArea;
        m_fitOffset = fitOffset;
        m_fitGauss = fitGauss;
        m_fitPhase = fitPhase;
        m_fitLorentz = fitLorentz;

        m_applyLineShapeFit = false;

        m_leastSquaresWeightingType = UNIFORM_LS_WEIGHTING;

        m_applyConvolution = false;

        m_numberOfIterations = 100;

        m_truncateTDSignalAfterPointNumber = MRSignalProperties.getInstance().getNumberOfSamplePoints();

        m_fittingType = COMPLEX_FIT;

        m_minimumRangeValue = new Vector<Integer>();
        m_maximumRangeValue = new Vector<Integer>();

        // The int cast truncates toward zero. With 1024 sample points the range is 470 to 800, and
        // with 1000 it is 458 (from 458.98) to 781 (from 781.25).
        m_minimumRangeValue.add(new Integer((int) (0.458984375 * cond.getNumberOfSamplePoints())));
        m_maximumRangeValue.add(new Integer((int) (0.78125 * cond.getNumberOfSamplePoints())));

        m_fittingRanges = 1;
    }

    public void setIgnoreFirstSamplePointsNumber(int ignore)
    {
        m_ignoreFirstSamplePointsNumber = ignore;
    }
    public int getIgnoreFirstSamplePointsNumber()
    {
        return m_ignoreFirstSamplePointsNumber;
    }

    public void setFitAlgorithType(int fitType) {
        m_fitAlgorithmType = fitType;
    }

    public int getFitAlgorithType() {
        return m_fitAlgorithmType;
    }

    public void setTruncateAfterPointNumber(int truncate) {
        m_truncateTDSignalAfterPointNumber = truncate;
    }

    public int getTruncateAfterPointNumber() {
        return m_truncateTDSignalAfterPointNumber;
    }

    public void setFitArea(boolean fitArea) {
        m_fitArea = fitArea;
    }

    public boolean getFitArea() {
        return m_fitArea;
    }

    public void setFitOffset(boolean fitOffset) {
        m_fitOffset = fitOffset;
    }

    public boolean getFitOffset() {
        return m_fitOffset;
    }

    public void setFitGauss(boolean fitGauss) {
        m_fitGauss = fitGauss;
    }

    public boolean getFitGauss() {
        return m_fitGauss;
    }

    public void setFitPhase(boolean fitPhase) {
        m_fitPhase = fitPhase;
    }

    public boolean getFitPhase() {
        return m_fitPhase;
    }

    public void setFitLorentz(boolean fitLorentz) {
        m_fitLorentz = fitLorentz;
    }

    public boolean getFitLorentz() {
        return m_fitLorentz;
    }

    public void setApplyLineShapeFit(boolean doLineShapeFit) {
        m_applyLineShapeFit = doLineShapeFit;
    }

    public boolean getApplyLineShapeFit() {
        return m_applyLineShapeFit;
    }

    public void setLeastSquaresWeightingType(int weightingType) {
        m_leastSquaresWeightingType = weightingType;
    }

    public int getLeastSquaresWeightingType() {
        return m_leastSquaresWeightingType;
    }

    public void setApplyConvolution(boolean apply)
    {
        m_applyConvolution = apply;
    }

    public boolean getApplyConvolution() {
        return m_applyConvolution;
    }

    public void setNumberOfIterations(int iterNumber) {
        m_numberOfIterations = iterNumber;
    }

    public int getNumberOfIterations() {
        return m_numberOfIterations;
    }

    public void setFittingType(int fittingType) {
        m_fittingType = fittingType;
    }

    public int getFittingType() {
        return m_fittingType;
    }

    /**
     * Appends the pair at the end, storing the values as given without comparing the minimum with
     * the maximum.
     */
    public void addFittingRange(int minimum, int maximum) {
        m_minimumRangeValue.add(new Integer(minimum));
        m_maximumRangeValue.add(new Integer(maximum));
        m_fittingRanges = m_minimumRangeValue.size();
    }

     /**
      * Shifts the range at index and all later ones up by one. An index equal to the current count
      * appends, and a larger one makes Vector throw before either list changes.
      */
     public void insertFittingRange(int index, int minimum, int maximum) {
       m_minimumRangeValue.insertElementAt(new Integer(minimum), index);
       m_maximumRangeValue.insertElementAt(new Integer(maximum), index);
       m_fittingRanges = m_minimumRangeValue.size();
     }

     /**
      * Same effect as deleteFittingRange: both lists drop the pair at index, and later ranges move
      * down by one.
      */
     public void removeFittingRange(int index) {
         m_minimumRangeValue.removeElementAt(index);
         m_maximumRangeValue.removeElementAt(index);
         m_fittingRanges = m_minimumRangeValue.size();
     }

    /**
     * Leaves zero ranges, so write() then stores a count of 0 and getNumberOfRanges() returns 0.
     */
    public void deleteAllFittingRanges()
    {
        m_minimumRangeValue.clear();
        m_maximumRangeValue.clear();
        m_fittingRanges = m_minimumRangeValue.size();
    }

    public int getFittingRangeMaximum(int number) {
        return m_maximumRangeValue.get(number).intValue();
    }

    public int getFittingRangeMinimum(int number) {
        return m_minimumRangeValue.get(number).intValue();
    }

    /**
     * Changes only the maximum list, so the count and the pairing stay as they are, and the index
     * must already exist.
     */
    public void setFittingRangeMaximum(int number, int maximum)
    {
        m_maximumRangeValue.set(number, new Integer(maximum));
    }
    public void setFittingRangeMinimum(int number, int minimum)
    {
        m_minimumRangeValue.set(number, new Integer(minimum));
    }

    public void deleteFittingRange(int number) {
        m_minimumRangeValue.remove(number);
        m_maximumRangeValue.remove(number);
        m_fittingRanges = m_minimumRangeValue.size();
    }

    /**
     * Counts from the maximum list, which has the same length as the minimum list.
     */
    public int getNumberOfRanges()
    {
        if (m_maximumRangeValue != null)
        {
            return m_maximumRangeValue.size();
        }
        return 0;
    }


    /**
     * Fields are read in exactly the order write() emits them. Changing the order or adding a
     * field in one method without the other misreads every stored step. Ranges are cleared first
     * so the stored ranges replace the current ones. A read error is passed on to the caller,
     * which must then drop this part-read step.
     */
    void read(RandomAccessFile in) throws IOException
    {
        m_minimumRangeValue.clear();
        m_maximumRangeValue.clear();

        // The opening tag is read only to move past it, and its text is not compared.
        in.readUTF();

        m_fitAlgorithmType = in.readInt();

        m_truncateTDSignalAfterPointNumber = in.readInt();

        m_ignoreFirstSamplePointsNumber = in.readInt();

        m_fitArea = in.readBoolean();

        m_fitOffset = in.readBoolean();

        m_fitGauss = in.readBoolean();

        m_fitPhase = in.readBoolean();

        m_fitLorentz = in.readBoolean();

        m_applyLineShapeFit = in.readBoolean();

        m_leastSquaresWeightingType = in.readInt();

        m_applyConvolution = in.readBoolean();

        m_numberOfIterations = in.readInt();

        m_fittingType = in.readInt();

        // The stored count sets how many minimum and maximum pairs follow, and a count of 0 or
        // less reads no pairs.
        m_fittingRanges = in.readInt();

        for (int i = 0; i < m_fittingRanges; i++)
        {
            m_minimumRangeValue.add(new Integer(in.readInt()));
            m_maximumRangeValue.add(new Integer(in.readInt()));
        }

        // Recomputing the count from the list size makes a negative stored count end up as 0.
        m_fittingRanges = m_minimumRangeValue.size();

        // The closing tag is likewise skipped without comparison, leaving the stream at the next
        // step or at MRFitStrategy's closing tag.
        in.readUTF();
    }

    /**
     * Each range is written as a minimum followed by its maximum. The loop relies on
     * m_fittingRanges matching the list sizes. A write error is passed on to the caller.
     */
    void write(RandomAccessFile out) throws IOException
    {
        out.writeUTF("<MRFitStrategyStep>");

        out.writeInt(m_fitAlgorithmType);

        out.writeInt(m_truncateTDSignalAfterPointNumber);

        out.writeInt(m_ignoreFirstSamplePointsNumber);

        out.writeBoolean(m_fitArea);

        out.writeBoolean(m_fitOffset);

        out.writeBoolean(m_fitGauss);

        out.writeBoolean(m_fitPhase);

        out.writeBoolean(m_fitLorentz);

        out.writeBoolean(m_applyLineShapeFit);

        out.writeInt(m_leastSquaresWeightingType);

        out.writeBoolean(m_applyConvolution);

        out.writeInt(m_numberOfIterations);

        out.writeInt(m_fittingType);

        out.writeInt(m_fittingRanges);

        for (int i = 0; i < m_fittingRanges; i++)
        {
            // Each Integer is unboxed to an int here, matching the readInt() pairs in read().
            out.writeInt(m_minimumRangeValue.get(i));
            out.writeInt(m_maximumRangeValue.get(i));
        }

        out.writeUTF("</MRFitStrategyStep>");
    }
}
