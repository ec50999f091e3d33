/**
 * One channel's settings, with the defaults used when no record exists; ListForm stores the fields
 * in their declared order.
 */
public class ChannelInfo {

    public String Group = "";       //云视通号码的字母部分
    public int Ystno = 0;           //云视通号码的数字部分
    public int Chnl = 1;            //通道
    public String User = "";
    public String Pswd = "";
    public boolean IsYST = true;    //按号码连接,否则按地址
    public String SvrAddr = "";
    public int SvrPort = 0;
    public boolean Flsh = false;    //背光常亮
}
