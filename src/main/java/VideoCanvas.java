/*
 * Shows a live JPEG video stream from a remote device on a full-screen canvas and lets the user
 * steer the camera. The constructor builds the menu, then starts a background thread running
 * run(). That thread has two ways to connect. It can build a server list through getServerEx, ask
 * each server for the device, and possibly log in through connectTurnServer. Or it can open a
 * direct socket. It then loops over five-byte headers, decoding and scaling frames into image
 * under imageLock for paint. Key presses and commands only set flags, which the loop hands to
 * sendCTL.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class VideoCanvas extends Canvas implements CommandListener,Runnable {
    
    /**
     * Streams and socket of the active video session; connectTurnServer may leave them open for
     * run, and both set them to null after closing.
     */
    private InputStream inputstream = null;
    private OutputStream outputstream = null;
    private SocketConnection socketconnectionok = null;
    /**
     * Server addresses and ports parsed from the downloaded list; ncount counts the filled slots,
     * and parsing stops at ten.
     */
    private String[] IP = new String[10];
    private int[] port = new int[10];
    /**
     * nIndex selects this session's entry in parentForm.channelinfo; ncount starts at zero and
     * getServerEx appends from there.
     */
    private int ncount = 0,nIndex = 0;
    private final ListForm parentForm;
    private final Display display;
    /**
     * sautoPTZCommand and eautoPTZCommand swap on each auto toggle, and the one not in the menu is
     * set to null, so commandAction matches only the visible one.
     */
    private Command disCommand = null,
            upPTZCommand = null,
            downPTZCommand = null,
            leftPTZCommand = null,
            rightPTZCommand = null,
            sautoPTZCommand = null,
            eautoPTZCommand = null,
            bbdPTZCommand = null,
            bbxPTZCommand = null,
            bjdPTZCommand = null,
            bjxPTZCommand = null;
    /**
     * bpassed becomes true only after the device replies 0x72 with a zero value; until then PTZ
     * input is ignored. The direction flags are one-shot requests that sendCTL clears; paint also
     * draws an arrow for each set flag.
     */
    private boolean bpassed = false,
            bUP = false,
            bDOWN = false,
            bLEFT = false,
            bRIGHT = false;
    /**
     * nAUTO is 1 for a pending start-auto request, 2 for a pending stop, and 0 once sendCTL has
     * sent it; bAUTO records which menu state is showing.
     */
    private int nAUTO = 0;
    private boolean bAUTO = false,bBBD = false,bBBX = false,bBJD = false,bBJX = false;
    private Image upimage = null,
            downimage = null,
            leftimage = null,
            rightimage = null,
            autoimage = null,
            bbdimage = null,
            bbximage = null,
            bjdimage = null,
            bjximage = null;
    
    private Thread thread = null;
    
    /**
     * running is the stop flag tested by every wait loop and the frame loop; the disconnect
     * command, timeouts and error replies clear it.
     */
    private boolean running = false;
    /**
     * Once set, the frame loop stops reading and winds down within about five seconds, and the
     * disconnect command is ignored.
     */
    private boolean isDis = false; //when device return close packet,close session
    private String info = "";
    /**
     * Free heap measured just before each decode.
     */
    private int free_size = 0;
    
    /**
     * Size of the receive buffers and the largest frame payload the loop accepts.
     */
    private final int IMAGE_SIZE = 20480;
    
    /**
     * image is the scaled frame that paint draws; run replaces it only while holding imageLock.
     */
    private Image image;
    private Image imagetemp;
    /**
     * Scratch state for the two-pass scale in run, also used only under imageLock.
     */
    private int scalsrcW;
    private int scalsrcH;
    private Image scaltmp,scaldst;
    private final Object imageLock = new Object();
    private Graphics scalg;
    
    /**
     * nVideo is stored as nIndex and picks the channel entry to connect to.
     */
    public VideoCanvas(ListForm parent,Display display,int nVideo)
    {
        this.parentForm = parent;
        this.display = display;
        this.nIndex=nVideo;

        // A failed icon load leaves the rest of the icons unloaded and their fields null; paint's
        // catch then ends that repaint early if one of them is needed.
        try
        {
            upimage = Image.createImage("/up.png");
            downimage = Image.createImage("/down.png");
            leftimage = Image.createImage("/left.png");
            rightimage = Image.createImage("/right.png");
            autoimage = Image.createImage("/auto.png");
            bbdimage = Image.createImage("/bbd.png");
            bbximage = Image.createImage("/bbx.png");
            bjdimage = Image.createImage("/bjd.png");
            bjximage = Image.createImage("/bjx.png");
        }
        catch(IOException er)
        {
        }
        
        // nLanguage 0 selects Chinese labels and any other value English; each label ends with the
        // keypad digit that keyPressed maps to the same action.
        if(this.parentForm.nLanguage==0)//Chinese
        {
            disCommand = new Command("断开连接", Command.SCREEN, 1);
            upPTZCommand = new Command("云台-向上 (2)", Command.SCREEN, 1);
            downPTZCommand = new Command("云台-向下 (8)", Command.SCREEN, 1);
            leftPTZCommand = new Command("云台-向左 (4)", Command.SCREEN, 1);
            rightPTZCommand = new Command("云台-向右 (6)", Command.SCREEN, 1);
            sautoPTZCommand = new Command("云台-开启自动 (5)", Command.SCREEN, 1);
            bbdPTZCommand = new Command("云台-变倍+ (1)", Command.SCREEN, 1);
            bbxPTZCommand = new Command("云台-变倍- (3)", Command.SCREEN, 1);
            bjdPTZCommand = new Command("云台-变焦+ (7)", Command.SCREEN, 1);
            bjxPTZCommand = new Command("云台-变焦- (9)", Command.SCREEN, 1);
        }
        else
        {
            disCommand = new Command("DisConnect", Command.SCREEN, 1);
            upPTZCommand = new Command("PTZ-UP (2)", Command.SCREEN, 1);
            downPTZCommand = new Command("PTZ-DOWN (8)", Command.SCREEN, 1);
            leftPTZCommand = new Command("PTZ-LEFT (4)", Command.SCREEN, 1);
            rightPTZCommand = new Command("PTZ-RIGHT (6)", Command.SCREEN, 1);
            sautoPTZCommand = new Command("PTZ-StartAUTO (5)", Command.SCREEN, 1);
            bbdPTZCommand = new Command("PTZ-NEAR (1)", Command.SCREEN, 1);
            bbxPTZCommand = new Command("PTZ-FAR (3)", Command.SCREEN, 1);
            bjdPTZCommand = new Command("PTZ-FOCUS+ (7)", Command.SCREEN, 1);
            bjxPTZCommand = new Command("PTZ-FOCUS- (9)", Command.SCREEN, 1);
        }
        
        addCommand(disCommand);
        addCommand(upPTZCommand);
        addCommand(downPTZCommand);
        addCommand(leftPTZCommand);
        addCommand(rightPTZCommand);
        addCommand(sautoPTZCommand);
        addCommand(bbdPTZCommand);
        addCommand(bbxPTZCommand);
        addCommand(bjdPTZCommand);
        addCommand(bjxPTZCommand);
        
        setCommandListener(this);
        
        // Blank mutable image the size of the canvas, so paint has something to centre before the
        // first frame arrives.
        image = Image.createImage(getWidth(), getHeight());
        // running must be true before the thread starts, because run and its helpers bail out of
        // their wait loops as soon as it is false.
        running = true;

        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Maps keypad digits to the same flags the menu commands set: 2, 8, 4 and 6 move, 5 toggles
     * auto, and 1, 3, 7 and 9 work the lens. Nothing is sent here; the run thread sends the
     * request on its next loop pass.
     */
    public void keyPressed(int keyCode){
        if(!bpassed) return;
        switch(keyCode){
            case '2':
                bUP = true;
                repaint();
                break;
            case '8':
                bDOWN = true;
                repaint();
                break;
            case '4':
                bLEFT = true;
                repaint();
                break;
            case '6':
                bRIGHT = true;
                repaint();
                break;
            case '5':
                // Swaps the start command for a stop command, removing and recreating the four
                // lens commands with it. The fields then hold new Command objects, so
                // commandAction compares against these.
                if(!bAUTO)
                {
                    removeCommand(sautoPTZCommand);
                    removeCommand(bbdPTZCommand);
                    removeCommand(bbxPTZCommand);
                    removeCommand(bjdPTZCommand);
                    removeCommand(bjxPTZCommand);
                    if(this.parentForm.nLanguage==0)//Chinese
                    {
                        this.eautoPTZCommand = new Command("云台-停止自动 (5)", Command.SCREEN, 1);
                        bbdPTZCommand = new Command("云台-变倍+ (1)", Command.SCREEN, 1);
                        bbxPTZCommand = new Command("云台-变倍- (3)", Command.SCREEN, 1);
                        bjdPTZCommand = new Command("云台-变焦+ (7)", Command.SCREEN, 1);
                        bjxPTZCommand = new Command("云台-变焦- (9)", Command.SCREEN, 1);
                    }
                    else
                    {
                        this.eautoPTZCommand = new Command("PTZ-StopAUTO (5)", Command.SCREEN, 1);
                        bbdPTZCommand = new Command("PTZ-NEAR (1)", Command.SCREEN, 1);
                        bbxPTZCommand = new Command("PTZ-FAR (3)", Command.SCREEN, 1);
                        bjdPTZCommand = new Command("PTZ-FOCUS+ (7)", Command.SCREEN, 1);
                        bjxPTZCommand = new Command("PTZ-FOCUS- (9)", Command.SCREEN, 1);
                    }
                    addCommand(eautoPTZCommand);
                    addCommand(bbdPTZCommand);
                    addCommand(bbxPTZCommand);
                    addCommand(bjdPTZCommand);
                    addCommand(bjxPTZCommand);
                    // Queues the start-auto request for sendCTL and makes the next press take the
                    // stop branch.
                    nAUTO = 1;
                    bAUTO = true;
                    sautoPTZCommand = null;
                    repaint();
                }
                else
                {
                    removeCommand(eautoPTZCommand);
                    removeCommand(bbdPTZCommand);
                    removeCommand(bbxPTZCommand);
                    removeCommand(bjdPTZCommand);
                    removeCommand(bjxPTZCommand);
                    if(this.parentForm.nLanguage==0)//Chinese
                    {
                        sautoPTZCommand = new Command("云台-开启自动 (5)", Command.SCREEN, 1);
                        bbdPTZCommand = new Command("云台-变倍+ (1)", Command.SCREEN, 1);
                        bbxPTZCommand = new Command("云台-变倍- (3)", Command.SCREEN, 1);
                        bjdPTZCommand = new Command("云台-变焦+ (7)", Command.SCREEN, 1);
                        bjxPTZCommand = new Command("云台-变焦- (9)", Command.SCREEN, 1);
                    }
                    else
                    {
                        sautoPTZCommand = new Command("PTZ-StartAUTO (5)", Command.SCREEN, 1);
                        bbdPTZCommand = new Command("PTZ-NEAR (1)", Command.SCREEN, 1);
                        bbxPTZCommand = new Command("PTZ-FAR (3)", Command.SCREEN, 1);
                        bjdPTZCommand = new Command("PTZ-FOCUS+ (7)", Command.SCREEN, 1);
                        bjxPTZCommand = new Command("PTZ-FOCUS- (9)", Command.SCREEN, 1);
                    }
                    addCommand(sautoPTZCommand);
                    addCommand(bbdPTZCommand);
                    addCommand(bbxPTZCommand);
                    addCommand(bjdPTZCommand);
                    addCommand(bjxPTZCommand);
                    // Queues the stop-auto request (nAUTO 2), which paint does not overlay.
                    nAUTO = 2;
                    bAUTO = false;
                    eautoPTZCommand = null;
                    repaint();
                }
                break;
            case '1':
                bBBD = true;
                repaint();
                break;
            case '3':
                bBBX = true;
                repaint();
                break;
            case '7':
                bBJD = true;
                repaint();
                break;
            case '9':
                bBJX = true;
                repaint();
                break;
        }
    }
    
    /**
     * Disconnect is honoured even before login; every other command is dropped until bpassed.
     * Apart from disconnect, each branch mirrors a key in keyPressed.
     */
    public void commandAction(Command command,Displayable displayable){
        
        if (command == disCommand) {
            if(this.isDis) return;
            // After the loop ends, run sends the 0x80 packet, closes the socket, waits two seconds
            // and shows parentForm.
            running=false;//run() ends and shows parentForm
            return;
        }
        
        if(!bpassed) return;
        
        if (command == upPTZCommand) {
            bUP=true;
            repaint();
        }
        else if(command == downPTZCommand)
        {
            bDOWN=true;
            repaint();
        }
        else if(command == leftPTZCommand)
        {
            bLEFT=true;
            repaint();
        }
        else if(command == rightPTZCommand)
        {
            bRIGHT=true;
            repaint();
        }
        else if(command == sautoPTZCommand)
        {
            // Same menu swap as the first branch of key 5 in keyPressed.
            removeCommand(sautoPTZCommand);
            removeCommand(bbdPTZCommand);
            removeCommand(bbxPTZCommand);
            removeCommand(bjdPTZCommand);
            removeCommand(bjxPTZCommand);
            if(this.parentForm.nLanguage==0)//Chinese
            {
                this.eautoPTZCommand = new Command("云台-停止自动 (5)", Command.SCREEN, 1);
                bbdPTZCommand = new Command("云台-变倍+ (1)", Command.SCREEN, 1);
                bbxPTZCommand = new Command("云台-变倍- (3)", Command.SCREEN, 1);
                bjdPTZCommand = new Command("云台-变焦+ (7)", Command.SCREEN, 1);
                bjxPTZCommand = new Command("云台-变焦- (9)", Command.SCREEN, 1);
            }
            else
            {
                this.eautoPTZCommand = new Command("PTZ-StopAUTO (5)", Command.SCREEN, 1);
                bbdPTZCommand = new Command("PTZ-NEAR (1)", Command.SCREEN, 1);
                bbxPTZCommand = new Command("PTZ-FAR (3)", Command.SCREEN, 1);
                bjdPTZCommand = new Command("PTZ-FOCUS+ (7)", Command.SCREEN, 1);
                bjxPTZCommand = new Command("PTZ-FOCUS- (9)", Command.SCREEN, 1);
            }
            addCommand(eautoPTZCommand);
            addCommand(bbdPTZCommand);
            addCommand(bbxPTZCommand);
            addCommand(bjdPTZCommand);
            addCommand(bjxPTZCommand);
            nAUTO = 1;
            bAUTO = true;
            sautoPTZCommand = null;
            repaint();
        }
        else if(command == eautoPTZCommand)
        {
            // Same menu swap as the second branch of key 5 in keyPressed.
            removeCommand(eautoPTZCommand);
            removeCommand(bbdPTZCommand);
            removeCommand(bbxPTZCommand);
            removeCommand(bjdPTZCommand);
            removeCommand(bjxPTZCommand);
            if(this.parentForm.nLanguage==0)//Chinese
            {
                sautoPTZCommand = new Command("云台-开启自动 (5)", Command.SCREEN, 1);
                bbdPTZCommand = new Command("云台-变倍+ (1)", Command.SCREEN, 1);
                bbxPTZCommand = new Command("云台-变倍- (3)", Command.SCREEN, 1);
                bjdPTZCommand = new Command("云台-变焦+ (7)", Command.SCREEN, 1);
                bjxPTZCommand = new Command("云台-变焦- (9)", Command.SCREEN, 1);
            }
            else
            {
                sautoPTZCommand = new Command("PTZ-StartAUTO (5)", Command.SCREEN, 1);
                bbdPTZCommand = new Command("PTZ-NEAR (1)", Command.SCREEN, 1);
                bbxPTZCommand = new Command("PTZ-FAR (3)", Command.SCREEN, 1);
                bjdPTZCommand = new Command("PTZ-FOCUS+ (7)", Command.SCREEN, 1);
                bjxPTZCommand = new Command("PTZ-FOCUS- (9)", Command.SCREEN, 1);
            }
            addCommand(sautoPTZCommand);
            addCommand(bbdPTZCommand);
            addCommand(bbxPTZCommand);
            addCommand(bjdPTZCommand);
            addCommand(bjxPTZCommand);
            nAUTO = 2;
            bAUTO = false;
            eautoPTZCommand = null;
            repaint();
        }
        else if(command == bbdPTZCommand){
            bBBD = true;
            repaint();
        }
        else if(command == bbxPTZCommand){
            bBBX = true;
            repaint();
        }
        else if(command == bjdPTZCommand){
            bBJD = true;
            repaint();
        }
        else if(command == bjxPTZCommand) {
            bBJX = true;
            repaint();
        }
    }
    
    /**
     * Holds imageLock so the run thread cannot swap image in the middle of a draw. It clears to
     * black, draws info at the top left, centres the frame and overlays an icon for each pending
     * request. sendCTL clears the flags without repainting, so an overlay stays until the next
     * repaint, usually the next frame.
     */
    public void paint(Graphics g)
    {
        synchronized(imageLock){
            try{
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(255, 255, 0);
                g.drawString(info, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(image, (getWidth() - image.getWidth()) / 2,
                        (getHeight() - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

                // The up arrow sits one icon height below the top edge, not at zero.
                if(bUP) g.drawImage(upimage, (getWidth() - upimage.getWidth()) / 2,upimage.getHeight(), Graphics.LEFT | Graphics.TOP);
                if(bDOWN) g.drawImage(downimage, (getWidth() - downimage.getWidth()) / 2,getHeight() - downimage.getHeight(), Graphics.LEFT | Graphics.TOP);
                if(bLEFT) g.drawImage(leftimage, 0,(getHeight() - leftimage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                if(bRIGHT) g.drawImage(rightimage, getWidth()-rightimage.getWidth(),(getHeight() - rightimage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                // Only a pending start request shows the auto icon; the zoom and focus icons are
                // drawn centred over the frame as well.
                if(nAUTO==1) g.drawImage(autoimage, (getWidth() - autoimage.getWidth()) / 2,(getHeight() - autoimage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                if(bBBD) g.drawImage(bbdimage, (getWidth() - bbdimage.getWidth()) / 2,(getHeight() - bbdimage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                if(bBBX) g.drawImage(bbximage, (getWidth() - bbximage.getWidth()) / 2,(getHeight() - bbximage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                if(bBJD) g.drawImage(bjdimage, (getWidth() - bjdimage.getWidth()) / 2,(getHeight() - bjdimage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                if(bBJX) g.drawImage(bjximage, (getWidth() - bjximage.getWidth()) / 2,(getHeight() - bjximage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

            } catch (Exception er){
                
            }
        }
    }
    
    /**
     * The url argument is not read; the request targets a fixed host with an absolute-URI HTTP/1.0
     * GET whose path holds the channel's Group. Because it uses a raw socket, the bytes placed in
     * outpack include the HTTP status line and headers. It returns the count read, or 0 on
     * failure.
     */
    public int getServerFromWeb(String url,byte[] outpack){
        int len = 0;
        String get = "GET ";
        String host = "www.vendor.example";
        get += "http://" + host + "/down/YST/";
        get += this.parentForm.channelinfo[nIndex].Group + "/yst.txt";
        get += " HTTP/1.0\r\n";
        get += "Host:";
        get += host;
        get += "\r\n";
        get += "Accept:*/*\r\n";
        get += "Connection:Keep-Alive\r\n\r\n";
        
        SocketConnection conn_ok=null;
        InputStream inputstream_ok=null;
        OutputStream outputstream_ok=null;
        try {
            // The third argument asks the platform to raise timeout exceptions on this connection.
            conn_ok = (SocketConnection) Connector.open("socket://" + host + ":80",
                    Connector.READ_WRITE, true);
            if (conn_ok == null) {
                return 0;
            }

            // 打开输入流
            inputstream_ok = conn_ok.openInputStream();

            // 打开输出流
            outputstream_ok = conn_ok.openOutputStream();

            if (inputstream_ok == null || outputstream_ok == null) {
                conn_ok.close();
                return 0;
            }

            outputstream_ok.write(get.getBytes());
            outputstream_ok.flush();

            int avail = 0;
            long time = System.currentTimeMillis();
            long currenttime = 0;
            // Busy-polls available() until bytes arrive, 3000 ms pass or running is cleared;
            // nothing is read in the loop.
            while (avail==0) {
                currenttime = System.currentTimeMillis() - time;
                if(!running || currenttime>=3000) break;
                avail = inputstream_ok.available();
            }
            if(avail > 0){
                // A single read bounded by the count available at that moment; later bytes of the
                // response are left unread. outpack must hold at least avail bytes.
                len = inputstream_ok.read(outpack, 0, avail);
            }

            inputstream_ok.close();
            outputstream_ok.close();
            conn_ok.close();
            System.out.println("web len:"+len);
            return len;
        } catch (Exception e2) {
            try{if(inputstream_ok!=null) inputstream_ok.close();} catch (IOException ie){}
            try{if(outputstream_ok!=null) outputstream_ok.close();} catch (IOException ie){}
            try{if(conn_ok!=null) conn_ok.close();} catch (IOException ie){}
            System.out.println("web len:"+len);
            return len;
        }
    }
    
    /**
     * Uses HttpConnection, so the platform strips the HTTP headers and outpack gets body bytes
     * only. It uses the same 3000 ms poll and reads at most 300 bytes; for example, 512 available
     * gives a read of 300. Only IOException is caught here, so other exceptions from open reach
     * the caller.
     */
    public int getServerByAPI(String url,byte[] outpack){
        int len = 0;
        HttpConnection c = null;
        InputStream is = null;
        try {
            c = (HttpConnection) Connector.open(url);
            if (c != null) {
                is = c.openInputStream();
                
                long time = System.currentTimeMillis();
                long currenttime = 0;
                int avail = 0;
                while (avail==0) {
                    currenttime = System.currentTimeMillis() - time;
                    if(!running || currenttime>=3000) break;
                    avail = is.available();
                }
                if(avail>0 && avail < 300) len = is.read(outpack, 0, avail);
                else if(avail>=300) len = is.read(outpack, 0, 300);
                is.close();
                c.close();
            }
            System.out.println("api len:"+len);
            return len;
        } catch (IOException ioe) {
            try{if(is!=null) is.close();} catch (IOException ie){}
            try{if(c!=null) c.close();} catch (IOException ie){}
            System.out.println("api len:"+len);
            return len;
        }
    }
    
    /**
     * Resolves the server list with the raw-socket fetch only. It returns false when the channel's
     * Ystno is not positive, the channel lookup throws, or network access is refused; each case
     * first shows an alert. Otherwise it fills IP and port and returns true, falling back to two
     * built-in entries when nothing parses.
     */
    public boolean getServer()
    {
        byte[] outpack=new byte[IMAGE_SIZE];
        boolean isEx = false;
        int len = 0;
        
        try{
            if(this.parentForm.channelinfo[nIndex].Ystno<=0)
            {
                if(this.parentForm.nLanguage==0)//Chinese
                {
                    display.setCurrent(new Alert("提示","云视通号码无效",null, AlertType.INFO));
                }
                else
                {
                    display.setCurrent(new Alert("info","CloudSEE ID is invalid",null, AlertType.INFO));
                }
                // Busy-waits two seconds so the alert stays visible, then stops the session and
                // returns to parentForm.
                long time = System.currentTimeMillis();
                long currenttime = 0l;
                while (currenttime < 2000) {
                    currenttime = System.currentTimeMillis()-time;
                }
                System.out.println("passtime out... ");
                this.running=false;
                display.setCurrent(parentForm);
                return false;
            }
            
        }catch(Exception e){
            if(this.parentForm.nLanguage==0)//Chinese
            {
                display.setCurrent(new Alert("提示","云视通号码无效",null, AlertType.INFO));
            }
            else
            {
                display.setCurrent(new Alert("info","CloudSEE ID is invalid",null, AlertType.INFO));
            }
            this.running=false;
            return false;
        }
        
        String ystfile="http://www.vendor.example/down/YST/";
        ystfile += this.parentForm.channelinfo[nIndex].Group + "/yst.txt";
        
        try
        {
            len = getServerFromWeb(ystfile,outpack);
            
            // Substring offsets into result equal byte offsets in outpack only while the text is
            // single-byte characters.
            String result = new String(outpack);
            int istart = 0,istart1 = 0,iend1 = 0;
            String sIP;
            int iPort;
            // entries look like "IP:<address>:<port>"
            for(int i=0;i<len;i++){
                if(outpack[i]=='I' && outpack[i+1] == 'P' && outpack[i+2]==':')
                {
                    istart=i+3;
                    istart1=istart;iend1=istart1;
                    for(int j=i+3;j<len;j++)
                    {
                        if(outpack[j]==':')
                        {
                            istart1=j+1;iend1=istart1;
                            for(int k=istart1;k<len;k++){
                                if(outpack[k]>=0x30 && outpack[k]<=0x39)
                                {
                                    iend1=k;
                                    if(k==len-1) iend1++;
                                }else{
                                    iend1=k;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    sIP=result.substring(istart,istart1-1);
                    IP[ncount]=sIP;
                    iPort = Integer.parseInt(result.substring(istart1,iend1));
                    port[ncount]=iPort;
                    // A port of zero or less is not counted, so the next entry overwrites that
                    // slot.
                    if(port[ncount]>0) ncount++;
                    if(ncount>=10) break;
                    i=iend1+1;
                }
                else if(outpack[i]==0) break;
            }
            
        }catch(SecurityException e){
            if(this.parentForm.nLanguage==0)//Chinese
            {
                display.setCurrent(new Alert("提示","禁用了网络，需重启软件",null, AlertType.INFO));
            }
            else
            {
                display.setCurrent(new Alert("info","ForbidNetwork error,please restart software",null, AlertType.INFO));
            }
            isEx=true;
        }finally{
            System.gc();
            if(isEx)
            {
                long time = System.currentTimeMillis();
                long currenttime = 0l;
                while (currenttime < 2000) {
                    currenttime = System.currentTimeMillis()-time;
                }
                System.out.println("passtime out... ");
                this.running=false;
                display.setCurrent(parentForm);
                return false;
            }
        }
        
        // When nothing parsed, it shows a Chinese-only alert, waits four seconds and installs two
        // built-in servers on port 9010.
        if(ncount<=0)
        {
            display.setCurrent(new Alert("提示","未能获取到",null, AlertType.INFO));
            long time = System.currentTimeMillis();
            long currenttime = 0l;
            while (currenttime < 4000) {
                currenttime = System.currentTimeMillis()-time;
            }
            System.out.println("passtime out... ");
            ncount=2;
            IP[0]="203.0.113.10";port[0]=9010;
            IP[1]="203.0.113.20";port[1]=9010;
        }

        return true;
    }
    
    /**
     * Same validation as getServer. It fetches the list first through HttpConnection and, if that
     * yields nothing, through the raw socket. If both are empty it installs the two built-in
     * servers and returns true without parsing. It returns false only for an invalid or unreadable
     * channel entry.
     */
    public boolean getServerEx()
    {
        byte[] outpack=new byte[IMAGE_SIZE];
        int len = 0;
        
        try{
            if(this.parentForm.channelinfo[nIndex].Ystno<=0)
            {
                if(this.parentForm.nLanguage==0)//Chinese
                {
                    display.setCurrent(new Alert("提示","云视通号码无效",null, AlertType.INFO));
                }
                else
                {
                    display.setCurrent(new Alert("info","CloudSEE ID is invalid",null, AlertType.INFO));
                }
                long time = System.currentTimeMillis();
                long currenttime = 0l;
                while (currenttime < 2000) {
                    currenttime = System.currentTimeMillis()-time;
                }
                System.out.println("passtime out... ");
                this.running=false;
                display.setCurrent(parentForm);
                return false;
            }
            
        }catch(Exception e){
            if(this.parentForm.nLanguage==0)//Chinese
            {
                display.setCurrent(new Alert("提示","云视通号码无效",null, AlertType.INFO));
            }
            else
            {
                display.setCurrent(new Alert("info","CloudSEE ID is invalid",null, AlertType.INFO));
            }
            this.running=false;
            return false;
        }
        
        String ystfile="http://www.vendor.example/down/YST/";
        ystfile += this.parentForm.channelinfo[nIndex].Group + "/yst.txt";
        
        len = getServerByAPI(ystfile,outpack);
        if(len<=0) len = getServerFromWeb(ystfile,outpack);
        if(len<=0)
        {
            System.out.println("No find");
            ncount=2;
            IP[0]="203.0.113.10";port[0]=9010;
            IP[1]="203.0.113.20";port[1]=9010;
            return true;
        }
        // Text before the first "IP:", such as raw HTTP headers, is dropped; the remainder is
        // copied to the start of outpack so byte offsets there match sList offsets.
        String result = new String(outpack).trim();
        int iStart = result.indexOf("IP:");
        String sList = null;
        
        if(iStart >= 0) {
            sList = result.substring(iStart);
            len = sList.length();
            System.arraycopy(sList.getBytes(), 0, outpack, 0, len);
        }
        else {
            // No "IP:" marker means no entries; the built-in servers are then installed below.
            len = 0;
        }
        
        int istart = 0,istart1 = 0,iend1 = 0;
        String sIP;
        int iPort;
        // entries look like "IP:<address>:<port>"
        for(int i=0;i<len;i++){
            // Same parse as getServer, with worked example there, but substrings are taken from
            // sList.
            if(outpack[i]=='I' && outpack[i+1] == 'P' && outpack[i+2]==':')
            {
                istart=i+3;
                istart1=istart;iend1=istart1;
                for(int j=i+3;j<len;j++)
                {
                    if(outpack[j]==':')
                    {
                        istart1=j+1;iend1=istart1;
                        for(int k=istart1;k<len;k++){
                            if(outpack[k]>=0x30 && outpack[k]<=0x39)
                            {
                                iend1=k;
                                if(k==len-1) iend1++;
                            }else{
                                iend1=k;
                                break;
                            }
                        }
                        break;
                    }
                }
                sIP=sList.substring(istart,istart1-1);
                IP[ncount]=sIP;
                iPort = Integer.parseInt(sList.substring(istart1,iend1));
                port[ncount]=iPort;
                if(port[ncount]>0) ncount++;
                if(ncount>=10) break;
                i=iend1+1;
            }
            else if(outpack[i]==0) break;
        }
        if(ncount<=0)
        {
            ncount=2;
            IP[0]="203.0.113.10";port[0]=9010;
            IP[1]="203.0.113.20";port[1]=9010;
        }

        return true;
    }
    
    /**
     * Sends one nine-byte packet: 0x60, then the length 4 and the command code, each as four
     * little-endian bytes. Flags are tested in a fixed order and each later match overrides the
     * earlier one, yet every set flag is cleared. So with bUP and bBJX both set, only 0x09 goes
     * out and the up request is dropped. Write errors are swallowed; the frame loop sees a broken
     * connection on its next read.
     */
    public void sendCTL(int func,OutputStream op)
    {
        // packet: 0x60, length (4), PTZ command
        byte[] out = new byte[1024];
        try {
            out[0]=0x60;
            int len = 0x04;
            int cmd = 0x01;
            // cmd starts at 0x01 but the frame loop calls only when some flag is set.
            if(bUP)
            {
                cmd=0x01;
                bUP=false;
            }
            if(bDOWN)
            {
                cmd=0x02;
                bDOWN=false;
            }
            if(bLEFT)
            {
                cmd=0x03;
                bLEFT=false;
            }
            if(bRIGHT)
            {
                cmd=0x04;
                bRIGHT=false;
            }
            
            if(bBBD)
            {
                cmd=0x0a;
                bBBD=false;
            }
            if(bBBX)
            {
                cmd=0x0b;
                bBBX=false;
            }
            if(bBJD)
            {
                cmd=0x08;
                bBJD=false;
            }
            if(bBJX)
            {
                cmd=0x09;
                bBJX=false;
            }
            
            // Auto requests take priority over every movement and lens flag checked above.
            if(nAUTO==1)
            {
                cmd=0x05;
                nAUTO=0;
            }
            else if(nAUTO==2)
            {
                cmd=0x19;
                nAUTO=0;
            }
            
            // Auto start and stop go out alone; every other code is followed by its stop code.
            if(cmd==0x05 || cmd==0x19)
            {
                // Length 4 encodes as bytes 04 00 00 00.
                out[1]=(byte)len;
                out[2]=(byte)(len>>8 & 0xff);
                out[3]=(byte)(len>>16 & 0xff);
                out[4]=(byte)(len>>24 & 0xff);
                out[5]=(byte)cmd;
                out[6]=(byte)(cmd >> 8&0xff);
                out[7]=(byte)(cmd >> 16 &0xff);
                out[8]=(byte)(cmd >> 24 &0xff);
                op.write(out,0,9);
                op.flush();
            }
            else
            {
                out[1]=(byte)len;
                out[2]=(byte)(len>>8 & 0xff);
                out[3]=(byte)(len>>16 & 0xff);
                out[4]=(byte)(len>>24 & 0xff);
                out[5]=(byte)cmd;
                out[6]=(byte)(cmd >> 8&0xff);
                out[7]=(byte)(cmd >> 16 &0xff);
                out[8]=(byte)(cmd >> 24 &0xff);
                op.write(out,0,9);
                op.flush();

                // the matching stop command is the start command + 20
                cmd+=20;
                out[1]=(byte)len;
                out[2]=(byte)(len>>8 & 0xff);
                out[3]=(byte)(len>>16 & 0xff);
                out[4]=(byte)(len>>24 & 0xff);
                out[5]=(byte)cmd;
                out[6]=(byte)(cmd >> 8&0xff);
                out[7]=(byte)(cmd >> 16 &0xff);
                out[8]=(byte)(cmd >> 24 &0xff);
                op.write(out,0,9);
                op.flush();
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Logs in through a relay server returned by a lookup server. The socket is opened on a helper
     * thread with a 5 s limit, then a 0x8f packet is sent. True means stop trying further servers:
     * either the login was accepted and the streams are left open for run, or an error reply was
     * shown. False means try the next server.
     */
    public boolean connectTurnServer(int session,String server,int port){
        boolean flag = false;
        
        OpenConnThread oc = new OpenConnThread("socket://" + server + ":" + port);
	oc.start();
        try {
            // jointime returns as soon as the helper has a connection, or after 5 s; a socket
            // opened after that is not picked up here.
            oc.jointime(5000);
        } catch (InterruptedException ex) {
            return false;
        }
        socketconnectionok=oc.getConn();
        oc=null;
        System.gc();

        if(socketconnectionok != null)
        {
            try{
                inputstream=socketconnectionok.openInputStream();
                outputstream=socketconnectionok.openOutputStream();

                // Packet layout, each value four little-endian bytes: 0x8f, Ystno, constant 3,
                // session, user length and password length, then user and password bytes. With 24
                // header bytes, user plus password must fit in 1000 bytes.
                byte[] buffer = new byte[1024];
                int i=0,value=0x008f,len =0;
                buffer[i++]=(byte)(value);
                buffer[i++]=(byte)(value>>8 & 0xff);
                buffer[i++]=(byte)(value>>16 & 0xff);
                buffer[i++]=(byte)(value>>24 & 0xff);

                buffer[i++]=(byte)this.parentForm.channelinfo[nIndex].Ystno;
                buffer[i++]=(byte)(this.parentForm.channelinfo[nIndex].Ystno>>8 & 0xff);
                buffer[i++]=(byte)(this.parentForm.channelinfo[nIndex].Ystno>>16 & 0xff);
                buffer[i++]=(byte)(this.parentForm.channelinfo[nIndex].Ystno>>24 & 0xff);
                value=0x03;
                buffer[i++]=(byte)value;
                buffer[i++]=(byte)(value>>8 & 0xff);
                buffer[i++]=(byte)(value>>16 & 0xff);
                buffer[i++]=(byte)(value>>24 & 0xff);
                // The session must be the same random value run put in its 0x8e lookup request.
                buffer[i++]=(byte)session;
                buffer[i++]=(byte)(session>>8 & 0xff);
                buffer[i++]=(byte)(session>>16 & 0xff);
                buffer[i++]=(byte)(session>>24 & 0xff);

                len = this.parentForm.channelinfo[nIndex].User.length();
                value = this.parentForm.channelinfo[nIndex].Pswd.length();
                
                buffer[i++]=(byte)len;
                buffer[i++]=(byte)(len>>8 & 0xff);
                buffer[i++]=(byte)(len>>16 & 0xff);
                buffer[i++]=(byte)(len>>24 & 0xff);

                buffer[i++]=(byte)value;
                buffer[i++]=(byte)(value>>8 & 0xff);
                buffer[i++]=(byte)(value>>16 & 0xff);
                buffer[i++]=(byte)(value>>24 & 0xff);

                // Lengths come from String.length() while the bytes come from getBytes(), so they
                // agree only for single-byte characters.
                System.arraycopy(this.parentForm.channelinfo[nIndex].User.getBytes(),0,buffer,i,len);
                i += len;
                System.arraycopy(this.parentForm.channelinfo[nIndex].Pswd.getBytes(),0,buffer,i,value);
                i += value;
                
                outputstream.write(buffer,0,i);
                outputstream.flush();

                int avail = 0;
                flag = false;
                long time = System.currentTimeMillis();
                long currenttime = 0;
                // Polls for a five-byte reply for up to 25 s. If running is cleared meanwhile, it
                // closes the socket and returns true so run stops searching; on a timeout with
                // running still set it returns false.
                while (flag==false) {
                    currenttime = System.currentTimeMillis() - time;
                    if(currenttime>25000 || !running)
                    {
                        inputstream.close();
                        outputstream.close();
                        inputstream = null;
                        outputstream = null;

                        socketconnectionok.close();
                        socketconnectionok = null;
                        return !running;
                    }
                    
                    avail = inputstream.available();
                    if (avail > 0) {
                       int rlen = inputstream.read(buffer, 0, 5);
                       if(rlen==5){
                           value=buffer[1]&0xff;
                           value|=(buffer[2]&0xff)<<8;
                           value|=(buffer[3]&0xff)<<16;
                           value|=(buffer[4]&0xff)<<24;
                           // Reply type 0x72 with a zero value is acknowledged with 0x70 and four
                           // zero bytes. This sets bpassed and keeps the connection in the fields
                           // for run's frame loop.
                           if(buffer[0]==(byte)0x72 && value==0){
                               buffer[0]=(byte)0x70;
                               buffer[1]=0x00;
                               buffer[2]=0x00;
                               buffer[3]=0x00;
                               buffer[4]=0x00;
                               outputstream.write(buffer,0,5);
                               outputstream.flush();
                               bpassed = true;
                               running=true;
                               return true;
                           }
                           else
                           {
                               // Reply types 0x73, 0x74 and 0x7a with a zero value show their
                               // alerts, clear running and return true. A non-zero value or any
                               // other type leaves the loop and closes the connection, so the
                               // method returns false.
                               if(buffer[0]==(byte)0x73)
                               {
                                   value=buffer[1]&0xff;
                                   value|=(buffer[2]&0xff)<<8;
                                   value|=(buffer[3]&0xff)<<16;
                                   value|=(buffer[4]&0xff)<<24;
                                   if(value==0)
                                   {
                                       if(this.parentForm.nLanguage==0)//Chinese
                                       {
                                            display.setCurrent(new Alert("提示","连接失败，用户名密码有误",null, AlertType.INFO));
                                       }
                                       else
                                       {
                                            display.setCurrent(new Alert("info","user or pswd is wrong",null, AlertType.INFO));
                                       }
                                       this.running=false;
                                       inputstream.close();
                                       outputstream.close();
                                       inputstream = null;
                                       outputstream = null;

                                       socketconnectionok.close();
                                       socketconnectionok = null;
                                       return true;
                                   }
                                   else break;
                               }
                               else if(buffer[0]==(byte)0x74)
                               {
                                   value=buffer[1]&0xff;
                                   value|=(buffer[2]&0xff)<<8;
                                   value|=(buffer[3]&0xff)<<16;
                                   value|=(buffer[4]&0xff)<<24;
                                   if(value==0)
                                   {
                                       if(this.parentForm.nLanguage==0)//Chinese
                                       {
                                            display.setCurrent(new Alert("提示","连接失败,无该通道服务",null, AlertType.INFO));
                                       }
                                       else
                                       {
                                            display.setCurrent(new Alert("info","channel is not open",null, AlertType.INFO));
                                       }
                                       this.running=false;
                                       inputstream.close();
                                       outputstream.close();
                                       inputstream = null;
                                       outputstream = null;

                                       socketconnectionok.close();
                                       socketconnectionok = null;
                                       return true;
                                   }
                                   else break;
                               }
                               else if(buffer[0]==(byte)0x7a)
                               {
                                   value=buffer[1]&0xff;
                                   value|=(buffer[2]&0xff)<<8;
                                   value|=(buffer[3]&0xff)<<16;
                                   value|=(buffer[4]&0xff)<<24;
                                   if(value==0)
                                   {
                                       if(this.parentForm.nLanguage==0)//Chinese
                                       {
                                            display.setCurrent(new Alert("提示","网络错误，请重试",null, AlertType.INFO));
                                       }
                                       else
                                       {
                                            display.setCurrent(new Alert("info","Network error,please restart software",null, AlertType.INFO));
                                       }
                                       this.running=false;
                                       inputstream.close();
                                       outputstream.close();
                                       inputstream = null;
                                       outputstream = null;

                                       socketconnectionok.close();
                                       socketconnectionok = null;
                                       return true;
                                   }
                                   else break;
                               }
                               else break;
                           }
                       }
                       else {
                           // A short read of the header is treated as failure: the connection is
                           // closed and the next server is tried.
                           inputstream.close();
                           outputstream.close();
                           inputstream = null;
                           outputstream = null;

                           socketconnectionok.close();
                           socketconnectionok = null;
                           return false;
                       }
                   }
                }

                // Reached after a break from the reply loop; the connection is closed before the
                // shared cleanup below returns false.
                inputstream.close();
                outputstream.close();
                inputstream = null;
                outputstream = null;

                socketconnectionok.close();
                socketconnectionok = null;
            }
            catch (IOException e){
                inputstream=null;
                outputstream=null;
                try{if(socketconnectionok!=null) socketconnectionok.close();} catch (IOException ie){ie.printStackTrace();}
                socketconnectionok=null;
            }
        }

        // Shared cleanup for the no-connection, break and IOException paths, guaranteeing all
        // three fields end null when false is returned.
        if(inputstream!=null){
            try{inputstream.close();inputstream=null;} catch (IOException e){inputstream=null;}
        }
        if(outputstream!=null){
            try{outputstream.close();outputstream=null;} catch (IOException e){outputstream=null;}
        }
        if(socketconnectionok!=null){
            try{socketconnectionok.close();socketconnectionok=null;} catch (IOException e){socketconnectionok=null;}
        }
        inputstream = null;
        outputstream = null;
        socketconnectionok = null;
        return false;
    }
    /**
     * Connects according to the channel entry: a server lookup when IsYST is set, a direct socket
     * to SvrAddr and SvrPort otherwise. It then logs in if needed and runs the frame loop until
     * running clears, a header wait times out or the device reports an error. It always ends by
     * restoring the backlight, waiting two seconds and showing parentForm, except for the early
     * returns.
     */
    public void run() {
        
        int ilen = 0,i=0,connected=0,turnconnect=0;
        int len = 0;
        Random random = new Random();
        // One random session value is shared by the lookup request and the relay login.
        int session = random.nextInt();
        int stream = 0x03;
        int value=0;
        
        // iState chooses the failure alert: 1 after an 0x88 reply, 2 once an 0x8d reply was seen,
        // 0 otherwise.
        int iState = 0;//1 not online,2 can not connect
        
        this.bpassed = false;
        while (!isShown()) {
            Thread.yield();//an alert shown before this canvas would be hidden behind it
        }
        byte[] databuf = new byte[IMAGE_SIZE];
        byte[] outpack=new byte[IMAGE_SIZE];
        
        //turn on the backlight
        if(this.parentForm.channelinfo[nIndex].Flsh)
        {
            // A set Flsh flag keeps the backlight lit for up to an hour (3600000 ms); it is
            // switched off with 0 near the end.
            display.flashBacklight(3600000);
        }
        
        try{
            if(this.parentForm.channelinfo[nIndex].IsYST)
            { 
                // On false, getServerEx has already shown an alert; returning here skips the
                // backlight reset and the final switch to parentForm.
                if(!getServerEx()) return;

                if(connected==0)
                {
                    // Tries each listed server in order, each on its own socket, until a relay
                    // login ends the search with a break.
                    for (int c=0; c < ncount; c++) {
                      SocketConnection conn = null;
                      InputStream is = null;
                      OutputStream os = null;
                      String dest = "";
                      try {
                            System.out.println("S:");
                            dest = IP[c];
                            System.out.println(dest);
                            connected = 0;

                            conn = (SocketConnection) Connector.open(
                                    "socket://" + dest + ":" + port[c],
                                    Connector.READ_WRITE, true);
                            // 打开输入流
                            is = conn.openInputStream();

                            // 打开输出流
                            os = conn.openOutputStream();
                            //func (0x8e), ystno, channel, stream, random session
                            ilen=0;
                            // Request layout, each value four little-endian bytes: 0x8e, Ystno,
                            // channel, stream type, session, for 20 bytes in all.
                            value = 0x008e;
                            outpack[ilen++]=(byte)(value &0xff);
                            outpack[ilen++]=(byte)(value>>8 & 0xff);
                            outpack[ilen++]=(byte)(value>>16 & 0xff);
                            outpack[ilen++]=(byte)(value>>24 & 0xff);

                            outpack[ilen++]=(byte)parentForm.channelinfo[nIndex].Ystno;
                            outpack[ilen++]=(byte)(parentForm.channelinfo[nIndex].Ystno>>8 & 0xff);
                            outpack[ilen++]=(byte)(parentForm.channelinfo[nIndex].Ystno>>16 & 0xff);
                            outpack[ilen++]=(byte)(parentForm.channelinfo[nIndex].Ystno>>24 & 0xff);

                            outpack[ilen++]=(byte)this.parentForm.channelinfo[nIndex].Chnl;
                            outpack[ilen++]=(byte)(this.parentForm.channelinfo[nIndex].Chnl>>8 & 0xff);
                            outpack[ilen++]=(byte)(this.parentForm.channelinfo[nIndex].Chnl>>16 & 0xff);
                            outpack[ilen++]=(byte)(this.parentForm.channelinfo[nIndex].Chnl>>24 & 0xff);

                            outpack[ilen++]=(byte)stream;
                            outpack[ilen++]=(byte)(stream>>8 & 0xff);
                            outpack[ilen++]=(byte)(stream>>16 & 0xff);
                            outpack[ilen++]=(byte)(stream>>24 & 0xff);

                            outpack[ilen++]=(byte)session;
                            outpack[ilen++]=(byte)(session>>8 & 0xff);
                            outpack[ilen++]=(byte)(session>>16 & 0xff);
                            outpack[ilen++]=(byte)(session>>24 & 0xff);

                            os.write(outpack, 0, ilen);
                            os.flush();

                            int avail = 0;
                            long time = System.currentTimeMillis();
                            long currenttime = 0;
                            // Busy-polls up to 3000 ms for the lookup reply, stopping early if
                            // running clears.
                            while (avail==0) {
                                currenttime = System.currentTimeMillis() - time;
                                if(currenttime>=3000 || !running) break;
                                avail = is.available();
                            }
                            // A reply shorter than 100 bytes is read whole; one longer than 100 is
                            // read as its first 28 bytes, covering the type, port and 20-byte
                            // address used below. No data, or exactly 100 bytes, closes this
                            // socket and moves to the next server.
                            if(avail>0 && avail<100){
                                is.read(outpack, 0, avail);
                            }
                            else if(avail>100){
                                is.read(outpack, 0, 28);
                            }
                            else{
                                if (is != null) {
                                    is.close();
                                    is = null;
                                }
                                os.close();
                                os = null;
                                conn.close();
                                conn = null;
                                System.out.println("conn read null----");
                                continue;
                            }
                      }catch(SecurityException e){
                          if(this.parentForm.nLanguage==0)//Chinese
                          {
                               display.setCurrent(new Alert("提示","禁用了网络，需重启软件",null, AlertType.INFO));
                          }
                          else
                          {
                               display.setCurrent(new Alert("info","ForbidNetwork error,please restart software",null, AlertType.INFO));
                          }
                          if (is != null) {
                            is.close();
                            is = null;
                          }
                          if (os != null) {
                              os.close();
                              os = null;
                          }
                          if (conn != null) {
                              conn.close();
                              conn = null;
                          }
                          long time = System.currentTimeMillis();
                          long currenttime = 0l;
                          while (currenttime < 2000) {
                              currenttime = System.currentTimeMillis()-time;
                          }
                          System.out.println("passtime out... ");
                          this.running=false;
                          display.setCurrent(parentForm);
                          return;
                      }catch (javax.microedition.io.ConnectionNotFoundException e) {
                          if (is != null) {
                            is.close();
                            is = null;
                          }
                          if (os != null) {
                              os.close();
                              os = null;
                          }
                          if (conn != null) {
                              conn.close();
                              conn = null;
                          }
                          System.out.println("conn ex[S]----");
                          continue;
                      }catch (java.io.IOException e) {
                          if (is != null) {
                            is.close();
                            is = null;
                          }
                          if (os != null) {
                              os.close();
                              os = null;
                          }
                          if (conn != null) {
                              conn.close();
                              conn = null;
                          }
                          System.out.println("io ex1");
                          continue;
                      }

                      // The first four reply bytes form a little-endian type code.
                      int type=outpack[0]&0xff;
                      type|=(outpack[1]&0xff)<<8;
                      type|=(outpack[2]&0xff)<<16;
                      type|=(outpack[3]&0xff)<<24;
                      // 0x8d carries a relay port in bytes 4 to 7 and relay address text in bytes
                      // 8 to 27.
                      if(type==0x8d)
                      {
                          iState = 2;
                          int port1=outpack[4]&0xff;
                          port1|=(outpack[5]&0xff)<<8;
                          port1|=(outpack[6]&0xff)<<16;
                          port1|=(outpack[7]&0xff)<<24;
                          String strbuf = new String(outpack,8,20);
                          int ilen1 =19,j=19;
                          char ch;
                          for(j=19;j>=0;j--)
                          {
                              ch = strbuf.charAt(j);
                              if((ch>=0x30 && ch<=0x39) || ch=='.') continue;
                              else ilen1=j;
                          }
                          for(j=ilen1;j>=0;j--)
                          {
                              ch = strbuf.charAt(j);
                              if(ch>=0x30 && ch<=0x39) break;
                          }
                          dest = strbuf.substring(0,j+1);
                          System.out.println("TS:");
                          System.out.println(dest);
                          // On success the lookup socket is closed but the relay streams stay in
                          // the fields, and the search ends.
                          if(connectTurnServer(session,dest,port1)){
                              is.close(); os.close(); conn.close();
                              connected=1;turnconnect=1;break;
                          }
                          else if(c==ncount) running = false;
                      }
                      else if(type==0x88){
                          // 0x88 marks the device offline unless a relay reply was already seen
                          // for an earlier server.
                          if(iState!=2) iState=1;//offline
                          System.out.println(type);
                      }

                      // Any reply that did not lead to a relay login closes this lookup socket
                      // before the next server is tried.
                      is.close();
                      is = null;
                      os.close();
                      os = null;
                      conn.close();
                      conn = null;
                    }
                }
            }
            else
            {
                try {
                  // Direct mode: only a refused network permission is reported here; other
                  // failures leave connected at 0 and lead to the "connect timeout" alert below.
                  socketconnectionok = (SocketConnection) Connector.open("socket://" + this.parentForm.channelinfo[nIndex].SvrAddr + ":" + this.parentForm.channelinfo[nIndex].SvrPort);
                  connected = 1;
                }catch(SecurityException e){
                    if(this.parentForm.nLanguage==0)//Chinese
                    {
                         display.setCurrent(new Alert("提示","禁用了网络，需重启软件",null, AlertType.INFO));
                    }
                    else
                    {
                         display.setCurrent(new Alert("info","ForbidNetwork error,please restart software",null, AlertType.INFO));
                    }
                    long time = System.currentTimeMillis();
                    long currenttime = 0l;
                    while (currenttime < 2000) {
                        currenttime = System.currentTimeMillis()-time;
                    }
                    System.out.println("passtime out... ");
                    this.running=false;
                    display.setCurrent(parentForm);
                    return;
                } catch (javax.microedition.io.ConnectionNotFoundException e) {
                  
                } catch (java.io.IOException e) {
                  
                }
            }
            
            if(connected != 0)
            {
                // Relay mode already opened these in connectTurnServer; direct mode opens them
                // now.
                if(inputstream==null) inputstream=socketconnectionok.openInputStream();
                if(outputstream==null) outputstream=socketconnectionok.openOutputStream();
                
                // Direct mode first sends channel and stream as two little-endian ints, then a
                // 0x71 login packet with user and password lengths followed by their bytes; the
                // accept reply arrives inside the frame loop.
                if(turnconnect==0){
                    //con len=8
                    i=0;outpack[0] = (byte)this.parentForm.channelinfo[nIndex].Chnl;
                    outpack[1] = (byte)(this.parentForm.channelinfo[nIndex].Chnl>>8 & 0xff);
                    outpack[2] = (byte)(this.parentForm.channelinfo[nIndex].Chnl>>16 & 0xff);
                    outpack[3] = (byte)(this.parentForm.channelinfo[nIndex].Chnl>>24 & 0xff);
                    i+=4;
                    outpack[4] = (byte)stream;
                    outpack[5] = (byte)(stream>>8 & 0xff);
                    outpack[6] = (byte)(stream>>16 & 0xff);
                    outpack[7] = (byte)(stream>>24 & 0xff);
                    i+=4;
                    outputstream.write(outpack,0,i);
                    outputstream.flush();

                    len = this.parentForm.channelinfo[nIndex].User.length();
                    value = this.parentForm.channelinfo[nIndex].Pswd.length();
                    i=0;
                    outpack[i++]=0x71;
                    outpack[i++]=(byte)len;
                    outpack[i++]=(byte)(len>>8 & 0xff);
                    outpack[i++]=(byte)(len>>16 & 0xff);
                    outpack[i++]=(byte)(len>>24 & 0xff);

                    outpack[i++]=(byte)value;
                    outpack[i++]=(byte)(value>>8 & 0xff);
                    outpack[i++]=(byte)(value>>16 & 0xff);
                    outpack[i++]=(byte)(value>>24 & 0xff);

                    System.arraycopy(this.parentForm.channelinfo[nIndex].User.getBytes(),0,outpack,i,len);
                    i += len;
                    System.arraycopy(this.parentForm.channelinfo[nIndex].Pswd.getBytes(),0,outpack,i,value);
                    i += value;
                    outputstream.write(outpack,0,i);
                    outputstream.flush();

                    this.running=true;
                }
                
                ilen=0;
                
                iState = 0;//0 normal

                // Frames are scaled to the canvas width by the smaller of width and height;
                // 240x320 gives 240x240 and 320x240 gives 320x240.
                int ow = this.getWidth();
                int oh = this.getHeight();

                int newW = ow;
                int newH = ow;
                if(oh<ow) newH = oh;
                
                while (true) {
                    if( !running) break;
                    
                    // Requests are sent only at the top of each pass, so one made while the loop
                    // waits for data goes out after that wait ends.
                    if( bUP || bDOWN || bLEFT || bRIGHT || nAUTO!=0 || bBBD || bBBX || bBJD || bBJX )
                    {
                        sendCTL(0,outputstream);
                    }
                    
                    int rlen=0;
                    try{
                        
                        int avail = 0;
                        long time = System.currentTimeMillis();
                        long currenttime = 0;
                        // Waits for the next header for up to 50 s. After a close packet it stops
                        // polling and sleeps 3 s per pass; the check after the second sleep (about
                        // 6000 ms) exceeds 5000 and clears running.
                        while (avail<=0) {
                            if( !running ) break;
                            currenttime = System.currentTimeMillis() - time;
                            if(currenttime>(isDis?5000:50000) )
                            {
                                running=false;
                                break;
                            }

                            if(isDis)
                            {
                                try{
                                    Thread.sleep(3000);
                                }catch(Exception er){
                                    
                                }
                            }
                            else {
                                avail = inputstream.available();
                            }
                        }
                        // No data means a timeout or a cleared running flag; either way the loop
                        // ends and the cleanup below runs.
                        if(avail <= 0) break;
                        
                        // Every message begins with a type byte and a four-byte little-endian
                        // value; a short read is ignored and the loop waits again.
                        rlen = inputstream.read(outpack, 0, 5);
                    }catch(IOException ex){
                        this.running=false;
                        if(isDis)
                        {
                            if(this.parentForm.nLanguage==0)//Chinese
                            {
                                display.setCurrent(new Alert("提示","服务已关闭",null, AlertType.INFO));
                            }
                            else
                            {
                                display.setCurrent(new Alert("info","server closed",null, AlertType.INFO));
                            }
                        }
                        break;
                    }
                    if(rlen==5){
                        
                        // Login accepted in direct mode: the same 0x70 acknowledgement as in
                        // connectTurnServer, and PTZ input is enabled from here on.
                        if(outpack[0]==0x72){
                            value=outpack[1]&0xff;
                            value|=(outpack[2]&0xff)<<8;
                            value|=(outpack[3]&0xff)<<16;
                            value|=(outpack[4]&0xff)<<24;
                            if(value==0){
                                outpack[0]=0x70;
                                outpack[1]=0x00;
                                outpack[2]=0x00;
                                outpack[3]=0x00;
                                outpack[4]=0x00;
                                outputstream.write(outpack,0,5);
                                outputstream.flush();
                                this.bpassed = true;
                            }
                        }
                        else if(outpack[0]==0x73)
                        {
                            value=outpack[1]&0xff;
                            value|=(outpack[2]&0xff)<<8;
                            value|=(outpack[3]&0xff)<<16;
                            value|=(outpack[4]&0xff)<<24;
                            if(value==0)
                            {
                                if(this.parentForm.nLanguage==0)//Chinese
                                {
                                    display.setCurrent(new Alert("提示","连接失败，用户名密码有误",null, AlertType.INFO));
                                }
                                else
                                {
                                    display.setCurrent(new Alert("info","user or pswd is wrong",null, AlertType.INFO));
                                }
                                // These error breaks leave running set, so the cleanup below still
                                // sends the 0x80 packet.
                                break;
                            }
                        }
                        else if(outpack[0]==0x74)
                        {
                            value=outpack[1]&0xff;
                            value|=(outpack[2]&0xff)<<8;
                            value|=(outpack[3]&0xff)<<16;
                            value|=(outpack[4]&0xff)<<24;
                            if(value==0)
                            {
                                if(this.parentForm.nLanguage==0)//Chinese
                                {
                                    display.setCurrent(new Alert("提示","连接失败,无该通道服务",null, AlertType.INFO));
                                }
                                else
                                {
                                    display.setCurrent(new Alert("info","channel is not open",null, AlertType.INFO));
                                }
                                break;
                            }
                        }
                        else if(outpack[0]==0x7a)
                        {
                            value=outpack[1]&0xff;
                            value|=(outpack[2]&0xff)<<8;
                            value|=(outpack[3]&0xff)<<16;
                            value|=(outpack[4]&0xff)<<24;
                            if(value==0)
                            {
                                if(this.parentForm.nLanguage==0)//Chinese
                                {
                                    display.setCurrent(new Alert("提示","网络错误，请重试",null, AlertType.INFO));
                                }
                                else
                                {
                                    display.setCurrent(new Alert("info","Network error,please restart software",null, AlertType.INFO));
                                }
                                break;
                            }
                        }
                        else if(outpack[0]==(byte)0x80){
                            System.out.println(Integer.toHexString(outpack[0]) + " " + Integer.toHexString(0x80));
                            value=outpack[1]&0xff;
                            value|=(outpack[2]&0xff)<<8;
                            value|=(outpack[3]&0xff)<<16;
                            value|=(outpack[4]&0xff)<<24;
                            if(value==0){
                                isDis=true;
                                outpack[0]=0x7c;
                                for (int p=0;p<3;p++)
                                {
                                    outputstream.write(outpack,0,5);
                                }
                            }
                        }
                        else if(outpack[0]==0x01)
                        {
                            i=0;
                            value=outpack[1]&0xff;
                            value|=(outpack[2]&0xff)<<8;
                            value|=(outpack[3]&0xff)<<16;
                            value|=(outpack[4]&0xff)<<24;

                            // An empty or oversized frame is handled by one read of up to
                            // IMAGE_SIZE bytes to drain it, and the loop moves on.
                            if(value==0 || value > IMAGE_SIZE) {
                                try{
                                    inputstream.read(outpack,0,IMAGE_SIZE);
                                }catch (Exception ex){
                                    
                                }
                                continue;
                            }
                            // Each read asks only for the bytes still missing, so exactly value
                            // bytes land in outpack. A frame of 5000 read as 1460, 1460 and 2080
                            // ends with i equal to 5000; end of stream leaves i short and the
                            // frame is dropped.
                            for (i=0;i<value;i+=ilen)
                            {
                                ilen=inputstream.read(databuf,0,value-i);
                                if(ilen==-1) break;
                                System.arraycopy(databuf,0,outpack,i,ilen);
                            }
                            if(i != value) continue;
                            
                            // frame must be a JPEG
                            if((outpack[0]&0xff)!=0xFF || (outpack[1]&0xff)!=0xD8) {
                                continue;
                            }

                            // Decoding and the image swap happen under imageLock; the continue
                            // statements inside leave the block and release the lock.
                            synchronized (imageLock) {
                                try {
                                        System.gc();
                                        free_size = (int) ( (Runtime.getRuntime().freeMemory()) );
                                        // A frame is skipped unless free heap is at least twice
                                        // IMAGE_SIZE; with 30000 bytes free, 20480 exceeds 15000
                                        // and the frame is dropped, leaving the old image shown.
                                        if(IMAGE_SIZE > free_size/2){
                                            continue;
                                        }
                                        
                                        imagetemp = Image.createImage(outpack,0,value);
                                        scalsrcW=imagetemp.getWidth();
                                        scalsrcH=imagetemp.getHeight();
                                        // scale horizontally column by column, then vertically row by row
                                        scaltmp = Image.createImage(newW, scalsrcH);
                                        scalg = scaltmp.getGraphics();
                                        for(int y=0;y<newW;y++)
                                        {
                                            scalg.setClip(y, 0, 1, scalsrcH );
                                            scalg.drawImage(imagetemp, y - y*scalsrcW/newW, 0, Graphics.TOP | Graphics.LEFT);
                                        }
                                        // Vertical pass on the same principle: row x takes scaltmp
                                        // row x*srcH/newH, so with srcH 288 and newH 240, row 100
                                        // takes row 120.
                                        scaldst = Image.createImage(newW, newH);
                                        scalg=scaldst.getGraphics();
                                        
                                        for(int x=0;x<newH;x++)
                                        {
                                            scalg.setClip(0, x, newW, 1);
                                            scalg.drawImage(scaltmp, 0, x - x*scalsrcH/newH, Graphics.TOP | Graphics.LEFT);
                                        }
                                        // Publishing the new image under the lock means paint sees
                                        // either the old frame or the complete new one.
                                        image = scaldst;
                                        repaint();
                                        imagetemp = null;
                                        scaltmp = null;
                                        scaldst = null;
                                        scalg = null;
                                }catch (Exception er){
                                    
                                }
                            }
                            continue;
                        }
                    }
                }
                
                // On leaving the loop, a zero-valued 0x80 header is sent before closing, the same
                // five-byte form the device uses to announce closing.
                if(outputstream!=null && socketconnectionok!=null)
                {
                    outpack[0]=(byte)0x80;
                    outpack[1]=0x00;
                    outpack[2]=0x00;
                    outpack[3]=0x00;
                    outpack[4]=0x00;
                    outputstream.write(outpack,0,5);
                    outputstream.flush();
                }
                
                if(inputstream!=null){
                    inputstream.close();
                    inputstream=null;
                }
                if(outputstream!=null){
                    outputstream.close();
                    outputstream=null;
                }
                if(socketconnectionok!=null){
                    socketconnectionok.close();
                    socketconnectionok=null;
                }
                System.gc();
            }
            else{
                if(this.parentForm.nLanguage==0)//Chinese
                {
                    if(iState==1)
                        display.setCurrent(new Alert("提示","云视通号码未上线",null, AlertType.INFO));
                    else
                        display.setCurrent(new Alert("提示","连接超时",null, AlertType.INFO));
                }
                else
                {
                    if(iState==1)
                        display.setCurrent(new Alert("info","CloudSEE ID not online",null, AlertType.INFO));
                    else
                        display.setCurrent(new Alert("info","connect timeout",null, AlertType.INFO));
                }
            }
        }catch(Exception e){
            this.running=false;
            if(isDis)
            {
                if(this.parentForm.nLanguage==0)//Chinese
                {
                    display.setCurrent(new Alert("提示","服务已关闭",null, AlertType.INFO));
                }
                else
                {
                    display.setCurrent(new Alert("info","server closed",null, AlertType.INFO));
                }
            }
            if(inputstream!=null){
                try{inputstream.close();} catch (IOException ie){}
                inputstream=null;
            }
            if(outputstream!=null){
                try{outputstream.close();} catch (IOException ie){}
                outputstream=null;
            }
            if(socketconnectionok!=null){
                try{socketconnectionok.close();} catch (IOException ie){e.printStackTrace();}
                socketconnectionok=null;
            }
        }

        // flashBacklight(0) ends the hour-long backlight started at the top of run.
        if(this.parentForm.channelinfo[nIndex].Flsh)
        {
            display.flashBacklight(0);
            System.out.println("3-------------");
        }
        
        // Busy-waits two seconds so any alert set above is on screen before parentForm replaces
        // it.
        long time = System.currentTimeMillis();
        long currenttime = 0l;
        while (currenttime < 2000) {
            currenttime = System.currentTimeMillis()-time;
        }
        System.out.println("passtime out... ");
        
        display.setCurrent(parentForm);
            
    }
    
    /**
     * Opens a socket on its own thread so the caller can bound how long it waits for
     * Connector.open; conn stays null if the open fails.
     */
    public class OpenConnThread extends Thread
    {
        public SocketConnection conn;
	private  String url;
        public OpenConnThread(String u)
        {
            conn = null;
            url = u;
        }
        public void run()
        {
              try {
                    conn = (SocketConnection)Connector.open(url);
              } catch (IOException ioex) {
                    conn = null;
              }
        }
        public SocketConnection getConn()
        {
            return conn;
        }
        
        /**
         * Polls every 10 ms for up to timeout milliseconds. Once conn is set it joins, which
         * returns quickly because run ends right after the assignment. On timeout it returns with
         * the thread possibly still blocked in open; the caller reads the result through getConn.
         * A failed open leaves conn null, so the full timeout elapses.
         */
        public void jointime( long timeout ) throws InterruptedException {
            long time = System.currentTimeMillis();
            long currenttime = 0l;
           
            while (currenttime < timeout) {
                currenttime = System.currentTimeMillis()-time;
                if(conn!=null)
                {
                    this.join();
                    return;
                }
                Thread.sleep(10);
            }
            System.out.println(currenttime);
            System.out.println("passtime out... ");
        }
    }
}
