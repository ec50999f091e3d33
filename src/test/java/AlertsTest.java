/*
 * Checks the alert shown for each failed connection and that the channel list returns after each.
 * Every test starts a fresh stub process, which is killed afterwards.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class AlertsTest {

    static Process stub;
    static JmvrMIDlet midlet;
    static ListForm list;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
        list = Phone.next(midlet);
    }

    @After
    public void stop() throws InterruptedException {
        stub.destroy();
        stub.waitFor();
    }

    static String select() throws Exception {
        // Fires the list's implicit select directly, as picking row 0 would.
        list.commandAction(ListForm.SELECT_COMMAND, list);
        String alert = Phone.alert(midlet.display);
        Phone.waitFor(midlet.display, ListForm.class);
        return alert;
    }

    @Test
    public void eachFailureShowsItsAlertAndTheListComesBack() throws Exception {
        stub = Phone.stub("--relay-to", "9109");//the relay can't reach the camera
        // Phone.entry resets user, password and channel on each call, so each case changes one
        // field from a known base; the stub accepts admin, 123 and two channels.
        Phone.entry(list, false, 9101).Pswd = "bad";
        assertEquals("连接失败，用户名密码有误", select());
        Phone.entry(list, false, 9101).Chnl = 3;
        assertEquals("连接失败,无该通道服务", select());
        Phone.entry(list, false, 9109);
        assertEquals("连接超时", select());
        Phone.entry(list, true, 999);
        assertEquals("云视通号码未上线", select());
        Phone.entry(list, true, 361);
        assertEquals("网络错误，请重试", select());
    }

    @Test
    public void aRelayThatTakesNoCallTimesOut() throws Exception {
        // The relay's port accepts no call, so opening it hangs.
        stub = Phone.stub("--relay-answers", "no");
        Phone.entry(list, true, 361);
        assertEquals("连接超时", select());
    }
}
