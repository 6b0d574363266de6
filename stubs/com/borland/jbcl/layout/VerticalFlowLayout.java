/*
 * Stand-in for Borland's JBCL VerticalFlowLayout, which no registry serves. Written from the
 * project's callers only: the two constructors they use, as a FlowLayout subclass that lays the
 * visible components out top to bottom, each at its preferred height, widened to the container's
 * width when hfill is set. align 0 starts at the top, 1 centres the column, 2 puts it at the bottom.
 * vfill is kept for the callers but takes no part in the layout.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class VerticalFlowLayout extends FlowLayout {
  private final boolean hfill;
  private final boolean vfill;

  public VerticalFlowLayout() {
    this(0, 5, 5, true, false);
  }

  public VerticalFlowLayout(int align, int hgap, int vgap, boolean hfill, boolean vfill) {
    super(align, hgap, vgap);
    this.hfill = hfill;
    this.vfill = vfill;
  }

  private Dimension size(Container target, boolean preferred) {
    synchronized (target.getTreeLock()) {
      int w = 0, h = 0, n = 0;
      for (Component c : target.getComponents()) {
        if (!c.isVisible()) continue;
        Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
        w = Math.max(w, d.width);
        h += d.height;
        n++;
      }
      Insets in = target.getInsets();
      h += Math.max(0, n - 1) * getVgap() + 2 * getVgap() + in.top + in.bottom;
      w += 2 * getHgap() + in.left + in.right;
      return new Dimension(w, h);
    }
  }

  public Dimension preferredLayoutSize(Container target) {
    return size(target, true);
  }

  public Dimension minimumLayoutSize(Container target) {
    return size(target, false);
  }

  public void layoutContainer(Container target) {
    synchronized (target.getTreeLock()) {
      Insets in = target.getInsets();
      int width = target.getWidth() - in.left - in.right - 2 * getHgap();
      int y = in.top + getVgap();
      int free = target.getHeight() - preferredLayoutSize(target).height;
      if (free > 0 && getAlignment() == 1) y += free / 2;
      if (free > 0 && getAlignment() == 2) y += free;
      for (Component c : target.getComponents()) {
        if (!c.isVisible()) continue;
        Dimension d = c.getPreferredSize();
        int w = hfill ? Math.max(width, 0) : Math.min(d.width, Math.max(width, 0));
        c.setBounds(in.left + getHgap(), y, w, d.height);
        y += d.height + getVgap();
      }
    }
  }
}
