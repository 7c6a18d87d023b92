package org.alsavo.tdfdfit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The spectrum of one voxel in the time domain (TD) and the frequency domain (FD). It tells its
 * listeners when it changed, e.g. with the action command "measured spectrum changed".
 *
 * It also holds the one binary layout of a signal file (.bin) that the program gives TDFDFit and
 * reads back from it: the number of points N as a big-endian int, then N pairs of big-endian
 * floats, real and imaginary part of the TD signal.
 */
public class SingleVoxelSpectralData {

   protected float[] m_absorptionChannelTD = new float[0];
   protected float[] m_dispersionChannelTD = new float[0];
   protected float[] m_absorptionChannelFD = new float[0];
   protected float[] m_dispersionChannelFD = new float[0];
   protected float[] m_xaxis = new float[0];

   protected String m_siemensSpecificDicomHeaderInfo = "";

   private final LinkedList<ActionListener> m_actionListeners = new LinkedList<ActionListener>();

   /**
    * Sets the TD signal and computes its FD.
    */
   public void setTimeDomainData( float[] absorption, float[] dispersion) {
      MRLineModelSpectralResponse resp = new MRLineModelSpectralResponse( absorption.length);
      resp.addTimeDomainResponse( absorption, dispersion);
      m_absorptionChannelTD = resp.getAbsorptionChannelTD();
      m_dispersionChannelTD = resp.getDispersionChannelTD();
      m_absorptionChannelFD = resp.getAbsorptionChannelFD();
      m_dispersionChannelFD = resp.getDispersionChannelFD();
      autoSetXaxis();
   }

   /**
    * The FD axis in Hz, 0 at the centre of the spectrum.
    */
   public void autoSetXaxis() {
      MRLineModelSpectralResponse resp = new MRLineModelSpectralResponse( m_absorptionChannelFD.length);
      m_xaxis = resp.getXaxis();
   }

   public void addActionListener( ActionListener listener) {
      m_actionListeners.add( listener);
   }

   public void notifyActionListeners( String actionCommand) {
      Iterator<ActionListener> it = m_actionListeners.iterator();
      while ( it.hasNext()) {
         it.next().actionPerformed( new ActionEvent( this, 0, actionCommand));
      }
   }

   public static SingleVoxelSpectralData readFromBinaryFile( File file) throws IOException {
      float[][] signal = readTdfdfitBinaryFile( file);
      SingleVoxelSpectralData data = new SingleVoxelSpectralData();
      data.setTimeDomainData( signal[0], signal[1]);
      return data;
   }

   /**
    * @return the absorption and the dispersion channel of the TD signal
    */
   public static float[][] readTdfdfitBinaryFile( File file) throws IOException {
      try ( DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream( file)))) {
         int points = in.readInt();
         if ( points <= 0) {
            throw new IOException( "No signal in " + file);
         }
         float[][] signal = new float[2][points];
         for ( int i = 0; i < points; i++) {
            signal[0][i] = in.readFloat();
            signal[1][i] = in.readFloat();
         }
         return signal;
      }
   }

   public static void writeTdfdfitBinaryFile( String path, float[] absorption, float[] dispersion) throws IOException {
      try ( DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( path)))) {
         out.writeInt( absorption.length);
         for ( int i = 0; i < absorption.length; i++) {
            out.writeFloat( absorption[i]);
            out.writeFloat( dispersion[i]);
         }
      }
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

   public String getSiemensSpecificDicomHeaderInfo() {
      return m_siemensSpecificDicomHeaderInfo;
   }
}
