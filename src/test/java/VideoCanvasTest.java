/*
 * Plays video end to end against two stub processes. One runs the default web host, directory,
 * relay and camera on 9101; the other serves only a camera on 9201 that ends its session after
 * three frames. Each test sets entry 0, waits for the blue picture on the canvas, then checks the
 * PTZ, disconnect and backlight results. Both processes live for the whole class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.BacklightDisplay;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class VideoCanvasTest {

    static Process stub, camera;
    static JmvrMIDlet midlet;
    static ListForm list;

    @BeforeClass
    public static void start() throws Exception {
        stub = Phone.stub("--list-head", "\r\n");//the server list begins with an empty line
        // Ports of 0 are not served, so this process only adds the camera at 9201 beside the first
        // one.
        camera = Phone.stub("--http", "0", "--directory", "0", "--relay", "0", "--camera", "9201", "--end-after", "3");
        midlet = Phone.start();
        list = Phone.next(midlet);
    }

    @AfterClass
    public static void stop() {
        stub.destroy();
        camera.destroy();
    }

    static VideoCanvas watch(boolean byId, int number) throws Exception {
        Phone.entry(list, byId, number);
        list.commandAction(ListForm.SELECT_COMMAND, list);
        return Phone.waitFor(midlet.display, VideoCanvas.class);
    }

    /** Waits until the stand-in's blue frame is painted on the canvas. */
    static void waitForFrame(VideoCanvas video) throws Exception {
        int[] pixels = new int[video.getWidth() * video.getHeight()];
        for (int i = 0; i < 200; i++) {
            Image screen = Image.createImage(video.getWidth(), video.getHeight());
            video.paint(screen.getGraphics());
            screen.getRGB(pixels, 0, video.getWidth(), 0, 0, video.getWidth(), video.getHeight());
            int blue = 0;
            for (int p = 0; p < pixels.length; p++) {
                // getRGB gives ARGB, so the low byte is blue, the next green and the next red; a
                // pure blue pixel, 0xFF0000FF, counts.
                if ((pixels[p] & 0xff) > 200 && (pixels[p] >> 8 & 0xff) < 60 && (pixels[p] >> 16 & 0xff) < 60) blue++;
            }
            // More than half the pixels must be blue, tried 200 times at 50 ms, about 10 s.
            if (blue > pixels.length / 2) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no frame on the screen");
    }

    static void disconnect(VideoCanvas video) throws Exception {
        Phone.press(video, "断开连接");
        Phone.waitFor(midlet.display, ListForm.class);
    }

    @Test
    public void framesByAddress() throws Exception {
        VideoCanvas video = watch(false, 9101);
        waitForFrame(video);
        disconnect(video);
    }

    @Test
    public void framesByIdThroughTheRelay() throws Exception {
        VideoCanvas video = watch(true, 361);
        waitForFrame(video);
        // The relay must have received a 0x8f packet for ID 361 on channel 1.
        Phone.waitForStub("relay: 0x8f ID 361 channel 1");
        disconnect(video);
    }

    @Test
    public void keysAndMenuSendPtz() throws Exception {
        VideoCanvas video = watch(false, 9101);
        waitForFrame(video);
        video.keyPressed('2');
        Phone.waitForStub("PTZ up start");
        Phone.waitForStub("PTZ up stop");
        video.keyPressed('5');
        Phone.waitForStub("PTZ auto start");
        // While auto PTZ runs, the menu offers its stop command under this label.
        assertTrue(Phone.labels(video).contains("云台-停止自动 (5)"));
        Phone.press(video, "云台-停止自动 (5)");
        Phone.waitForStub("PTZ auto stop");
        Phone.press(video, "云台-变焦- (9)");
        Phone.waitForStub("PTZ focus- stop");
        disconnect(video);
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        VideoCanvas video = watch(false, 9101);
        waitForFrame(video);
        // Cleared so that the 0x80 awaited below comes from this disconnect, not from an earlier
        // test.
        Phone.stubOutput.clear();
        long start = System.currentTimeMillis();
        Phone.press(video, "断开连接");
        assertTrue(System.currentTimeMillis() - start < 500);//the key doesn't wait for the worker
        Phone.waitFor(midlet.display, ListForm.class);
        Phone.waitForStub("got 0x80");
    }

    @Test
    public void aSessionTheCameraEndsIsAnsweredAndTheListComesBack() throws Exception {
        watch(false, 9201);
        // The 9201 camera ends the session after three frames; the app must then send 0x7c and
        // return to the list.
        Phone.waitForStub("ended the session: 0x80");
        Phone.waitForStub("got 0x7c");
        Phone.waitFor(midlet.display, ListForm.class);
    }

    @Test
    public void backlightStaysOnForTheSession() throws Exception {
        list.channelinfo[0].Flsh = true;
        BacklightDisplay display = new BacklightDisplay(midlet.display);
        // Built directly with the recording display so that its flashBacklight calls are noted.
        VideoCanvas video = new VideoCanvas(list, display, 0);
        display.setCurrent(video);
        waitForFrame(video);
        // With Flsh on, one flash of 3600000 ms is expected while watching, and one of 0 after
        // disconnect.
        assertEquals(Arrays.asList(3600000), display.durations);
        disconnect(video);
        assertEquals(Arrays.asList(3600000, 0), display.durations);
        // Reset so that other tests, whose order is not fixed, run with the backlight off.
        list.channelinfo[0].Flsh = false;
    }
}
