package com.telvozo.beans;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * A panel that lays its components left to right and wraps them onto new rows at the width it is
 * shown at. Its preferred height grows with the rows, so a vertical scroll bar scrolls through
 * them.
 */
public class JFlowPanel extends JPanel implements Scrollable {

    public JFlowPanel() {
        // LEADING starts each row at the leading edge, so wrapped rows line up on that side.
        super(new FlowLayout(FlowLayout.LEADING));
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        // Only direct children change; components nested inside them keep their own state.
        for (Component c : getComponents()) {
            c.setEnabled(value);
        }
    }

    /**
     * FlowLayout wraps at the shown width but reports a single row: this counts the rows the same
     * way FlowLayout lays them out.
     */
    @Override
    public Dimension getPreferredSize() {
        Container parent = getParent();
        // Inside a viewport, rows wrap at the viewport's width, not at this panel's own width.
        int width = parent instanceof JViewport ? parent.getWidth() : getWidth();
        // Before anything has a size, falls back to FlowLayout's single-row size.
        if (width <= 0) {
            return super.getPreferredSize();
        }
        FlowLayout layout = (FlowLayout) getLayout();
        Insets insets = getInsets();
        // FlowLayout keeps one hgap at each side of a row: width 320 with gaps of 5 leaves 310.
        int maxwidth = width - insets.left - insets.right - 2 * layout.getHgap();
        int x = 0;
        int rowh = 0;
        // One vgap above the first row and one below the last.
        int height = insets.top + insets.bottom + 2 * layout.getVgap();
        for (Component c : getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                // x > 0 keeps a component wider than the row on a row of its own instead of
                // wrapping an empty row.
                if (x > 0 && x + d.width > maxwidth) {
                    height += rowh + layout.getVgap();
                    x = 0;
                    rowh = 0;
                }
                // No gap before the first component of a row.
                x += (x > 0 ? layout.getHgap() : 0) + d.width;
                rowh = Math.max(rowh, d.height);
            }
        }
        // Adds the last row. Width 320, gaps 5, four 150x60: two fit per row (305 <= 310), height
        // 10 + 60 + 5 + 60 = 135.
        return new Dimension(width, height + rowh);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 20;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return visibleRect.height;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Always matches the viewport width, so rows wrap instead of scrolling sideways.
        return true;
    }

    /**
     * Fills a viewport taller than the rows, so the panel's background covers it all.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
    }
}
