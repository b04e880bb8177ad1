/*
 * Sends one e-mail over a plain SMTP socket, optionally as a MIME multipart message with
 * Base64-encoded file attachments. Callers first queue state with the setters: sender, recipients,
 * domain, header pairs, body text or text-file paths, and attachment paths, all held in vectors of
 * alternating entries. open connects and checks the greeting, transmit runs the HELO, MAIL FROM,
 * RCPT TO and DATA exchange and streams headers, body and attachments, and close sends QUIT and
 * closes the socket. Each exchange yields OK or ERROR depending on whether the server's reply line
 * starts with 4 or 5, while file read failures are swallowed, so a bad path only leaves its part
 * empty or missing.
 */
package com.lanbetra.wmlpop;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class smtpMail {

    /**
     * Status values returned by open, transmit and close; ERROR is 0, so close can add the QUIT
     * result to a zero counter and compare the sum with OK.
     */
    public static final int OK    = 1;
    public static final int ERROR = 0;

    /**
     * TEXT    添加文本流
     * TFILE   添加文本文件
     * BFILE   添加二进制文件
     * CPR     版本及版权
     */
    private static final String TEXT     = "1";
    private static final String TFILE    = "2";
    private static final String BFILE    = "3";
    private static final String CPR      = "Coldjava 1999-2005 ver. 1.6";
    private static final String MIME     = "Mime-Version";
    private static final String MAILER   = "X-Mailer";


    /**
     * 邮件分割符,使用 MIME 格式时用到
     */
    private String DELIMETER = "";

    /**
     * 使用系统的路径分割符
     */
    private String SEPARATOR = "";


    /**
     * 用于编码二进制文件的缓冲区
     */
    private static final int BUFFER_SIZE = 48; // must be multiple of 3
    /**
     * A BUFFER_SIZE of 48 bytes encodes to exactly 64 Base64 characters per output line, and being
     * a multiple of 3 keeps padding out of every line but the last; HOW_LONG is both the count of
     * random digits getId appends and the top value of each digit.
     */
    private static final int HOW_LONG    = 6;


    /**
     * 出错的 SMTP 响应代码，失败
     */
    private static final char SMTP_ERROR_CODE1 = '4';
    /**
     * SMTP reply codes starting with 4 or 5 are transient and permanent failures; any other first
     * character is treated as success.
     */
    private static final char SMTP_ERROR_CODE2 = '5';


    /**
     * 用于 BASE64 编码的一些变量
     */
    private static final char   fillchar = '=';
    /**
     * The standard Base64 alphabet, indexed by 6-bit values 0 to 63; fillchar pads the last group
     * when the input length is not a multiple of 3.
     */
    private static final String cvt      = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";


    /**
     * socket     连接对象
     * recv       接收对象
     * send       发送对象
     * from       发信人
     * to         收信人
     * domain     邮件主机域名
     * x_set      邮件头信息
     * body       信件体数据，包括文本和文本文件路径
     * attach     附件信息，包括附件路径及描述
     */
    private Socket so            = null;
    private BufferedReader recv  = null;
    private PrintWriter send     = null;
    private String from          = "";
    private String to            = "";
    private String domain        = "";
    /**
     * x_set, body and attach each hold flat pairs: header name then value, type marker then text
     * or path, and file path then description, which is empty when none was given. Code that reads
     * them steps by two.
     */
    private Vector x_set         = new Vector();
    private Vector body          = new Vector();
    private Vector attach        = new Vector();

    /**
     * 构造函数，生成 MIME 分割符并读取系统路径分割符
     */
    public smtpMail() {
        // The boundary is made once per instance, so every message sent through the same object
        // reuses it.
        this.DELIMETER = getId();
        this.SEPARATOR = System.getProperty("file.separator");
    } // smtpMail

    /**
     * getId 获得一个唯一的变量
     * @return String 组合变量
     */
    private String getId() {
        // Builds the boundary from the current millisecond time followed by HOW_LONG digits, each
        // computed as 1 + (int)(6 * nextDouble()) and so in 1..6; time 1000 with digits 3, 5, 2,
        // 6, 1, 4 yields "1000352614".
        String id  = "";
        long   now = System.currentTimeMillis();
        Random r   = new Random();

        id = String.valueOf(now);
        for (int i = 1; i <= smtpMail.HOW_LONG; i++) {
            id += String.valueOf( (int) (1 + smtpMail.HOW_LONG * r.nextDouble()));
        } //for
        return id;
    } // getId

    /**
     * 同服务器邮件主机的连接建立
     * @param ip String
     * @param port int
     * @return int: 成功返回 OK；否则返回 ERROR
     */
    public int open(String ip, int port) {
        String respond;

        try {
            this.so   = new Socket(ip, port);
            // The writer is created with autoflush, so each println reaches the server at once.
            this.send = new PrintWriter(this.so.getOutputStream(), true);
            this.recv = new BufferedReader( (new InputStreamReader(this.so.
                    getInputStream())));
            // Reads the greeting line. A null reply from a closed connection or an empty line
            // makes charAt throw, and the catch turns that into ERROR.
            respond = this.recv.readLine();

            char c = respond.charAt(0);
            if (c == smtpMail.SMTP_ERROR_CODE1 || c == smtpMail.SMTP_ERROR_CODE2) {
                return smtpMail.ERROR;
            } //if

            return smtpMail.OK;
        } //try

        catch (Exception e) {
            return smtpMail.ERROR;
        } //catch
    } // open

    private int sendString(String s) {
        String respond = "";

        try {

            //使用println自动加回车
            this.send.println(s);
            this.send.flush();
            // Blocks until the reply line arrives, keeping each command paired with its reply.
            respond = this.recv.readLine();
        } //try

        catch (Exception e) {
            return smtpMail.ERROR;
        } //catch

        if (respond == null || respond.length() == 0) {
            return smtpMail.ERROR;
        } //if
        char c = respond.charAt(0);

        return ( (c == smtpMail.SMTP_ERROR_CODE1) | (c == smtpMail.SMTP_ERROR_CODE2)) ?
               smtpMail.ERROR : smtpMail.OK;
    } // sendString


    /**
     * 设置邮件主机域名
     * @param domain String
     */
    public void setDomain(String domain) {
        this.domain = domain;
    } // setDomain

    /**
     * 设置邮件头信息
     * @param name String
     * @param value String
     */
    public void addHeader(String name, String value) {
        /*
         * 是否应检测用户设置的字符串包含关键字 HOSTNAME?
         */
        this.x_set.addElement(name);
        this.x_set.addElement(value);
    } // addHeader

    /**
     * 删除信头中的一个行
     * @param name String
     */
    public void removeHeader(String name) {
        // Removes the value at where + 1 before the name at where; the other order would shift the
        // value down into where and delete the wrong element.
        int where = this.x_set.indexOf(name);
        if (where >= 0) {
            this.x_set.removeElementAt(where + 1);
            this.x_set.removeElementAt(where);
        } // if
    } // removeHeader

    /**
     * 清除所有的信头内容
     */
    public void clearHeaders() {
        this.x_set.removeAllElements();
    } // clearHeaders

    /**
     * 设置发信人
     * @param from String
     */
    public void setFrom(String from) {
        // Besides setting the envelope sender, this also queues a From header, so calling it twice
        // yields two From lines.
        this.from = from;
        this.x_set.addElement("From");
        this.x_set.addElement(from);
    } // setFrom

    /**
     * 设置收信人信箱地址
     * @param to String
     */
    public void setTo(String to) {
        // The whole string, which may list several addresses, becomes both the To header and the
        // source that transmit splits into RCPT TO addresses.
        this.to = to;
        this.x_set.addElement("To");
        this.x_set.addElement(to);
    } // setTo

    /**
     * 清除所有的文本信息
     */
    public void clearData() {
        this.body.removeAllElements();
    } // clearData

    /**
     * 清除所有的附件
     */
    public void clearAttachment() {
        this.attach.removeAllElements();
    } // clearAttachment

    /**
     * 加入一段文本信息
     * @param info String
     */
    public void addData(String info) {
        this.body.addElement(smtpMail.TEXT);
        this.body.addElement(info);
    } // addData

    /**
     * 加入一个文本文件
     * @param file String
     */
    public void addTextFile(String file) {
        this.body.addElement(smtpMail.TFILE);
        this.body.addElement(file);
    } // addTextFile

    /**
     * 加入一个附件
     * @param file String
     */
    public void addAttachment(String file) {
        // An empty description tells transmit to name the part after the file itself through
        // shortName.
        this.attach.addElement(file);
        this.attach.addElement("");
    } // addAttachment

    /**
     * 加入一个附件并指定附件的描述
     * @param file String
     * @param descp String
     */
    public void addAttachment(String file, String descp) {
        this.attach.addElement(file);
        this.attach.addElement(descp);
    } // addAttachment

    /**
     * 发送信头、正文和附件，并等待邮件主机的结束响应
     * @return int
     */
    public int transmit() {

        // Head information output

        if (this.domain.length() != 0) {
            // Each envelope command is skipped when its field is empty, and the first failing
            // reply aborts the transmission before DATA.
            if (sendString("HELO " + stripLineBreaks(this.domain)) != smtpMail.OK) {
                return smtpMail.ERROR;
            } // if
        } // if

        if (this.from.length() != 0) {
            if (sendString("MAIL FROM:" + stripLineBreaks(this.from)) != smtpMail.OK) {
                return smtpMail.ERROR;
            } // if
        } // if

        if (this.to.length() != 0) {
            String address;
            StringTokenizer st = new StringTokenizer(this.to, ", \t");
            while (st.hasMoreTokens()) {
                address = st.nextToken();
                if (sendString("RCPT TO:" + stripLineBreaks(address)) != smtpMail.OK) {
                    return smtpMail.ERROR;
                } // if
            } // while
        } // if

        if (sendString("DATA") != smtpMail.OK) {
            return smtpMail.ERROR;
        } // if

        // 发送 From:, To: 等信头行

        for (int i = 0; i < this.x_set.size(); i += 2 ) {
            // After DATA the server sends no per-line replies, so headers and body are written
            // without reading until the final dot.
            String item  = (String) this.x_set.elementAt(i);
            String value = (String) this.x_set.elementAt(i + 1);
            this.send.println(stripLineBreaks(item) + ": " + stripLineBreaks(value));
        } // for

        // X_SET 没有设置 date 行

        if (this.x_set.indexOf("Date") < 0) {
            // indexOf searches names and values alike, so this line is skipped whenever the exact
            // string "Date" appears anywhere in x_set.
            this.send.println("Date: " + new Date().toString());
        } // if

        // X_SET 没有设置 MIME 行

        if (this.x_set.indexOf(smtpMail.MIME) < 0) {
            this.send.println(smtpMail.MIME + ": " + "1.0");
        } // if

        // 总是输出 Mailer 行

        this.send.println(smtpMail.MAILER + ": " + smtpMail.CPR);

        //为MIME 格式设置边界值
        if (this.attach.size() > 0) {
            // Declares the boundary used by every part below; without attachments the message
            // stays single-part plain text.
            this.send.println("Content-Type: MULTIPART/mixed; BOUNDARY=" +
                              this.DELIMETER);
        }

        // 输出信件正文

        try {
            // The blank line ends the header block, and everything after it is the body.
            this.send.print("\n\n");

            int i = 0;
            String s1;
            if (this.attach.size() > 0) {
                // With attachments, the body text becomes the first MIME part, under its own
                // boundary line and content header.
                this.send.println("--" + this.DELIMETER);
                this.send.println("Content-Type: TEXT/plain;");
                this.send.print("\n");
            } // if

            // body holds pairs of a type marker and a value: TEXT values are printed with a dot
            // doubled at the start of each line, and TFILE values are file paths read line by line.
            // Other markers are skipped.
            for (; i < this.body.size(); i += 2) {
                s1 = (String) this.body.elementAt(i);
                if (s1.compareTo(smtpMail.TEXT) == 0) {
                    this.send.println( ((String) this.body.elementAt(i + 1)).replaceAll("(?m)^\\.", ".."));
                } // if

                else if (s1.compareTo(smtpMail.TFILE) == 0) {
                    sendTextFile( (String) this.body.elementAt(i + 1));
                } // else if
            } // for

            // Attachment sending

            for (i = 0; i < this.attach.size(); i += 2) {
                s1 = (String) this.attach.elementAt(i + 1);
                if (s1.equals("")) {
                    // An empty description is passed as null so sendBinaryFile falls back to the
                    // file's short name.
                    sendBinaryFile( (String) this.attach.elementAt(i), null);
                } // if

                else {
                    sendBinaryFile( (String) this.attach.elementAt(i),
                                   (String) this.attach.elementAt(i + 1));
                } // else
            } // for

            if (this.attach.size() > 0) {
                // The closing boundary with trailing dashes ends the multipart body.
                this.send.println("--" + this.DELIMETER + "--");
            } // if
            // A lone dot ends DATA, and the reply to it decides whether the whole message was
            // accepted.
            return sendString(".");
        } // try

        catch (Exception e) {
            return smtpMail.ERROR;
        } // catch
    } // transmit

    private void sendTextFile(String s) {
        String  temp   = "";

        try {
            BufferedReader file = new BufferedReader( (new InputStreamReader(new
                    FileInputStream(s))));

            // 逐行读取直到文件尾

            while ( (temp = file.readLine()) != null) {
                // A line that begins with a dot gets an extra one, as with TEXT entries, so a line
                // holding only "." cannot end DATA early.
                this.send.println(temp.startsWith(".") ? "." + temp : temp);
            } // while
            file.close();
        } //try

        catch (Exception e) {}
    } // sendTextFile

    private void sendBinaryFile(String s, String t) {
        byte[]  buffer  = new byte[smtpMail.BUFFER_SIZE];
        boolean doit    = true;
        String  outname;
        int     len     = 0;

        try {
            DataInputStream file = new DataInputStream( (new FileInputStream(s)));

            // A null t means no description was given, and the part is then named from the path,
            // so "/tmp/a.bin" gives "a.bin".
            outname = stripLineBreaks(t != null ? t : shortName(s));
            this.send.println("--" + this.DELIMETER);
            this.send.println("Content-Type: APPLICATION/octet-stream; name=\"" +
                              outname + "\";");
            this.send.println("Content-Transfer-Encoding: BASE64");
            this.send.println("Content-Description: " + outname);
            this.send.print("\n");

            // Reads in rounds of 48 bytes while at least that many are reported available, and the
            // first round with fewer reads the rest with readFully and ends the loop. A 100-byte
            // file gives lines for 48, 48 and 4 bytes, the last of 8 characters ending in "==",
            // and a file of exactly 96 bytes ends with an empty line for the zero-byte round.
            while (doit) {
                int n = file.available();
                if (n >= buffer.length) {
                    // read may return fewer than 48 bytes, and len carries the actual count into
                    // encode.
                    len = file.read(buffer, 0, buffer.length);
                }
                else {
                    len = n;
                    file.readFully(buffer, 0, len);
                    doit = false;
                } //else
                this.send.println(encode(buffer, len));
            } //while
            file.close();
        } //try
        catch (Exception e) {}
    } // sendBinaryFile

    private String stripLineBreaks(String s) {
        // Removes every CR and LF so a value cannot split into extra command or header lines; null
        // is returned as is.
        if (s == null) {
            return s;
        } //if
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\r' && ch != '\n') {
                sb.append(ch);
            } //if
        } //for
        return sb.toString();
    } //stripLineBreaks

    private String toBinaryString(byte b) {
        // For a negative byte, Integer.toBinaryString gives the sign-extended 32-bit form, so only
        // the last 8 bits are kept: -1 gives "11111111". Other values are left-padded, so 5 gives
        // "00000101".
        String t = Integer.toBinaryString(b);
        if (b < 0) {
            t = t.substring(t.length() - 8);
        } //if
        while (t.length() < 8) {
            t = "0" + t;
        } //while
        return t;
    } //toBinaryString

    private String encode(byte[] buf, int size) {
        StringBuffer result = new StringBuffer();
        int          i      = 0;
        int          s1, s2, s3, c;
        String       temp;
        // Takes three bytes at a time as a 24-bit string and emits four characters: the bytes 0x4D
        // 0x61 0x6E give "TWFu". A trailing pair is padded to 18 bits and gives three characters
        // plus one '='. A trailing single byte is padded to 12 bits and gives two characters plus
        // "==".
        for (i = 0; i < size; i += 3) {
            if (i + 2 < size) {
                s1   = buf[i];
                s2   = buf[i + 1];
                s3   = buf[i + 2];
                temp = toBinaryString( (byte) s1) +
                       toBinaryString( (byte) s2) +
                       toBinaryString( (byte) s3);
                c    = getChunk(temp, 0);
                result.append(cvt.charAt(c));
                c = getChunk(temp, 6);
                result.append(cvt.charAt(c));
                c = getChunk(temp, 12);
                result.append(cvt.charAt(c));
                c = getChunk(temp, 18);
                result.append(cvt.charAt(c));
            } //if
            else if (i + 1 < size) {
                s1   = buf[i];
                s2   = buf[i + 1];
                temp = toBinaryString( (byte) s1) +
                       toBinaryString( (byte) s2) +
                       "00";
                c = getChunk(temp, 0);
                result.append(cvt.charAt(c));
                c = getChunk(temp, 6);
                result.append(cvt.charAt(c));
                c = getChunk(temp, 12);
                result.append(cvt.charAt(c));
                result.append(fillchar);
            } //else if
            else {
                s1   = buf[i];
                temp = toBinaryString( (byte) s1) +
                       "0000";
                c = getChunk(temp, 0);
                result.append(cvt.charAt(c));
                c = getChunk(temp, 6);
                result.append(cvt.charAt(c));
                result.append(fillchar);
                result.append(fillchar);
            } //else
        } //for
        return result.toString();
    } //encode

    private int getChunk(String s, int offset) {
        // Copies six bits from offset into the last six places of an eight-character string and
        // parses it as binary, giving 0 to 63; for bits starting "010011" at offset 0 the value is
        // 19, which indexes 'T'.
        StringBuffer which = new StringBuffer("00000000");
        for (int i = 2; i <= 7; i++) {
            which.setCharAt(i, s.charAt(offset + i - 2));
        } //for
        return Integer.parseInt(which.toString(), 2);
    } //getChunk

    //得到文件的自身名称部分
    private String shortName(String s) {
        // Tries the last '/' first and falls back to the last '\'. A separator that is missing,
        // first or last sends it to the fallback, and if neither fits the whole string is
        // returned, so "C:\d\a.bin" gives "a.bin" while "/a.bin" stays unchanged.
        int where = s.lastIndexOf("/");
        int n = s.length();

        if (where <= 0 || where == n - 1) {
            where = s.lastIndexOf("\\");
            if (where <= 0 || where == n - 1) {
                return s;
            }
        }
        return s.substring(where + 1);
    } //shortName


    /**
     * 发送请求邮件结束，并关闭连接
     * @return int
     */
    public int close() {
        int flag = 0;

        try {
            // flag starts at 0, so adding the QUIT result leaves it equal to OK only when the
            // server accepts QUIT. The socket is closed whatever that reply was, and a socket that
            // was never opened makes close throw, which returns ERROR.
            flag += sendString("QUIT");
            this.so.close();
        } //try
        catch (Exception e) {
            return smtpMail.ERROR;
        } //catch
        if (flag != smtpMail.OK) {
            return smtpMail.ERROR;
        } //if

        return smtpMail.OK;
    } //close

}
