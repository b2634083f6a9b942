/*
 * Stand-in for the phone's own Nokia UI API, which no package registry serves: the one call the
 * game makes, a polygon filled with an ARGB colour.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
   void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb);
}
