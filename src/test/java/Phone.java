/*
 * Helpers for the UI tests: start the MIDlet under headless MicroEmulator, poll until a given
 * screen or alert is current, read and press commands by label, preset list entry 0, and run the
 * VendorStub program in its own process. Commands are pressed by calling the screen's own
 * commandAction, so each screen pressed must be its own CommandListener. The output of every stub
 * process started in this JVM collects in one shared list, which waitForStub searches.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: the MIDlet started in MicroEmulator, its commands pressed by label, and the stand-in of stubs/. */
public class Phone {

    /**
     * Synchronized because each stub's reader thread appends while tests read; lines stay until a
     * test clears the list, so a wait can match a line from an earlier run.
     */
    static final List<String> stubOutput = Collections.synchronizedList(new ArrayList<String>());

    static JmvrMIDlet start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Loading the MIDlet with the system class loader lets tests cast it to JmvrMIDlet and use
        // its fields directly.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JmvrMIDlet"});
        JmvrMIDlet midlet = (JmvrMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor(midlet.display, AboutCanvas.class);
        return midlet;
    }

    /** Next on the start screen: the channel list. */
    static ListForm next(JmvrMIDlet midlet) throws Exception {
        press(waitFor(midlet.display, AboutCanvas.class), "下一步");
        return waitFor(midlet.display, ListForm.class);
    }

    static <T> T waitFor(Display display, Class<T> type) throws InterruptedException {
        // Polls every 50 ms for at most 400 rounds, about 20 s, then asserts, naming what is shown
        // instead.
        for (int i = 0; i < 400 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        assertTrue(type + " expected, shown: " + display.getCurrent(), type.isInstance(display.getCurrent()));
        return type.cast(display.getCurrent());
    }

    static String alert(Display display) throws InterruptedException {
        return waitFor(display, Alert.class).getString();
    }

    static Vector<?> commands(Displayable displayable) throws Exception {
        // Read by reflection with access forced, since getCommands is not public.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<?>) commands.invoke(displayable);
    }

    static List<String> labels(Displayable displayable) throws Exception {
        List<String> labels = new ArrayList<String>();
        for (Object command : commands(displayable)) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    static void press(Displayable displayable, String label) throws Exception {
        for (Object command : commands(displayable)) {
            // The first command with an exactly equal label wins, and labels change with the
            // language.
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) displayable).commandAction((Command) command, displayable);
                return;
            }
        }
        fail("no command " + label + " in " + labels(displayable));
    }

    /** Sets entry 0 of the list to the ID A<number>, or to 127.0.0.1:<number>, as admin, password 123, channel 1. */
    static ChannelInfo entry(ListForm list, boolean byId, int number) {
        ChannelInfo info = list.channelinfo[0];
        info.IsYST = byId;
        info.Group = "A";
        info.Ystno = number;
        info.SvrAddr = "127.0.0.1";
        info.SvrPort = number;
        info.Chnl = 1;
        info.User = "admin";
        info.Pswd = "123";
        // Row 0 is selected so that a select command works on the entry just set.
        list.setSelectedIndex(0, true);
        return info;
    }

    /** Starts stubs/VendorStub.java with these settings and keeps what it prints. */
    static Process stub(String... settings) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/VendorStub.java"));
        command.addAll(Arrays.asList(settings));
        // Standard error joins standard output, so both reach the reader and stubOutput.
        Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // Blocks until the stub prints ready; a null line means the process ended first.
        for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) {
            if (line == null) fail("the stand-in did not start");
        }
        // Keeps draining the output after ready so that later lines reach stubOutput.
        new Thread() {
            public void run() {
                try {
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        stubOutput.add(line);
                    }
                } catch (IOException e) {
                }
            }
        }.start();
        return stub;
    }

    static void waitForStub(String line) throws InterruptedException {
        // Uses the same 20 s polling as waitFor and matches a whole line exactly.
        for (int i = 0; i < 400 && !stubOutput.contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(line + " expected from the stand-in, got " + stubOutput, stubOutput.contains(line));
    }
}
