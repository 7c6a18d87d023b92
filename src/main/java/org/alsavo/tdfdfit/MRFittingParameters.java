/*
 * Holds one component's five fit parameters with their ranges and reference strings, copies them
 * from another instance, counts how many are fitted, and stores them as a binary record in a
 * RandomAccessFile. write() puts out an opening tag, the name, fifteen floats, five references and
 * a closing tag. read() expects the caller to have consumed the opening tag and takes the rest
 * back in the same order, so the two methods must change together. The five reference values are
 * copied by setFittingParameters but are not part of the record.
 */
package org.alsavo.tdfdfit;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The fitting parameters of one model component: area, offset, Gaussian width, phase and
 * Lorentzian width, each with a minimum, a maximum and a prior-knowledge reference. A reference
 * is "Free" or the name of the component whose parameter this one follows.
 */
public class MRFittingParameters {

   /**
    * Stays as it is here unless a constructor or setName changes it; getNumberOfParametersToFit
    * also counts a reference equal to this name as fitted, and toString returns it.
    */
   private String m_name = "";

   /**
    * Area starts at 1.0 and the other four values at Java's default 0.0f, though
    * MRLineModelParameters sets the Lorentzian width to 5.0 in two of its constructors.
    */
   private float m_area = 1.0f;
   private float m_offset;
   private float m_gaussianWidth;
   private float m_phase;
   private float m_lorentzianWidth;

   /**
    * The setters store any float, so nothing here keeps a value inside its range or a minimum
    * below its maximum. These defaults differ from DefaultFittingParameterRangeValues; for
    * example, phase runs from -180 to 180 here but from -30 to 30 there.
    */
   private float m_minimumArea = 0.0f;
   private float m_maximumArea = 100.0f;
   private float m_minimumOffset = -10.0f;
   private float m_maximumOffset = 10.0f;
   private float m_minimumGaussianWidth = 0.0f;
   private float m_maximumGaussianWidth = 10.0f;
   private float m_minimumPhase = -180.0f;
   private float m_maximumPhase = 180.0f;
   private float m_minimumLorentzianWidth = 0.0f;
   private float m_maximumLorentzianWidth = 10.0f;

   /**
    * All five start as "Free", so a new instance counts 5 parameters to fit.
    */
   private String m_areaReference = "Free";
   private String m_offsetReference = "Free";
   private String m_gaussianWidthReference = "Free";
   private String m_phaseReference = "Free";
   private String m_lorentzianWidthReference = "Free";

   /**
    * The values set from random forest predictions.
    */
   private float m_areaReferenceVal;
   /**
    * Copied by setFittingParameters but neither written nor read, so after a write and read they
    * keep whatever the reading object held before.
    */
   private float m_offsetReferenceVal;
   private float m_gaussianWidthReferenceVal;
   private float m_phaseReferenceVal;
   private float m_lorentzianWidthReferenceVal;

   public MRFittingParameters() {
   }

   /**
    * Sets only the name; every value, range and reference keeps its field default.
    */
   public MRFittingParameters( String name) {
      m_name = name;
   }

   /**
    * All fields are primitives or immutable Strings, so after this copy, later changes to either
    * object do not reach the other.
    */
   public MRFittingParameters( MRFittingParameters fitPar) {
      setFittingParameters( fitPar);
   }

   /**
    * Copies every value of fitPar, its name included.
    */
   public void setFittingParameters( MRFittingParameters fitPar) {
      // Reads the other object's private fields directly; a null fitPar throws
      // NullPointerException here, before any field has changed.
      m_name = fitPar.m_name;
      m_area = fitPar.m_area;
      m_offset = fitPar.m_offset;
      m_gaussianWidth = fitPar.m_gaussianWidth;
      m_phase = fitPar.m_phase;
      m_lorentzianWidth = fitPar.m_lorentzianWidth;
      m_minimumArea = fitPar.m_minimumArea;
      m_maximumArea = fitPar.m_maximumArea;
      m_minimumOffset = fitPar.m_minimumOffset;
      m_maximumOffset = fitPar.m_maximumOffset;
      m_minimumGaussianWidth = fitPar.m_minimumGaussianWidth;
      m_maximumGaussianWidth = fitPar.m_maximumGaussianWidth;
      m_minimumPhase = fitPar.m_minimumPhase;
      m_maximumPhase = fitPar.m_maximumPhase;
      m_minimumLorentzianWidth = fitPar.m_minimumLorentzianWidth;
      m_maximumLorentzianWidth = fitPar.m_maximumLorentzianWidth;
      m_areaReference = fitPar.m_areaReference;
      m_offsetReference = fitPar.m_offsetReference;
      m_gaussianWidthReference = fitPar.m_gaussianWidthReference;
      m_phaseReference = fitPar.m_phaseReference;
      m_lorentzianWidthReference = fitPar.m_lorentzianWidthReference;
      m_areaReferenceVal = fitPar.m_areaReferenceVal;
      m_offsetReferenceVal = fitPar.m_offsetReferenceVal;
      m_gaussianWidthReferenceVal = fitPar.m_gaussianWidthReferenceVal;
      m_phaseReferenceVal = fitPar.m_phaseReferenceVal;
      m_lorentzianWidthReferenceVal = fitPar.m_lorentzianWidthReferenceVal;
   }

   /**
    * A parameter is fitted when its reference is "Free" or the component itself; a parameter
    * that follows another component is not.
    */
   public int getNumberOfParametersToFit() {
      int number = 0;
      String[] references = { m_areaReference, m_offsetReference, m_gaussianWidthReference,
                              m_phaseReference, m_lorentzianWidthReference};
      for ( int i = 0; i < references.length; i++) {
         // Example: for the name "NAA" with references "Free", "NAA", "Free", "Cr", "Free" the
         // count is 1+1+1+0+1 = 4. A null reference, which the setters accept, makes compareTo
         // throw NullPointerException.
         if ( references[i].compareTo( "Free") == 0 || references[i].compareTo( m_name) == 0) {
            number++;
         }
      }
      return number;
   }

   /**
    * Writes the opening tag, the name, the values, ranges and references, and the closing tag.
    */
   public void write( RandomAccessFile out) {
      // An IOException at any step stops the record where it is and is not passed on to the
      // caller.
      try {
         // writeUTF writes a two-byte length and then modified UTF-8, which readUTF in read()
         // expects.
         out.writeUTF( "<MRFittingParameters>");
         out.writeUTF( m_name);
         // Fifteen four-byte floats, 60 bytes in all: the five values, then the minimum and
         // maximum for area, offset, Gaussian width, phase and Lorentzian width; read() takes them
         // back in exactly this order.
         float[] values = { m_area, m_offset, m_gaussianWidth, m_phase, m_lorentzianWidth,
                            m_minimumArea, m_maximumArea, m_minimumOffset, m_maximumOffset,
                            m_minimumGaussianWidth, m_maximumGaussianWidth, m_minimumPhase, m_maximumPhase,
                            m_minimumLorentzianWidth, m_maximumLorentzianWidth};
         for ( int i = 0; i < values.length; i++) {
            out.writeFloat( values[i]);
         }
         out.writeUTF( m_areaReference);
         out.writeUTF( m_offsetReference);
         out.writeUTF( m_gaussianWidthReference);
         out.writeUTF( m_phaseReference);
         out.writeUTF( m_lorentzianWidthReference);
         out.writeUTF( "</MRFittingParameters>");
      } catch ( IOException e) {
      }
   }

   /**
    * Reads what write() wrote after the opening tag, which the caller has consumed.
    */
   public void read( RandomAccessFile in) throws IOException {
      // The caller must already have consumed the opening tag. If the file ends partway through,
      // an EOFException is thrown and the fields read so far stay changed.
      m_name = in.readUTF();
      m_area = in.readFloat();
      m_offset = in.readFloat();
      m_gaussianWidth = in.readFloat();
      m_phase = in.readFloat();
      m_lorentzianWidth = in.readFloat();
      m_minimumArea = in.readFloat();
      m_maximumArea = in.readFloat();
      m_minimumOffset = in.readFloat();
      m_maximumOffset = in.readFloat();
      m_minimumGaussianWidth = in.readFloat();
      m_maximumGaussianWidth = in.readFloat();
      m_minimumPhase = in.readFloat();
      m_maximumPhase = in.readFloat();
      m_minimumLorentzianWidth = in.readFloat();
      m_maximumLorentzianWidth = in.readFloat();
      m_areaReference = in.readUTF();
      m_offsetReference = in.readUTF();
      m_gaussianWidthReference = in.readUTF();
      m_phaseReference = in.readUTF();
      m_lorentzianWidthReference = in.readUTF();
      // Reads the closing tag and discards it without comparing its text, so a record laid out
      // differently is not detected here.
      in.readUTF();
   }

   /**
    * Returns only the name, so anything that shows this object through toString, such as a Swing
    * list or combo box, shows the component name.
    */
   @Override
   public String toString() {
      return m_name;
   }

   public String getName() { return m_name; }
   public void setName( String name) { m_name = name; }

   public float getArea() { return m_area; }
   public void setArea( float area) { m_area = area; }
   public float getOffset() { return m_offset; }
   public void setOffset( float offset) { m_offset = offset; }
   public float getGaussianWidth() { return m_gaussianWidth; }
   public void setGaussianWidth( float gaussianWidth) { m_gaussianWidth = gaussianWidth; }
   public float getPhase() { return m_phase; }
   public void setPhase( float phase) { m_phase = phase; }
   public float getLorentzianLineWidth() { return m_lorentzianWidth; }
   public void setLorentzianWidth( float lorentzianWidth) { m_lorentzianWidth = lorentzianWidth; }

   public float getMinimumArea() { return m_minimumArea; }
   public void setMinimumArea( float value) { m_minimumArea = value; }
   public float getMaximumArea() { return m_maximumArea; }
   public void setMaximumArea( float value) { m_maximumArea = value; }
   public float getMinimumOffset() { return m_minimumOffset; }
   public void setMinimumOffset( float value) { m_minimumOffset = value; }
   public float getMaximumOffset() { return m_maximumOffset; }
   public void setMaximumOffset( float value) { m_maximumOffset = value; }
   public float getMinimumGaussianWidth() { return m_minimumGaussianWidth; }
   public void setMinimumGaussianWidth( float value) { m_minimumGaussianWidth = value; }
   public float getMaximumGaussianWidth() { return m_maximumGaussianWidth; }
   public void setMaximumGaussianWidth( float value) { m_maximumGaussianWidth = value; }
   public float getMinimumPhase() { return m_minimumPhase; }
   public void setMinimumPhase( float value) { m_minimumPhase = value; }
   public float getMaximumPhase() { return m_maximumPhase; }
   public void setMaximumPhase( float value) { m_maximumPhase = value; }
   public float getMinimumLorentzianWidth() { return m_minimumLorentzianWidth; }
   public void setMinimumLorentzianWidth( float value) { m_minimumLorentzianWidth = value; }
   public float getMaximumLorentzianWidth() { return m_maximumLorentzianWidth; }
   public void setMaximumLorentzianWidth( float value) { m_maximumLorentzianWidth = value; }

   /**
    * A reference equal to neither "Free" nor this component's name makes the parameter follow that
    * component, and getNumberOfParametersToFit leaves it out.
    */
   public String getAreaReference() { return m_areaReference; }
   public void setAreaReference( String reference) { m_areaReference = reference; }
   public String getOffsetReference() { return m_offsetReference; }
   public void setOffsetReference( String reference) { m_offsetReference = reference; }
   public String getGaussianWidthReference() { return m_gaussianWidthReference; }
   public void setGaussianWidthReference( String reference) { m_gaussianWidthReference = reference; }
   public String getPhaseReference() { return m_phaseReference; }
   public void setPhaseReference( String reference) { m_phaseReference = reference; }
   public String getLorentzianLineWidthReference() { return m_lorentzianWidthReference; }
   public void setLorentzianLineWidthReference( String reference) { m_lorentzianWidthReference = reference; }

   public void setAreaReferenceVal( float value) { m_areaReferenceVal = value; }
   public void setOffsetReferenceVal( float value) { m_offsetReferenceVal = value; }
   public void setGaussianWidthReferenceVal( float value) { m_gaussianWidthReferenceVal = value; }
   public void setPhaseReferenceVal( float value) { m_phaseReferenceVal = value; }
   public void setLorenzianWidthReferenceVal( float value) { m_lorentzianWidthReferenceVal = value; }
}
