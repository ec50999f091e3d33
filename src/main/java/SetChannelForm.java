/*
 * Edits one entry of the list's shared channelinfo array, chosen by nIndex. The constructor fills
 * the fields from that entry in the list's language. OK copies the fields back into the same
 * object, saves all four entries through saveRecord, rewrites that list row with getName and shows
 * the list again. Numeric text that cannot be parsed is stored as 0.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SetChannelForm extends Form implements CommandListener {

    private final ListForm parentForm;
    private final Display display;
    private final int nIndex;
    private Command okCommand = null;//【确定】菜单项
    private TextField idField, addrField, portField, chnlField, userField, pswdField;
    private ChoiceGroup typeChoice, flshChoice;

    public SetChannelForm(ListForm parent, Display display, int nIndex) {
        super(parent.nLanguage == 0 ? "设置" : "Setting");
        this.parentForm = parent;
        this.display = display;
        this.nIndex = nIndex;

        ChannelInfo info = parent.channelinfo[nIndex];
        if (parent.nLanguage == 0) {
            // Shows getID, so a stored number of 0 appears as the letters alone.
            idField = new TextField("号码 (如A361)", parent.getID(nIndex), 20, TextField.ANY);
            typeChoice = new ChoiceGroup("连接方式", Choice.EXCLUSIVE, new String[] {"按号码", "按地址"}, null);
            addrField = new TextField("地址", info.SvrAddr, 64, TextField.ANY);
            portField = new TextField("端口", String.valueOf(info.SvrPort), 5, TextField.NUMERIC);
            chnlField = new TextField("通道", String.valueOf(info.Chnl), 3, TextField.NUMERIC);
            userField = new TextField("用户名", info.User, 32, TextField.ANY);
            pswdField = new TextField("密码", info.Pswd, 32, TextField.PASSWORD);
            flshChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[] {"背光常亮"}, null);
            okCommand = new Command("确定", Command.SCREEN, 1);
        } else {
            idField = new TextField("ID (e.g. A361)", parent.getID(nIndex), 20, TextField.ANY);
            typeChoice = new ChoiceGroup("Connect by", Choice.EXCLUSIVE, new String[] {"ID", "Address"}, null);
            addrField = new TextField("Address", info.SvrAddr, 64, TextField.ANY);
            portField = new TextField("Port", String.valueOf(info.SvrPort), 5, TextField.NUMERIC);
            chnlField = new TextField("Channel", String.valueOf(info.Chnl), 3, TextField.NUMERIC);
            userField = new TextField("User", info.User, 32, TextField.ANY);
            pswdField = new TextField("Password", info.Pswd, 32, TextField.PASSWORD);
            flshChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[] {"Backlight on"}, null);
            okCommand = new Command("OK", Command.SCREEN, 1);
        }
        // Index 0 of typeChoice means connect by ID and index 1 by address, matching IsYST true
        // and false.
        typeChoice.setSelectedIndex(info.IsYST ? 0 : 1, true);
        flshChoice.setSelectedIndex(0, info.Flsh);
        // Items are appended in a fixed order, from 0 for the ID through 7 for the backlight;
        // ListFormTest fills them by these indexes.
        append(idField);
        append(typeChoice);
        append(addrField);
        append(portField);
        append(chnlField);
        append(userField);
        append(pswdField);
        append(flshChoice);
        addCommand(okCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            ChannelInfo info = parentForm.channelinfo[nIndex];
            String id = idField.getString();
            int i = 0;
            // The ID splits at its first digit: "A361" gives Group "A" and 361, "361" gives an
            // empty Group and 361, "AB12C" gives "AB" and 0 because "12C" does not parse, and ""
            // gives "" and 0.
            while (i < id.length() && !Character.isDigit(id.charAt(i))) {
                i++;
            }
            info.Group = id.substring(0, i);//字母部分
            info.Ystno = toInt(id.substring(i));//数字部分,无效时为0
            info.IsYST = typeChoice.getSelectedIndex() == 0;
            info.SvrAddr = addrField.getString();
            info.SvrPort = toInt(portField.getString());
            info.Chnl = toInt(chnlField.getString());
            info.User = userField.getString();
            info.Pswd = pswdField.getString();
            info.Flsh = flshChoice.isSelected(0);
            // Saved before the row is refreshed; saveRecord writes every entry, not just this one.
            parentForm.saveRecord();
            parentForm.set(nIndex, parentForm.getName(nIndex), null);//刷新列表
            display.setCurrent(parentForm);
        }
    }

    /**
     * Returns 0 for empty text, non-digits or a value beyond int range, such as "" or
     * "99999999999".
     */
    private int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
