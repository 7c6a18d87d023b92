package org.alsavo.tdfdfit;

import java.awt.Color;
import java.util.Random;
import org.alsavo.xyplot.Curve;
import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * The complex signal of a model part in the time domain (TD) and the frequency domain (FD).
 * Absorption is the real part, dispersion the imaginary part. The FD is the FFT of the TD,
 * shifted so that frequency 0 stands at index N/2: a line with offset f (in points) peaks at
 * index N/2 + f. The number of points must be a power of two.
 */
public class MRLineModelSpectralResponse {

   private float[] m_absorptionChannelTD;
   private float[] m_dispersionChannelTD;
   private float[] m_absorptionChannelFD;
   private float[] m_dispersionChannelFD;
   private float[] m_xaxis;

   private MRSignalProperties m_MRSignalProperties = MRSignalProperties.getInstance();

   private Color m_curveColor = Color.black;

   /**
    * A zero signal of the given number of points.
    */
   public MRLineModelSpectralResponse( int points) {
      m_absorptionChannelTD = new float[points];
      m_dispersionChannelTD = new float[points];
      m_absorptionChannelFD = new float[points];
      m_dispersionChannelFD = new float[points];
      autoSetXaxis();
   }

   /**
    * The signal of one line with the number of points of the signal properties.
    */
   public MRLineModelSpectralResponse( MRLineModelParameters linePars, MRSignalProperties mrSignalProperties) {
      this( mrSignalProperties.getNumberOfSamplePoints());
      m_MRSignalProperties = mrSignalProperties;
      java.util.Arrays.fill( m_absorptionChannelTD, 1.0f);
      applyFittingParameters( linePars);
   }

   /**
    * Multiplies the TD signal point by point with the signal of one line of these parameters:
    * area * exp(i*pi*phase/180) * exp(2*pi*i*offset*n/N) * exp(-pi*lorentz*t)
    * * exp(-(pi*gauss*t)^2/(4 ln 2)), with t = n/(N*Hz per point). Patterns and metabolites apply
    * their own fitting parameters to the sum of their parts in this way.
    */
   public void applyFittingParameters( MRFittingParameters fitPar) {
      int points = m_absorptionChannelTD.length;
      double hzPerPoint = m_MRSignalProperties.getFrequencyScale();
      double phase = Math.PI * fitPar.getPhase() / 180.0;
      for ( int n = 0; n < points; n++) {
         double t = n / ( points * hzPerPoint);
         double gaussDecay = Math.PI * fitPar.getGaussianWidth() * t;
         double amplitude = fitPar.getArea() * Math.exp( -Math.PI * fitPar.getLorentzianLineWidth() * t
                                                         - gaussDecay * gaussDecay / ( 4.0 * Math.log( 2.0)));
         double angle = phase + 2.0 * Math.PI * fitPar.getOffset() * n / points;
         double re = amplitude * Math.cos( angle);
         double im = amplitude * Math.sin( angle);
         double abs = m_absorptionChannelTD[n];
         double disp = m_dispersionChannelTD[n];
         m_absorptionChannelTD[n] = (float)( abs * re - disp * im);
         m_dispersionChannelTD[n] = (float)( abs * im + disp * re);
      }
      calculateFrequencyDomain();
   }

   public void setMRSignalProperties( MRSignalProperties mrSignalProperties) {
      m_MRSignalProperties = mrSignalProperties;
      autoSetXaxis();
   }

   public void setCurveColor( Color color) {
      m_curveColor = color;
   }

   public void addTimeDomainResponse( float[] absorption, float[] dispersion) {
      for ( int i = 0; i < m_absorptionChannelTD.length; i++) {
         m_absorptionChannelTD[i] += absorption[i];
         m_dispersionChannelTD[i] += dispersion[i];
      }
      calculateFrequencyDomain();
   }

   /**
    * Adds to the FD signal and recomputes the TD signal from it.
    */
   public void addFrequencyDomainResponse( float[] absorption, float[] dispersion) {
      for ( int i = 0; i < m_absorptionChannelFD.length; i++) {
         m_absorptionChannelFD[i] += absorption[i];
         m_dispersionChannelFD[i] += dispersion[i];
      }
      int points = m_absorptionChannelFD.length;
      Complex[] spectrum = new Complex[points];
      for ( int k = 0; k < points; k++) {
         int shifted = ( k + points / 2) % points;
         spectrum[k] = new Complex( m_absorptionChannelFD[shifted], m_dispersionChannelFD[shifted]);
      }
      Complex[] signal = new FastFourierTransformer( DftNormalization.STANDARD).transform( spectrum, TransformType.INVERSE);
      for ( int n = 0; n < points; n++) {
         m_absorptionChannelTD[n] = (float)signal[n].getReal();
         m_dispersionChannelTD[n] = (float)signal[n].getImaginary();
      }
   }

   private void calculateFrequencyDomain() {
      int points = m_absorptionChannelTD.length;
      Complex[] signal = new Complex[points];
      for ( int n = 0; n < points; n++) {
         signal[n] = new Complex( m_absorptionChannelTD[n], m_dispersionChannelTD[n]);
      }
      Complex[] spectrum = new FastFourierTransformer( DftNormalization.STANDARD).transform( signal, TransformType.FORWARD);
      for ( int k = 0; k < points; k++) {
         int shifted = ( k + points / 2) % points;
         m_absorptionChannelFD[shifted] = (float)spectrum[k].getReal();
         m_dispersionChannelFD[shifted] = (float)spectrum[k].getImaginary();
      }
   }

   public void doComplexConjugationTD() {
      for ( int n = 0; n < m_dispersionChannelTD.length; n++) {
         m_dispersionChannelTD[n] = -m_dispersionChannelTD[n];
      }
      calculateFrequencyDomain();
   }

   /**
    * The FD axis in Hz, 0 at the centre of the spectrum.
    */
   public void autoSetXaxis() {
      int points = m_absorptionChannelTD.length;
      m_xaxis = new float[points];
      for ( int k = 0; k < points; k++) {
         m_xaxis[k] = ( k - points / 2) * m_MRSignalProperties.getFrequencyScale();
      }
   }

   /**
    * Adds Gaussian noise of the given standard deviation to both TD channels.
    */
   public void addNoiseInTimeDomain( float noiseLevel) {
      Random rnd = new Random();
      for ( int n = 0; n < m_absorptionChannelTD.length; n++) {
         m_absorptionChannelTD[n] += (float)( noiseLevel * rnd.nextGaussian());
         m_dispersionChannelTD[n] += (float)( noiseLevel * rnd.nextGaussian());
      }
      calculateFrequencyDomain();
   }

   public void clear() {
      for ( int i = 0; i < m_absorptionChannelTD.length; i++) {
         m_absorptionChannelTD[i] = 0.0f;
         m_dispersionChannelTD[i] = 0.0f;
         m_absorptionChannelFD[i] = 0.0f;
         m_dispersionChannelFD[i] = 0.0f;
      }
   }

   public Curve getMagnitudeCurveFDPoints() {
      float[] magnitude = new float[m_absorptionChannelFD.length];
      for ( int k = 0; k < magnitude.length; k++) {
         magnitude[k] = (float)Math.hypot( m_absorptionChannelFD[k], m_dispersionChannelFD[k]);
      }
      return new Curve( m_xaxis, magnitude, m_curveColor, "Magnitude");
   }

   public float[] getXaxis() {
      return m_xaxis;
   }

   public float[] getAbsorptionChannelTD() {
      return m_absorptionChannelTD;
   }

   public float[] getDispersionChannelTD() {
      return m_dispersionChannelTD;
   }

   public float[] getAbsorptionChannelFD() {
      return m_absorptionChannelFD;
   }

   public float[] getDispersionChannelFD() {
      return m_dispersionChannelFD;
   }
}
