/*
 * Tests the product and item tabs against a temporary user.home whose images/products folder holds
 * a 200 x 100 wine.png. The tests check button text, tooltip, icon size, the click listener,
 * enabling, and how a missing, non-image or truncated picture is handled. They also check that
 * JFlowPanel wraps four buttons into two rows at a 320-pixel width and fills a viewport taller
 * than its rows.
 */
package com.telvozo.pos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.beans.JFlowPanel;
import com.telvozo.data.gui.CustomJButton;
import com.telvozo.pos.inventory.JProductsTab;
import com.telvozo.pos.sales.JItemsTab;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ButtonTabsTest {
    /**
     * The expected button text for "Red Wine Large", broken over two lines.
     */
    private static final String TWO_LINES = "<html>Red <br>Wine Large </html>";

    @TempDir
    Path home;
    private Path products;
    private String oldHome;

    @BeforeEach
    void pointHomeAtTempDir() throws IOException {
        // setProperty returns the previous value, which restoreHome puts back after each test.
        oldHome = System.setProperty("user.home", home.toString());
        products = Files.createDirectories(home.resolve("images/products"));
        // A 2:1 picture, so the expected 48 x 24 icons show that the ratio is kept.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", products.resolve("wine.png").toFile());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @Test
    void productsTabAddsButtonsThatReachTheListener() throws IOException {
        JProductsTab tab = new JProductsTab();
        AtomicInteger clicks = new AtomicInteger();
        tab.addButton("wine.png", "Red Wine Large", e -> clicks.incrementAndGet());
        tab.addButton("wine.png", "Cheese", e -> { });

        JButton[] buttons = buttons(tab);
        assertEquals(2, buttons.length);
        assertEquals(TWO_LINES, buttons[0].getText());
        // The products tab keeps the full name as a tooltip.
        assertEquals("Red Wine Large", buttons[0].getToolTipText());
        assertIconSize(48, 24, buttons[0].getIcon());
        // doClick fires the listener exactly once.
        buttons[0].doClick();
        assertEquals(1, clicks.get());

        // Disabling the tab is expected to reach each button.
        tab.setEnabled(false);
        assertFalse(buttons[0].isEnabled());
        assertFalse(buttons[1].isEnabled());
    }

    @Test
    void itemsTabAddsCustomButton() {
        JItemsTab tab = new JItemsTab();
        tab.addButton("wine.png", "Red Wine Large", e -> { });

        JButton button = buttons(tab)[0];
        assertInstanceOf(CustomJButton.class, button);
        assertEquals(TWO_LINES, button.getText());
        assertEquals(new Color(137, 196, 244), button.getBackground());
        assertEquals(Color.BLACK, button.getForeground());
        // Unlike the products tab, no tooltip is set.
        assertNull(button.getToolTipText());
        assertIconSize(48, 24, button.getIcon());
    }

    @Test
    void nameWithoutPathStaysOnOneLineAndNonPictureGetsPlaceholder() throws IOException {
        // A .png file holding text, which is expected to give the 48 x 48 placeholder icon.
        Files.writeString(products.resolve("notes.png"), "not a picture");
        JProductsTab tab = new JProductsTab();
        // With a null picture name, the text stays as given and no icon is set.
        tab.addButton(null, "Red Wine Large", e -> { });
        tab.addButton("notes.png", "Notes", e -> { });

        JButton[] buttons = buttons(tab);
        assertEquals("Red Wine Large", buttons[0].getText());
        assertNull(buttons[0].getIcon());
        assertIconSize(48, 48, buttons[1].getIcon());
    }

    @Test
    void truncatedPictureThrowsInProductsTabAndIsLoggedInItemsTab() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        // The first 60 bytes of a valid PNG make a truncated file.
        Files.write(products.resolve("cut.png"), Arrays.copyOf(png.toByteArray(), 60));

        JProductsTab products = new JProductsTab();
        // The products tab throws and adds no button; the items tab still adds one, without an
        // icon.
        assertThrows(IOException.class, () -> products.addButton("cut.png", "Cut", e -> { }));
        assertEquals(0, buttons(products).length);

        JItemsTab items = new JItemsTab();
        items.addButton("cut.png", "Cut", e -> { });
        assertNull(buttons(items)[0].getIcon());
    }

    @Test
    void flowPanelWrapsAtShownWidth() {
        JFlowPanel flow = new JFlowPanel();
        for (int i = 0; i < 4; i++) {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(150, 60));
            flow.add(button);
        }
        JViewport viewport = new JViewport();
        viewport.setView(flow);
        // viewport.doLayout sizes the panel to the viewport, then flow.doLayout places the
        // buttons.
        viewport.setSize(320, 100);
        viewport.doLayout();
        flow.doLayout();

        // Default FlowLayout gaps are 5 and a JPanel has no border, so maxwidth = 320 - 10 = 310.
        // Two buttons reach x = 150 + 5 + 150 = 305, and a third would pass 310, so there are two
        // rows. Height = 10 + 60 + 5 + 60 = 135.
        assertEquals(new Dimension(320, 5 + 60 + 5 + 60 + 5), flow.getPreferredSize());
        assertEquals(flow.getComponent(0).getY(), flow.getComponent(1).getY());
        assertEquals(flow.getComponent(2).getY(), flow.getComponent(3).getY());
        // Rows are 60 high plus a vertical gap of 5.
        assertEquals(flow.getComponent(0).getY() + 65, flow.getComponent(2).getY());
        // A viewport 100 high is shorter than 135, so false; at 300 it is taller, so true.
        assertFalse(flow.getScrollableTracksViewportHeight());
        viewport.setSize(320, 300);
        assertTrue(flow.getScrollableTracksViewportHeight(), "fills a taller viewport");
    }

    private static JButton[] buttons(JPanel tab) {
        // Expects each tab's first child to be a JScrollPane whose view is a JFlowPanel.
        Component flow = ((JScrollPane) tab.getComponent(0)).getViewport().getView();
        return Arrays.stream(((JFlowPanel) flow).getComponents()).map(JButton.class::cast).toArray(JButton[]::new);
    }

    private static void assertIconSize(int width, int height, Icon icon) {
        // Compared as Dimensions, so a failure shows both sizes.
        assertEquals(new Dimension(width, height), new Dimension(icon.getIconWidth(), icon.getIconHeight()));
    }
}
