package org.alsavo.xyplot;

import java.awt.Component;
import java.awt.Graphics;
import java.util.LinkedList;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A window that draws curves as lines, scaled to the range of the curves it holds, with the
 * curve names in the upper left corner.
 */
public class XYPlotFrame extends JFrame {

   private final LinkedList<Curve> m_curves = new LinkedList<Curve>();

   private float m_xmin, m_xmax, m_ymin, m_ymax;

   /**
    * @param relativeTo the window is placed relative to this component, or centred when null
    */
   public XYPlotFrame( String title, Component relativeTo) {
      super( title);
      add( new JPanel() {
         @Override
         protected void paintComponent( Graphics g) {
            super.paintComponent( g);
            paintCurves( g, getWidth(), getHeight());
         }
      });
      setSize( 600, 400);
      setLocationRelativeTo( relativeTo);
      setVisible( true);
   }

   /**
    * @param autoScale when true the plot range is set anew to hold every curve
    */
   public void addCurve( Curve curve, boolean autoScale) {
      m_curves.add( curve);
      if ( autoScale) {
         m_xmin = m_ymin = Float.MAX_VALUE;
         m_xmax = m_ymax = -Float.MAX_VALUE;
         for ( Curve c : m_curves) {
            for ( int i = 0; i < c.getXvalues().length; i++) {
               m_xmin = Math.min( m_xmin, c.getXvalues()[i]);
               m_xmax = Math.max( m_xmax, c.getXvalues()[i]);
               m_ymin = Math.min( m_ymin, c.getYvalues()[i]);
               m_ymax = Math.max( m_ymax, c.getYvalues()[i]);
            }
         }
      }
      repaint();
   }

   private void paintCurves( Graphics g, int width, int height) {
      float xrange = ( m_xmax > m_xmin) ? m_xmax - m_xmin : 1.0f;
      float yrange = ( m_ymax > m_ymin) ? m_ymax - m_ymin : 1.0f;
      int row = 15;
      for ( Curve c : m_curves) {
         g.setColor( c.getColor());
         g.drawString( c.getName(), 10, row);
         row += 15;
         for ( int i = 1; i < c.getXvalues().length; i++) {
            g.drawLine( (int)(( c.getXvalues()[i - 1] - m_xmin) / xrange * ( width - 1)),
                        (int)(( m_ymax - c.getYvalues()[i - 1]) / yrange * ( height - 1)),
                        (int)(( c.getXvalues()[i] - m_xmin) / xrange * ( width - 1)),
                        (int)(( m_ymax - c.getYvalues()[i]) / yrange * ( height - 1)));
         }
      }
   }
}
