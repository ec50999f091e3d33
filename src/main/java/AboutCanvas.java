/*
 * Shows a centred logo on a white canvas and offers four commands whose labels depend on a
 * language index saved in the record store "LanguageRS". The constructor reads that index first
 * and then builds the commands, so the labels match the saved choice. commandAction sends the user
 * to a new ListForm, a SetLanguageForm that gets a reference to this canvas, a version alert, or
 * exit. refreshlanguage saves nLanguage and rebuilds the commands, so nLanguage must be set before
 * it is called.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AboutCanvas extends Canvas implements CommandListener {

    private final JmvrMIDlet midlet;
    private Command nextCommand  = null;//【下一步】菜单项
    private Command languageCommand  = null;//【语言选择】菜单项
    private Command verCommand  = null;//【关于】菜单项
    private Command exitCommand  = null;//【退出】菜单项
    /**
     * 0 selects Chinese labels; any other value selects English.
     */
    public int nLanguage = 0;
    /**
     * Text form of nLanguage, as it is stored in record 1.
     */
    public String strLanguage = "0";
    /**
     * Label text in the current language; nothing in this class reads it.
     */
    public String strSet = "Setting";
    
    private Image image;                        // LOGO
    
    private ListForm listForm = null;
    private SetLanguageForm setLanguageForm = null;

    public AboutCanvas(JmvrMIDlet midlet) {

        this.midlet = midlet;
        
        // Must run before the commands are built, because their labels are chosen from nLanguage.
        loadRecord();
        if (nLanguage == 0) {
            nextCommand = new Command("下一步", Command.SCREEN, 1);
            languageCommand = new Command("语言/Language", Command.SCREEN, 1);
            verCommand  = new Command("关于", Command.SCREEN, 1);
            exitCommand = new Command("退出", Command.SCREEN, 1);
            strSet = "设置";
        } else {
            nextCommand = new Command("Next", Command.SCREEN, 1);
            languageCommand = new Command("Language/语言", Command.SCREEN, 1);
            verCommand  = new Command("About", Command.SCREEN, 1);
            exitCommand = new Command("Exit", Command.SCREEN, 1);
            strSet = "Setting";
        }
        addCommand(nextCommand);//添加【下一步】菜单项
        addCommand(languageCommand);
        addCommand(verCommand);
        addCommand(exitCommand);//添加【退出】菜单项
        setCommandListener(this);
        
        // 初始化图片
        try {
            image = Image.createImage("/LOGO.png");
        } catch (IOException e) {}
        
    }

    public void commandAction(Command command, Displayable displayable) {
        // Matching is by identity, and refreshlanguage replaces the command objects, so these
        // checks always use the current fields.
        if (command == nextCommand) {
            // Each Next creates a fresh list form instead of reusing the old one.
            listForm = null;//释放此前的列表
            listForm = new ListForm(this, midlet.display);//由【下一步】菜单项跳转到列表菜单项
            midlet.display.setCurrent(listForm); 
        } else if (command == languageCommand) {
            setLanguageForm = new SetLanguageForm(this, midlet.display);
            midlet.display.setCurrent(setLanguageForm); 
        } else if (command == verCommand) {
            midlet.display.setCurrent(new Alert(" ", "Version 2.7",null, AlertType.INFO));
        } else if (command == exitCommand) {
            exitMIDlet();
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // 绘制图片
        g.drawImage(image, (getWidth() -  image.getWidth()) / 2, 
                (getHeight() -  image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    private void exitMIDlet() {
        // Runs the MIDlet's cleanup before telling the platform it has ended.
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
    
    public void loadRecord() {
        RecordStore rs = null;
        try {
            // Defaults to "0", so Chinese is used when the store is new or does not hold exactly
            // one record.
            strLanguage = "0";
            rs = RecordStore.openRecordStore("LanguageRS", true);
            if (rs.getNumRecords() == 1) {
                strLanguage = new String(rs.getRecord(1));
            }
            rs.closeRecordStore();
            // If opening or reading the store throws, nLanguage keeps its current value.
            nLanguage = Integer.parseInt(strLanguage);
        } catch (RecordStoreException ex) {
        }
    }
    
    public void saveRecord() {
        RecordStore rs = null;
        try {
            strLanguage = String.valueOf(nLanguage);
            rs = RecordStore.openRecordStore("LanguageRS", true);
            // The language is kept as one record with id 1, so an existing single record is
            // overwritten in place.
            if (rs.getNumRecords() == 1) {
                // The length in characters is used as the byte count; for a digit string such as
                // "1" both are 1.
                rs.setRecord(1, strLanguage.getBytes(), 0, strLanguage.length());//覆盖已有的语言记录
            } else {
                // If the store holds more than one record, it is deleted and recreated, so the
                // added record becomes the only one and gets id 1.
                if (rs.getNumRecords() > 0) {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore("LanguageRS");
                    rs = RecordStore.openRecordStore("LanguageRS", true);
                }
                rs.addRecord(strLanguage.getBytes(), 0, strLanguage.length());
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            try {
                // Closes the store on failure so it is not left open.
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
    
    public void refreshlanguage() {
        saveRecord();
        
        // The old commands are removed first; without this, both language sets would appear in the
        // menu.
        removeCommand(nextCommand);
        removeCommand(languageCommand);
        removeCommand(verCommand);
        removeCommand(exitCommand);
        if (nLanguage == 0) {
            nextCommand = new Command("下一步", Command.SCREEN, 1);
            languageCommand = new Command("语言/Language", Command.SCREEN, 1);
            verCommand  = new Command("关于", Command.SCREEN, 1);
            exitCommand = new Command("退出", Command.SCREEN, 1);
            strSet = "设置";
        } else {
            nextCommand = new Command("Next", Command.SCREEN, 1);
            languageCommand = new Command("Language/语言", Command.SCREEN, 1);
            verCommand  = new Command("About", Command.SCREEN, 1);
            exitCommand = new Command("Exit", Command.SCREEN, 1);
            strSet = "Setting";
        }
        addCommand(nextCommand);//添加【下一步】菜单项
        addCommand(languageCommand);
        addCommand(verCommand);
        addCommand(exitCommand);//添加【退出】菜单项
        setCommandListener(this);
        
        try {
            image = Image.createImage("/LOGO.png");
        } catch (IOException e) {}
    }
    
    /**
     * Public entry point so other screens can close the MIDlet the same way the Exit command does.
     */
    public void exit() {
        exitMIDlet();
    }
}
