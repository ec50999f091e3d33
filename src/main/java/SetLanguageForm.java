/*
 * Lets the user choose the language of the parent AboutCanvas. Choice 0 is Chinese and choice 1 is
 * English, the same values as nLanguage, so the parent's value selects the starting item and the
 * picked index is written straight back. On OK, nLanguage is set before refreshlanguage runs, and
 * then the parent is shown again.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SetLanguageForm extends Form implements CommandListener {

    private final AboutCanvas parent;
    private final Display display;
    private Command okCommand = null;//【确定】菜单项
    private ChoiceGroup languageChoice = null;

    public SetLanguageForm(AboutCanvas parent, Display display) {
        super("语言/Language");
        this.parent = parent;
        this.display = display;

        languageChoice = new ChoiceGroup("", Choice.EXCLUSIVE);
        languageChoice.append("中文", null);//0
        languageChoice.append("English", null);//1
        languageChoice.setSelectedIndex(parent.nLanguage, true);
        append(languageChoice);
        if (parent.nLanguage == 0) {
            okCommand = new Command("确定", Command.SCREEN, 1);
        } else {
            okCommand = new Command("OK", Command.SCREEN, 1);
        }
        addCommand(okCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            parent.nLanguage = languageChoice.getSelectedIndex();
            parent.refreshlanguage();
            display.setCurrent(parent);
        }
    }
}
