/*
 * Runs a slide viewer that shows one image resource at a time on a single shared canvas. startApp
 * enters state 0 once. showScreen then reads, decodes and checks the slide at resourceIndex and
 * displays it, and handleKey advances the index and reloads. Any read failure or checksum mismatch
 * ends the application.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SlideShow extends MIDlet
{
    private int state;

    /**
     * Read in pairs by createScreen: the first entry's low four bits pick a canvas type, and the
     * second entry's low ten bits give the state it serves.
     */
    private int[] table = {
        0x00000000, 0x00001000,
        };

    private int resourceIndex = 0;
    private Image image;
    public boolean keyLocked = false;
    private SlideCanvas canvas;
    public SlideShow() {
        try {
            File file=new File();
            // The file is opened and closed before being deleted, and any failure, such as the
            // file being absent, is ignored.
            file.close(file.open("hg.dat"));
            file.delete("hg.dat");
        } catch (Exception e) {}
        // -1 means no screen exists yet, so startApp builds the first one only once.
        state = -1;
        Light.setLightOn();
    }

    protected void startApp() {
        if (state == -1) {
            setState(0);
        } else {
            keyLocked = false;
        }
    }

    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) { notifyDestroyed();}

    public void setState(int i) {
        state = i;
        showScreen();
    }

    private Displayable createScreen(int i) {
        SlideCanvas d = null;
        for (int index = 0; index < table.length; index += 2) {
            int entry0 = table[index];
            int entry1 = table[index + 1];
            // Example: for i = 0, the pair 0x00000000, 0x00001000 matches because 0x1000 & 0x3ff
            // is 0, and type 0 builds a SlideCanvas.
            if (i == (entry1 & 0x03ff)) {
                switch (entry0 & 0x0f) {
                    case 0:
                        d = new SlideCanvas(this, entry0 >>> 14, ((entry0 >> 4) & 0x03ff) | (entry1 & 0x3c00));
                        break;
                }
            }
        }
        return d;
    }

    private void showScreen() {
        Displayable n = null;
        switch (state) {
            case 0:
                // The canvas is built once and reused for every slide.
                if (canvas == null) {
                    canvas = (SlideCanvas) createScreen(state);
                }
                try {
                    byte[] buf;
                    InputStream is = getClass().getResourceAsStream("/data/" + resourceIndex + ".gug");
                    // When no resource exists for the index, it restarts at 1. If that is missing
                    // too, reading the stream fails and the app exits.
                    if (is == null) {
                        resourceIndex = 1;
                        is = getClass().getResourceAsStream("/data/" + resourceIndex + ".gug");
                    }
                    DataInputStream in = new DataInputStream(is);
                    // 4-byte little-endian image length, followed by XOR key byte, 16-bit checksum and the image
                    buf = new byte[4];
                    in.readFully(buf, 0, 4);
                    // Bytes are made unsigned before shifting, and 3 is added for the key and
                    // checksum bytes. Example: length bytes 10 00 00 00 give 16 + 3 = 19 bytes to
                    // read.
                    int resourceSize = ((buf[3] + 256) % 256 << 24 | (buf[2] + 256) % 256 << 16 | (buf[1] + 256) % 256 << 8 | (buf[0] + 256) % 256) + 3;
                    byte[] data = new byte[resourceSize];
                    in.readFully(data);
                    is.close();
                    // Only the image bytes are decoded. data[0] is the key, and data[1] and
                    // data[2] hold the checksum, low byte first.
                    xorDecode(data, 3, data.length - 3, (data[0] + 256) % 256);
                    if (checksum(data, 3) != ((data[1] + 256) % 256 | (data[2] + 256) % 256 << 8)) {
                        destroyApp(true);
                        return;
                    }
                    image = Image.createImage(data, 3, resourceSize - 3);
                } catch (Exception e) {
                    destroyApp(true);
                    return;
                }
                n = canvas;
                canvas.repaint();
                canvas.serviceRepaints();
                keyLocked = false;
                break;
        }
        if (n != null) {
            Display.getDisplay(this).setCurrent(n);
        }
    }

    public void handleKey(int keyCode) {
        switch (this.state) {
            case 0:
                // Key code -12 exits, and any other key moves to the next slide.
                if (keyCode == -12) {
                    destroyApp(true);
                    return;
                }
                // showScreen clears the lock again once the new slide is painted.
                if (!keyLocked) {
                    keyLocked = true;
                    resourceIndex++;
                    setState(0);
                }
            break;
        }
    }

    public void paintSlide(Graphics g) {
        switch (state) {
            case 0:
                if (image != null) {
                    // The image is centred on point (50, 40).
                    g.drawImage(image,50, 40, Graphics.HCENTER | Graphics.VCENTER);
                }
            break;
        }
    }

    // Sum of unsigned bytes from the given offset, modulo 65536
    private long checksum(byte[] data, int offset) {
        long sum = 0;

        for (int i = 0; i < data.length - offset; i++) {
            sum += (data[i + offset] + 256) % 256;
        }
        // Keeping the sum within 0 to 65535 lets it match the two stored checksum bytes.
        sum %= 65536;
        return sum;
    }
    private void xorDecode(byte[] data, int off, int len, int key) {
        while (len > 0) {
            // Walks backwards from the last byte, so a len of zero leaves the data unchanged.
            data[off + (--len)] ^= key;
        }
    }

}
