package org.alsavo.tdfdfit;

import java.awt.Component;
import java.awt.Container;

/**
 * Finds a component by the name it was given with setName.
 */
class TestSwing {

   static Component find( Container container, String name) {
      for ( Component component : container.getComponents()) {
         if ( name.equals( component.getName())) {
            return component;
         }
         if ( component instanceof Container) {
            Component found = find( (Container)component, name);
            if ( found != null) {
               return found;
            }
         }
      }
      return null;
   }
}
