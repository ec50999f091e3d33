/*
 * MIDlet entry point: takes the Display once at construction and shows a new AboutCanvas on each
 * startApp call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JmvrMIDlet extends MIDlet {

    public Display display = null;

    public JmvrMIDlet() {
        display = Display.getDisplay(this);
    }

    public void startApp() {
        display.setCurrent(new AboutCanvas(this));//启动画面
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
