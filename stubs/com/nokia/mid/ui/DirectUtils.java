/*
 * Stand-in for the phone's own Nokia UI API, which no package registry serves. Polygons are
 * filled row by row (even-odd rule); a colour with alpha below 255 is blended through an ARGB
 * row drawn with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb) {
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            for(int i = 0; i < count; ++i) {
               top = Math.min(top, ys[yOffset + i]);
               bottom = Math.max(bottom, ys[yOffset + i]);
            }

            int[] cuts = new int[count];
            for(int y = top; y < bottom; ++y) {
               // Crossings of the row's centre line with every edge.
               int n = 0;
               for(int i = 0; i < count; ++i) {
                  int x0 = xs[xOffset + i], y0 = ys[yOffset + i];
                  int x1 = xs[xOffset + (i + 1) % count], y1 = ys[yOffset + (i + 1) % count];
                  if(y0 <= y && y1 > y || y1 <= y && y0 > y) {
                     cuts[n++] = x0 + (x1 - x0) * (2 * (y - y0) + 1) / (2 * (y1 - y0));
                  }
               }

               java.util.Arrays.sort(cuts, 0, n);
               for(int i = 0; i + 1 < n; i += 2) {
                  this.fillRow(cuts[i], y, cuts[i + 1] - cuts[i], argb);
               }
            }
         }

         private void fillRow(int x, int y, int width, int argb) {
            // Clipped as the phone clips, since the emulator's drawRGB refuses to reach past the screen.
            int left = Math.max(x, g.getClipX());
            width = Math.min(x + width, g.getClipX() + g.getClipWidth()) - left;
            x = left;
            if(width <= 0 || y < g.getClipY() || y >= g.getClipY() + g.getClipHeight()) {
               return;
            }

            if(argb >>> 24 == 255) {
               g.setColor(argb);
               g.fillRect(x, y, width, 1);
            } else {
               int[] row = new int[width];
               java.util.Arrays.fill(row, argb);
               g.drawRGB(row, 0, width, x, y, width, 1, true);
            }
         }
      };
   }
}
