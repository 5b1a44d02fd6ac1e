package com.telvozo.pos.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Scales pictures to fit within a fixed size, keeping their proportions.
 */
public class ThumbNailBuilder {
    private final int width;
    private final int height;
    private final Image defaultImage;

    /**
     * @param defaultImage Classpath resource of the picture used where there is none
     */
    public ThumbNailBuilder(int width, int height, String defaultImage) {
        this.width = width;
        this.height = height;
        try {
            // Read once here; a missing resource makes construction fail rather than the first
            // thumbnail.
            this.defaultImage = ImageIO.read(ThumbNailBuilder.class.getClassLoader().getResource(defaultImage));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param img Picture, or null for the default picture
     * @return The picture scaled to fit within width x height
     */
    public Image getThumbNail(Image img) {
        if (img == null) {
            img = defaultImage;
        }
        // The smaller ratio wins so both sides fit: 200x100 into 48x48 gives 0.24, so 48x24.
        double scale = Math.min((double) width / img.getWidth(null), (double) height / img.getHeight(null));
        // At least 1 pixel: a very thin picture can round to 0, and BufferedImage rejects a zero
        // size.
        int w = Math.max(1, (int) Math.round(img.getWidth(null) * scale));
        int h = Math.max(1, (int) Math.round(img.getHeight(null) * scale));
        // ARGB keeps any transparency of the source picture.
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return thumb;
    }
}
