package com.dalvinia.build;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;

/**
 * Generates contextual splash screen by compositing version and copyright text onto background image.
 * Output format: 24-bit RGB, 900x525 BMP with no alpha channel.
 */
public class GenerateSplash {
    // Splash dimensions
    private static final int WIDTH = 900;
    /**
     * The background must be exactly this size; generateSplash rejects any other size instead of
     * scaling it.
     */
    private static final int HEIGHT = 525;

    // Text positioning and styling
    private static final int VERSION_Y = 503;
    /**
     * The version text is placed from the right edge. If the text is wider than 880 pixels, x goes
     * negative and the left part is clipped.
     */
    private static final int VERSION_MARGIN_RIGHT = 20;
    private static final int VERSION_FONT_SIZE = 11;
    /**
     * Each RGB component must lie in 0..255 to suit the Color constructor.
     */
    private static final int[] VERSION_COLOR = {160, 160, 160}; // Gray RGB

    /**
     * Both Y values are text baselines, not tops. At 503 the baseline sits 22 pixels above the
     * bottom edge, so descenders stay inside the 525-pixel image.
     */
    private static final int COPYRIGHT_Y = 503;
    private static final int COPYRIGHT_MARGIN_LEFT = 20;
    private static final int COPYRIGHT_FONT_SIZE = 11;
    private static final int[] COPYRIGHT_COLOR = {160, 160, 160}; // Gray RGB

    /**
     * Exits with status 1 when the argument count is not exactly three or when generation throws
     * an IOException.
     */
    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("Usage: GenerateSplash <backgroundPngPath> <outputBmpPath> <version>");
            System.err.println("Example: GenerateSplash background.png splash.bmp 6.9");
            System.exit(1);
            return;
        }

        String backgroundPath = args[0];
        String outputPath = args[1];
        String version = args[2];

        try {
            generateSplash(backgroundPath, outputPath, version);
            System.out.println("Successfully generated splash screen: " + outputPath);
            System.out.println("  Version: " + version);
            // The year is read again here, apart from the one drawn into the image.
            System.out.println("  Copyright: " + Calendar.getInstance().get(Calendar.YEAR));
        } catch (IOException e) {
            System.err.println("ERROR: Failed to generate splash screen: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void generateSplash(String backgroundPath, String outputPath, String version)
            throws IOException {

        // Load background image
        File backgroundFile = new File(backgroundPath);
        if (!backgroundFile.exists()) {
            throw new IOException("Background image not found: " + backgroundPath);
        }
        BufferedImage background = ImageIO.read(backgroundFile);
        // ImageIO.read returns null when no installed reader can decode the file.
        if (background == null) {
            throw new IOException("Background image cannot be read: " + backgroundPath);
        }

        // Validate dimensions
        if (background.getWidth() != WIDTH || background.getHeight() != HEIGHT) {
            throw new IOException(String.format(
                "Background image has wrong dimensions: %dx%d (expected %dx%d)",
                background.getWidth(), background.getHeight(), WIDTH, HEIGHT
            ));
        }

        // Create new 24-bit RGB image for output (no alpha channel)
        BufferedImage splash = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = splash.createGraphics();

        try {
            // Enable anti-aliasing for high-quality text rendering
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                             RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                             RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                             RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                             RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                             RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

            // Fill with white background first to ensure no transparency
            g.setColor(Color.WHITE);
            // A TYPE_INT_RGB image starts out black. The white fill makes transparent or partly
            // transparent PNG pixels blend toward white instead.
            g.fillRect(0, 0, WIDTH, HEIGHT);

            // Draw background image on top
            g.drawImage(background, 0, 0, null);

            // Draw version text (right-aligned)
            drawVersionText(g, version);

            // Draw copyright text (left-aligned)
            drawCopyrightText(g);

        } finally {
            // Releases the graphics context even if drawing throws.
            g.dispose();
        }

        // Ensure output directory exists
        File outputFile = new File(outputPath);
        // getParentFile returns null for a bare file name, and the file is then written relative
        // to the working directory.
        File outputDir = outputFile.getParentFile();
        if (outputDir != null) {
            // The mkdirs result is ignored. A directory that cannot be created shows up as a
            // failure in the write below.
            outputDir.mkdirs();
        }

        // Save as BMP (24-bit RGB for a TYPE_INT_RGB image)
        if (!ImageIO.write(splash, "bmp", outputFile)) {
            // ImageIO.write returns false when no writer accepts this format and image type, so
            // that case becomes an exception.
            throw new IOException("Failed to write BMP file: " + outputPath);
        }
    }

    /**
     * Draws version text right-aligned at bottom.
     */
    private static void drawVersionText(Graphics2D g, String version) {
        String versionText = "Version " + version;

        // Set color and font
        g.setColor(new Color(VERSION_COLOR[0], VERSION_COLOR[1], VERSION_COLOR[2]));
        g.setFont(new Font("SansSerif", Font.PLAIN, VERSION_FONT_SIZE));

        // Calculate right-aligned position
        FontMetrics fm = g.getFontMetrics();
        int textWidth = fm.stringWidth(versionText);
        // For example, a text 60 pixels wide gives x = 900 - 60 - 20 = 820.
        int x = WIDTH - textWidth - VERSION_MARGIN_RIGHT;
        int y = VERSION_Y;

        // Draw text
        g.drawString(versionText, x, y);
    }

    /**
     * Draws copyright text left-aligned at bottom.
     */
    private static void drawCopyrightText(Graphics2D g) {
        // Uses the year from the default calendar at run time.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // Set color and font
        g.setColor(new Color(COPYRIGHT_COLOR[0], COPYRIGHT_COLOR[1], COPYRIGHT_COLOR[2]));
        Font font = new Font("SansSerif", Font.PLAIN, COPYRIGHT_FONT_SIZE);
        g.setFont(font);

        // Use copyright symbol if available, otherwise fall back to "(c)"
        String copyrightSymbol = "\u00A9";
        String copyrightText;

        // Test if Font can display copyright symbol
        if (font.canDisplay('\u00A9')) {
            copyrightText = copyrightSymbol + " " + currentYear + " Web Performance, Inc.";
        } else {
            copyrightText = "(c) " + currentYear + " Web Performance, Inc.";
        }

        // Calculate left-aligned position
        int x = COPYRIGHT_MARGIN_LEFT;
        // Shares the version baseline, so both texts sit on one line.
        int y = COPYRIGHT_Y;

        // Draw text
        g.drawString(copyrightText, x, y);
    }
}
