/*
 * Drives the start screen through the emulator: the About alert, the command labels in Chinese, a
 * switch to English that must survive a new startApp, and Exit. The methods share one MIDlet and
 * run in name order. Each leaves the start screen shown for the next, and after the switch the
 * exit test must press the English Exit label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// in name order: the language switch follows the Chinese start, and Exit, which ends the MIDlet, is last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AboutCanvasTest {

    static JmvrMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        AboutCanvas canvas = Phone.waitFor(midlet.display, AboutCanvas.class);
        Phone.press(canvas, "关于");
        assertEquals("Version 2.7", Phone.alert(midlet.display));
        midlet.display.setCurrent(canvas);//the alert is dismissed
    }

    @Test
    public void startScreenHasItsCommands() throws Exception {
        assertEquals(Arrays.asList("下一步", "语言/Language", "关于", "退出"),
                Phone.labels(Phone.waitFor(midlet.display, AboutCanvas.class)));
    }

    @Test
    public void switchingLanguageRelabelsAndHoldsAtTheNextStart() throws Exception {
        AboutCanvas canvas = Phone.waitFor(midlet.display, AboutCanvas.class);
        Phone.press(canvas, "语言/Language");
        SetLanguageForm form = Phone.waitFor(midlet.display, SetLanguageForm.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        Phone.press(form, "确定");
        assertEquals(Arrays.asList("Next", "Language/语言", "About", "Exit"),
                Phone.labels(Phone.waitFor(midlet.display, AboutCanvas.class)));

        // A second startApp builds a new start screen, which must still read nLanguage 1.
        midlet.startApp();
        Thread.sleep(500);
        AboutCanvas next = Phone.waitFor(midlet.display, AboutCanvas.class);
        assertNotSame(canvas, next);
        assertEquals(1, next.nLanguage);
        Phone.press(next, "Next");
        assertEquals(Arrays.asList("Setting", "Back", "Exit"), Phone.labels(Phone.waitFor(midlet.display, ListForm.class)));
        // Back returns to the start screen that whenExitIsChosenTheMIDletEnds waits for.
        Phone.press(midlet.display.getCurrent(), "Back");
    }

    @Test
    public void whenExitIsChosenTheMIDletEnds() throws Exception {
        Phone.press(Phone.waitFor(midlet.display, AboutCanvas.class), "Exit");
        Thread.sleep(500);
        // Once the MIDlet has ended, the emulator's current MIDlet is no longer this one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
