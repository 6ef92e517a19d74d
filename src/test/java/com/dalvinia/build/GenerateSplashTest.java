/*
 * Runs GenerateSplash in a child JVM, headless, using the same java binary as the test. The
 * classpath is the location that holds the compiled GenerateSplash class. Only the exit code and
 * the output file are checked. The first test writes a black 900x525 PNG and expects exit 0 plus a
 * same-sized image with non-black pixels at the bottom right. The second test expects exit 1 for a
 * single argument and for an 800x600 background.
 */
package com.dalvinia.build;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * GenerateSplash as the build runs it: a separate Java program.
 */
public class GenerateSplashTest {
    private static int run(String... args) throws Exception {
        // The child's classpath is only the directory or jar holding GenerateSplash, not the
        // test's libraries.
        String classes = Paths.get(GenerateSplash.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // Five fixed entries come before the arguments: java, the headless flag, -cp, the
        // classpath and the main class.
        String[] command = new String[args.length + 5];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-cp";
        command[3] = classes;
        command[4] = GenerateSplash.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        // inheritIO sends the child's output to the test log, and waitFor returns its exit code.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    private static File background(int width, int height) throws Exception {
        File file = File.createTempFile("background", ".png");
        // A new TYPE_INT_RGB image is all black, so any non-black pixel in the output was drawn by
        // GenerateSplash.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void writesTheSplashWithTheVersionOnTheBackground() throws Exception {
        // The out subdirectory does not exist yet, so a pass also shows that missing parent
        // directories get created.
        File out = new File(java.nio.file.Files.createTempDirectory("splash").toFile(), "out/splash.bmp");
        assertEquals(0, run(background(900, 525).getPath(), out.getPath(), "7.0.0"));
        BufferedImage splash = ImageIO.read(out);
        assertEquals(900, splash.getWidth());
        assertEquals(525, splash.getHeight());
        int text_pixels = 0;
        // Counts pixels with a non-zero RGB value in the 200x20 area at x 700..899, y 490..509;
        // more than 20 counts as drawn text.
        for (int x = 700; x < 900; x++)
            for (int y = 490; y < 510; y++)
                if ((splash.getRGB(x, y) & 0xffffff) != 0)
                    text_pixels++;
        assertTrue("the version is drawn at the bottom right", text_pixels > 20);
    }

    @Test
    public void wrongArgumentCountOrBackgroundSizeExitsWithOne() throws Exception {
        assertEquals(1, run("only-one"));
        // With three arguments, the exit code of 1 here is expected from the 800x600 background
        // size.
        assertEquals(1, run(background(800, 600).getPath(), File.createTempFile("splash", ".bmp").getPath(), "7.0.0"));
    }
}
