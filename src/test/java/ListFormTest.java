/*
 * Drives the channel list through one emulated MIDlet: an empty ID, Back followed by a fresh Next,
 * and settings that must survive a reload from the record store. The tests run in name order and
 * each leaves the start screen shown, except the third, which leaves the list shown for the exit
 * test to find.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// in name order: Exit, which ends the MIDlet, is last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListFormTest {

    static JmvrMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    /**
     * Selects row n, opens Setting and fills the form's items by index, always with channel 2,
     * admin, 123 and backlight on, then presses OK.
     */
    static void set(ListForm list, int n, String id, int by, String address, String port) throws Exception {
        list.setSelectedIndex(n, true);
        Phone.press(list, "设置");
        SetChannelForm form = Phone.waitFor(midlet.display, SetChannelForm.class);
        ((TextField) form.get(0)).setString(id);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(by, true);
        ((TextField) form.get(2)).setString(address);
        ((TextField) form.get(3)).setString(port);
        ((TextField) form.get(4)).setString("2");
        ((TextField) form.get(5)).setString("admin");
        ((TextField) form.get(6)).setString("123");
        ((ChoiceGroup) form.get(7)).setSelectedIndex(0, true);
        Phone.press(form, "确定");
    }

    @Test
    public void anEmptyIdIsKeptAsZeroAndCalledInvalid() throws Exception {
        ListForm list = Phone.next(midlet);
        set(list, 3, "", 0, "", "");
        // toInt turns the empty ID text into 0.
        assertEquals(0, list.channelinfo[3].Ystno);
        Phone.waitFor(midlet.display, ListForm.class).commandAction(ListForm.SELECT_COMMAND, list);
        assertEquals("云视通号码无效", Phone.alert(midlet.display));
        assertSame(list, Phone.waitFor(midlet.display, ListForm.class));
        Phone.press(list, "返回");
    }

    @Test
    public void backReturnsAndNextReloadsTheList() throws Exception {
        ListForm list = Phone.next(midlet);
        Phone.press(list, "返回");
        Phone.waitFor(midlet.display, AboutCanvas.class);
        // Next must build a new list, not show the old one again.
        assertNotSame(list, Phone.next(midlet));
        Phone.press(midlet.display.getCurrent(), "返回");
    }

    @Test
    public void settingsAreShownInTheListAndKept() throws Exception {
        ListForm list = Phone.next(midlet);
        set(list, 1, "A361", 1, "127.0.0.1", "9101");
        assertSame(list, Phone.waitFor(midlet.display, ListForm.class));
        // Row 1 is connected by address, so its label is the address and port, not the ID.
        assertEquals("2. 127.0.0.1:9101", list.getString(1));
        Phone.press(list, "返回");

        // A new list reloads from the record store, so these checks read what saveRecord wrote.
        ChannelInfo info = Phone.next(midlet).channelinfo[1];
        // "A361" splits into "A" and 361.
        assertEquals("A", info.Group);
        assertEquals(361, info.Ystno);
        assertEquals(2, info.Chnl);
        assertEquals("admin", info.User);
        assertEquals("123", info.Pswd);
        assertEquals(false, info.IsYST);
        assertEquals("127.0.0.1", info.SvrAddr);
        assertEquals(9101, info.SvrPort);
        assertTrue(info.Flsh);
    }

    @Test
    public void whenExitIsChosenTheMIDletEnds() throws Exception {
        Phone.press(Phone.waitFor(midlet.display, ListForm.class), "退出");
        Thread.sleep(500);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
