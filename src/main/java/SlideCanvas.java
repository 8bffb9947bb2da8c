/*
 * Canvas that hands painting and key presses to its SlideShow, ignores key repeats and releases,
 * and unlocks key input whenever it becomes visible.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SlideCanvas extends Canvas {
    private SlideShow slideShow;
    public SlideCanvas(SlideShow slideShow, int param, int param2 ) {
        this.slideShow = slideShow;
    }
    protected void paint(Graphics g) {
        slideShow.paintSlide(g);
    }
    protected void keyPressed(int keyCode) {
        slideShow.handleKey(keyCode);
    }
    protected void keyRepeated(int keyCode) {	}
    protected void keyReleased(int keyCode) {	}
    /**
     * Called when the canvas is shown again, so keys work after a return.
     */
    public void showNotify() {
        slideShow.keyLocked = false;
    }
}
