/*
 * Wraps a FileWriter in a buffer and writes strings, integers and numbers in a chosen
 * DecimalFormat, with tab and line-feed separators, so callers build lines piece by piece and must
 * flush or close before the text reaches the file.
 */
package org.alsavo.tdfdfit;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Writes text files such as TDFDFit starting-value files and CSV files. Numbers are written in the
 * number format set last, with a point as decimal separator.
 */
public class TextFileWriter implements Closeable {

   private final BufferedWriter m_writer;

   /**
    * Locale.US symbols give a point as separator whatever the default locale; the default pattern
    * turns 1234.5 into 1.23450000E03 and 0.001 into 1.00000000E-03.
    */
   private DecimalFormat m_numberFormat = new DecimalFormat( "0.00000000E00", new DecimalFormatSymbols( Locale.US));

   public TextFileWriter( FileWriter writer) {
      m_writer = new BufferedWriter( writer);
   }

   /**
    * @param pattern a DecimalFormat pattern, e.g. "0.00000000E00"
    */
   public void setNumberFormat( String pattern) {
      // Replaces the format for all later number writes; DecimalFormat throws
      // IllegalArgumentException for an invalid pattern.
      m_numberFormat = new DecimalFormat( pattern, new DecimalFormatSymbols( Locale.US));
   }

   public void writeString( String str) throws IOException {
      m_writer.write( str);
   }

   public void writeStringLn( String str) throws IOException {
      m_writer.write( str);
      newLine();
   }

   public void writeInteger( int value) throws IOException {
      m_writer.write( Integer.toString( value));
   }

   public void writeIntegerLn( int value) throws IOException {
      writeInteger( value);
      newLine();
   }

   /**
    * The float is widened to double before formatting, so 0.1f is written as 1.00000001E-01.
    */
   public void writeFloat( float value) throws IOException {
      m_writer.write( m_numberFormat.format( value));
   }

   public void writeFloatLn( float value) throws IOException {
      writeFloat( value);
      newLine();
   }

   public void writeDouble( double value) throws IOException {
      m_writer.write( m_numberFormat.format( value));
   }

   public void writeDoubleLn( double value) throws IOException {
      writeDouble( value);
      newLine();
   }

   public void writeTab() throws IOException {
      m_writer.write( "\t");
   }

   /**
    * Always a single line feed, whatever the platform.
    */
   public void newLine() throws IOException {
      m_writer.write( "\n");
   }

   public void flush() throws IOException {
      m_writer.flush();
   }

   /**
    * Closing the buffered writer flushes it and closes the wrapped FileWriter too.
    */
   public void close() throws IOException {
      m_writer.close();
   }
}
