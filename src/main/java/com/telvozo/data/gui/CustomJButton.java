/*
 * Stores a button's text, icon, size and colours when it is built, but applies none of them until
 * create() is called. Until then it shows as a plain, empty button.
 */
package com.telvozo.data.gui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button whose text, icon, size and colours are given up front and applied by create().
 */
public class CustomJButton extends JButton {
    private final String text;
    private final Icon icon;
    private final int width;
    private final int height;
    private final Color background;
    private final Color foreground;

    public CustomJButton(String text, Icon icon, int width, int height, Color background, Color foreground) {
        this.text = text;
        this.icon = icon;
        this.width = width;
        this.height = height;
        this.background = background;
        this.foreground = foreground;
    }

    /**
     * Call once after construction; setPreferredSize fixes the size that layouts ask for, for
     * example 100 x 40.
     */
    public void create() {
        setText(text);
        setIcon(icon);
        setPreferredSize(new Dimension(width, height));
        setBackground(background);
        setForeground(foreground);
    }
}
