/*
 * Describes a display device by name, description and Swing component, with a two-line visor to
 * write or clear.
 */
package com.telvozo.pos.printer;

import javax.swing.JComponent;

public interface DeviceDisplay {
    public String getDisplayName();
    public String getDisplayDescription();
    public JComponent getDisplayComponent();

    public void writeVisor(int animation, String line1, String line2);

    public void writeVisor(String line1, String line2);

    public void clearVisor();
}
