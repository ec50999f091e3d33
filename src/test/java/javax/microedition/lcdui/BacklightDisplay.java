package javax.microedition.lcdui;

import java.util.Vector;

/** Test helper: notes each flashBacklight (the emulator's own does nothing) and hands the screens to the real Display. */
public class BacklightDisplay extends Display {

    public final Vector<Integer> durations = new Vector<Integer>();
    private final Display display;

    public BacklightDisplay(Display display) {
        this.display = display;
    }

    public boolean flashBacklight(int duration) {
        durations.add(duration);
        return true;
    }

    public void setCurrent(Displayable displayable) {
        display.setCurrent(displayable);
    }
}
