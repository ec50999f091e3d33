/*
 * Implicit list of four channel entries, loaded from the ChannelRS record store when built and
 * shown as numbered rows. Choosing a row opens a VideoCanvas for that index, Setting opens a
 * SetChannelForm on the same index, Back shows the parent again and Exit calls the parent's exit.
 * The channelinfo array is shared: SetChannelForm edits its entries in place, then calls
 * saveRecord and set to refresh the row. Labels follow the language the parent had at
 * construction, and the Setting label comes from the parent's strSet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ListForm extends List implements CommandListener {

    private final AboutCanvas parent;
    private final Display display;
    private Command setCommand = null;//【设置】菜单项
    private Command backCommand = null;//【返回】菜单项
    private Command exitCommand = null;//【退出】菜单项
    public int nLanguage = 0;
    /**
     * Always four entries; the record store holds one record per entry, with record ID n+1 for
     * index n.
     */
    public ChannelInfo[] channelinfo = new ChannelInfo[4];

    public ListForm(AboutCanvas parent, Display display) {
        super(parent.nLanguage == 0 ? "通道列表" : "Channels", List.IMPLICIT);
        this.parent = parent;
        this.display = display;
        this.nLanguage = parent.nLanguage;

        // Must run before the rows are appended, since getName reads the loaded entries.
        loadRecord();
        for (int n = 0; n < channelinfo.length; n++) {
            append(getName(n), null);
        }
        setCommand = new Command(parent.strSet, Command.SCREEN, 1);
        if (nLanguage == 0) {
            backCommand = new Command("返回", Command.SCREEN, 1);
            exitCommand = new Command("退出", Command.SCREEN, 1);
        } else {
            backCommand = new Command("Back", Command.SCREEN, 1);
            exitCommand = new Command("Exit", Command.SCREEN, 1);
        }
        addCommand(setCommand);
        addCommand(backCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            // getSelectedIndex gives the row focused when the command fired, and the new screen
            // works on that entry of channelinfo.
            display.setCurrent(new VideoCanvas(this, display, getSelectedIndex()));
        } else if (command == setCommand) {
            display.setCurrent(new SetChannelForm(this, display, getSelectedIndex()));
        } else if (command == backCommand) {
            display.setCurrent(parent);
        } else if (command == exitCommand) {
            parent.exit();
        }
    }

    public String getID(int n) {
        // A number of zero or less, as left by an empty or unparsable ID, shows only the letters:
        // Group "A" with Ystno 0 gives "A", and with Ystno 361 gives "A361".
        if (channelinfo[n].Ystno <= 0) {
            return channelinfo[n].Group;
        }
        return channelinfo[n].Group + channelinfo[n].Ystno;
    }

    public String getName(int n) {
        if (channelinfo[n].IsYST) {
            return (n + 1) + ". " + getID(n);
        }
        return (n + 1) + ". " + channelinfo[n].SvrAddr + ":" + channelinfo[n].SvrPort;
    }

    public void loadRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ChannelRS", true);
            for (int n = 0; n < channelinfo.length; n++) {
                channelinfo[n] = new ChannelInfo();
                // Entries with no record keep the ChannelInfo defaults, so an empty store yields
                // four default entries.
                if (n < rs.getNumRecords()) {
                    // Record IDs start at 1, so index n reads ID n+1; the reads must keep the
                    // exact field order that saveRecord writes.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(n + 1)));
                    channelinfo[n].Group = in.readUTF();
                    channelinfo[n].Ystno = in.readInt();
                    channelinfo[n].Chnl = in.readInt();
                    channelinfo[n].User = in.readUTF();
                    channelinfo[n].Pswd = in.readUTF();
                    channelinfo[n].IsYST = in.readBoolean();
                    channelinfo[n].SvrAddr = in.readUTF();
                    channelinfo[n].SvrPort = in.readInt();
                    channelinfo[n].Flsh = in.readBoolean();
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }
    }

    public void saveRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ChannelRS", true);
            // The store is dropped and recreated rather than updated, so the four new records get
            // IDs 1 to 4 again, which is what loadRecord expects.
            if (rs.getNumRecords() > 0) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("ChannelRS");//覆盖已有的通道记录
                rs = RecordStore.openRecordStore("ChannelRS", true);
            }
            for (int n = 0; n < channelinfo.length; n++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(channelinfo[n].Group);
                out.writeInt(channelinfo[n].Ystno);
                out.writeInt(channelinfo[n].Chnl);
                out.writeUTF(channelinfo[n].User);
                out.writeUTF(channelinfo[n].Pswd);
                out.writeBoolean(channelinfo[n].IsYST);
                out.writeUTF(channelinfo[n].SvrAddr);
                out.writeInt(channelinfo[n].SvrPort);
                out.writeBoolean(channelinfo[n].Flsh);
                // Appended in index order, so record ID n+1 holds entry n.
                rs.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        } catch (IOException ex) {
        }
    }
}
