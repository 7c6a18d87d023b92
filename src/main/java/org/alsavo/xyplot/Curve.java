package org.alsavo.xyplot;

import java.awt.Color;

/**
 * One curve of an XY plot: its points, its colour and its name.
 */
public class Curve {

   private final float[] m_xvalues;
   private final float[] m_yvalues;
   private final Color m_color;
   private final String m_name;

   public Curve( float[] xvalues, float[] yvalues, Color color, String name) {
      m_xvalues = xvalues;
      m_yvalues = yvalues;
      m_color = color;
      m_name = name;
   }

   public float[] getXvalues() {
      return m_xvalues;
   }

   public float[] getYvalues() {
      return m_yvalues;
   }

   public Color getColor() {
      return m_color;
   }

   public String getName() {
      return m_name;
   }
}
