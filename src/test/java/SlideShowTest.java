/*
 * Drives SlideShow end to end. Each test boots it in the headless host and feeds key events
 * through the display access. It then reads the slide by painting the current canvas into an
 * offscreen image. start must run before the other helpers, since they all use midlet and display.
 * The @After hook destroys any MIDlet a test left running.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs SlideShow in MicroEmulator's headless host, as the program is joined, and reads which
 * slide is up from the colour at the point the slides are centred on.
 */
public class SlideShowTest {
    /**
     * Slide colours are compared with slide()'s result, which has its alpha byte masked off; KEY,
     * the 5 key, is the one that advances slides.
     */
    private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;
    private static final int KEY = Canvas.KEY_NUM5;

    private MIDlet midlet;
    private DisplayAccess display;

    private void start(String[] args) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private void start() {
        start(new String[] {"--appclassloader", "system", "SlideShow"});
    }

    private boolean ended() {
        // A null context is read as the MIDlet having been destroyed; end and assertEnded both
        // rely on this.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    @After
    public void end() throws Exception {
        // Skips destroyApp when start never ran or the app already ended itself, as after the red
        // key.
        if (midlet != null && !ended()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /**
     * The colour of the slide that the current canvas paints, or -1 where the two corners of the
     * 101x80 area that a slide centred on (50,40) covers differ.
     */
    private int slide() throws Exception {
        Image image = Image.createImage(176, 220);
        // getDeclaredMethod finds paint only if the current displayable's own class declares it;
        // setAccessible lets the test call it even when it is not public.
        Method paint = display.getCurrent().getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(display.getCurrent(), image.getGraphics());
        int[] rgb = new int[101 * 80];
        // Copies the top-left 101x80 pixels with scanlength 101, so rgb[0] is (0,0) and the last
        // entry is (100,79); e.g. a red fill gives 0xffff0000 at both corners, returned as
        // 0xff0000.
        image.getRGB(rgb, 0, 101, 0, 0, 101, 80);
        return rgb[0] == rgb[rgb.length - 1] ? rgb[0] & 0xffffff : -1;
    }

    /** Waits until the event thread has handled everything queued before this call. */
    private void flush() throws Exception {
        // A one-element array lets the anonymous Runnable set a flag that the polling loop can
        // see.
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        // Polls every 10 ms for up to 5 s, so a blocked event thread fails the test instead of
        // hanging it.
        for (long deadline = System.currentTimeMillis() + 5000; !done[0]; Thread.sleep(10)) {
            assertTrue("event thread stuck", System.currentTimeMillis() < deadline);
        }
    }

    private void assertSlide(int rgb) throws Exception {
        flush();
        // Comparing hex strings makes a failure show readable colours.
        assertEquals(Integer.toHexString(rgb), Integer.toHexString(slide()));
    }

    private void assertEnded() throws Exception {
        for (long deadline = System.currentTimeMillis() + 5000; !ended(); Thread.sleep(10)) {
            assertTrue("MIDlet still running", System.currentTimeMillis() < deadline);
        }
    }

    @Test
    public void startClearsHgDatAndShowsSlideZero() throws Exception {
        File hg = new File("hg.dat");
        // An empty hg.dat is created first so the test can show that start deletes it.
        new FileOutputStream(hg).close();
        start();
        assertFalse(hg.exists());
        assertSlide(RED);
    }

    @Test
    public void onlyAPressShowsTheNextSlide() throws Exception {
        start();
        // A repeat and a release must not advance; only the press moves from red to green.
        display.keyRepeated(KEY);
        display.keyReleased(KEY);
        display.keyPressed(KEY);
        assertSlide(GREEN);
    }

    @Test
    public void afterTheLastSlideItGoesBackToSlideOne() throws Exception {
        start();
        display.keyPressed(KEY);
        display.keyPressed(KEY);
        assertSlide(BLUE);
        // After blue, the next press wraps to green, not red, so red appears only at start.
        display.keyPressed(KEY);
        assertSlide(GREEN);
    }

    @Test
    public void redKeyEnds() throws Exception {
        start();
        // -12 is sent as the red end key.
        display.keyPressed(-12);
        assertEnded();
    }

    @Test
    public void resumeKeepsTheSlideAndUnlocksKeys() throws Exception {
        start();
        display.keyPressed(KEY);
        assertSlide(GREEN);
        SlideShow slideShow = (SlideShow) midlet;
        // With keyLocked set, the press is ignored; pausing and starting again, or showNotify,
        // must clear it.
        slideShow.keyLocked = true;
        display.keyPressed(KEY);
        assertSlide(GREEN);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        display.keyPressed(KEY);
        assertSlide(BLUE);
        slideShow.keyLocked = true;
        ((SlideCanvas) display.getCurrent()).showNotify();
        display.keyPressed(KEY);
        assertSlide(GREEN);
    }

    /** Slide 1 is replaced, in a folder ahead of the shipped ones, by a damaged copy. */
    private void startWithSlideOne(byte[] gug) throws Exception {
        File folder = Files.createTempDirectory("slides").toFile();
        new File(folder, "data").mkdir();
        Files.write(new File(folder, "data/1.gug").toPath(), gug);
        // The temporary folder comes before target/classes, so its data/1.gug shadows the shipped
        // slide.
        start(new String[] {"--appclasspath", folder + File.pathSeparator + "target/classes", "SlideShow"});
        assertSlide(RED);
        display.keyPressed(KEY);
        assertEnded();
    }

    @Test
    public void damagedSlideEnds() throws Exception {
        byte[] gug = Files.readAllBytes(new File("target/classes/data/1.gug").toPath());
        // Changing one byte makes the slide's checksum fail.
        gug[5]++;
        startWithSlideOne(gug);
        // The slide whose checksum failed is never taken up.
        assertEquals(Integer.toHexString(RED), Integer.toHexString(slide()));
        // An empty slide file must end the app as well.
        startWithSlideOne(new byte[0]);
    }
}
