package org.alsavo.tdfdfit;

import java.io.IOException;

/**
 * The measured spectrum that the model is fitted to. It can be corrected by a water reference
 * and written as a TDFDFit data file.
 */
public class SingleVoxelMeasuredSpectralData extends SingleVoxelSpectralData {

   public void reallocateArrays( int points) {
      m_absorptionChannelTD = new float[points];
      m_dispersionChannelTD = new float[points];
      m_absorptionChannelFD = new float[points];
      m_dispersionChannelFD = new float[points];
      autoSetXaxis();
   }

   /**
    * Sets the FD signal and computes its TD.
    */
   public void setSpectralDataPointsFD( float[] absorption, float[] dispersion) {
      MRLineModelSpectralResponse resp = new MRLineModelSpectralResponse( absorption.length);
      resp.addFrequencyDomainResponse( absorption, dispersion);
      m_absorptionChannelTD = resp.getAbsorptionChannelTD();
      m_dispersionChannelTD = resp.getDispersionChannelTD();
      m_absorptionChannelFD = resp.getAbsorptionChannelFD();
      m_dispersionChannelFD = resp.getDispersionChannelFD();
      autoSetXaxis();
   }

   public void setSiemensSpecificDicomHeaderInfo( String headerInfo) {
      m_siemensSpecificDicomHeaderInfo = headerInfo;
   }

   /**
    * Corrects the TD signal by the water reference: every point is turned back by the phase of
    * the water signal at that point, which removes eddy-current phase errors.
    *
    * @param scaleToWater when true the signal is also divided by the water signal's first amplitude
    */
   public void applyQuality( boolean scaleToWater, SingleVoxelMeasuredSpectralData water) {
      if ( water == null || water.getAbsorptionChannelTD().length != m_absorptionChannelTD.length) {
         return;
      }
      float[] waterAbs = water.getAbsorptionChannelTD();
      float[] waterDisp = water.getDispersionChannelTD();
      double scale = scaleToWater ? Math.hypot( waterAbs[0], waterDisp[0]) : 1.0;
      float[] absorption = new float[m_absorptionChannelTD.length];
      float[] dispersion = new float[m_absorptionChannelTD.length];
      for ( int n = 0; n < absorption.length; n++) {
         double phase = Math.atan2( waterDisp[n], waterAbs[n]);
         double re = m_absorptionChannelTD[n], im = m_dispersionChannelTD[n];
         absorption[n] = (float)(( re * Math.cos( phase) + im * Math.sin( phase)) / scale);
         dispersion[n] = (float)(( im * Math.cos( phase) - re * Math.sin( phase)) / scale);
      }
      setTimeDomainData( absorption, dispersion);
   }

   /**
    * Writes the TD signal into the TDFDFit installation path.
    *
    * @return the file name, without the path
    */
   public String writeAsTdfdfitFileForFitting( String fileName) {
      TDFDFittingDefaults defaults = TDFDFittingDefaults.getInstance();
      defaults.load();
      String path = defaults.getProperty( "TDFDFit installation path") + System.getProperty( "file.separator") + fileName;
      try {
         writeTdfdfitBinaryFile( path, m_absorptionChannelTD, m_dispersionChannelTD);
      } catch ( IOException e) {
         System.out.println( "Error writing " + path);
      }
      return fileName;
   }
}
