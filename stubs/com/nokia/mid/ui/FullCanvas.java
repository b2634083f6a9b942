/*
 * Stand-in for the phone's own Nokia UI API, which no package registry serves: a Canvas that
 * takes the whole screen, so that the soft keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
