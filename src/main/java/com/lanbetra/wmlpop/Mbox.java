/*
 * Talks to a POP3 server over a plain socket and saves fetched messages as files for Letter to
 * parse. open connects, reads the greeting and logs in with USER and PASS. Every later command
 * goes through sendCommand, which writes one CRLF-terminated line and returns the reply's first
 * line in upper case, or "-ERR" on any failure. The other calls rely on the in and out streams
 * that open sets up, and close sends QUIT and clears the socket.
 */
package com.lanbetra.wmlpop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Random;

public class Mbox {
  private static Object idLock=new Object();
  private static int HOW_LONG=6;
  private static String OK="+OK";
  private String host;
  private String user;
  private String pass;
  private int port;
  private String dir;
  private String separator="/";
  private Socket server;
  private BufferedReader in;
  private BufferedWriter out;
  private Random rnd;

  public Mbox(){
    host="localhost";
    user="guest";
    pass="guest";
    port=110;
    dir=".";
    separator=System.getProperty("file.separator");
    rnd=new SecureRandom();
    server=null;
  }
  /**
   * File names are the current millis followed by six digits, each from 1 to 6. The static lock is
   * shared by all instances.
   */
  private String getId(){
    String id="";
    synchronized(idLock){
      id=System.currentTimeMillis()+"";
      for(int i=1;i<=HOW_LONG;i++){
        id+=(1+(int)(rnd.nextDouble()*HOW_LONG));
      }
    }
    return id;
  }
  //
  // host name of server
  public void setHost(String _host){
    host=_host;
  }
  public String getHost(){
    return host;
  }
  //
  // login name
  public String getUser(){
    return user;
  }
  public void setUser(String _user){
    user=_user;
  }
  //
  // user's password
  public String getPass(){
    return pass;
  }
  public void setPass(String _pass){
    pass=_pass;
  }
  //
  // directroy to store temp files
  public String getDir(){
    return dir;
  }
  public void setDir(String _dir){
    dir=_dir;
  }
  //
  // port start pop3 server
  public int getPort(){
    return port;
  }
  public void setPort(int _port){
    // Zero or negative ports are ignored and the previous port is kept.
    if(_port>0)
      port=_port;
  }
  //Open POP3 connection
  public boolean open(){
    if(server!=null)
      close();
    try{
      server=new Socket(host,port);
      System.out.println("open socket");
      in=new BufferedReader(new InputStreamReader(server.getInputStream()));
      System.out.println("open input stream");
      out=new BufferedWriter(new OutputStreamWriter(server.getOutputStream()));
      System.out.println("open output stream");
      in.readLine(); // read prompt
      System.out.println("read prompt");
      sendCommand("USER "+user);
      System.out.println("send user name "+user);
      String s=sendCommand("PASS "+pass);
      System.out.println("send password and get answer "+s);
      // Only the reply to PASS decides success; the reply to USER is not checked.
      return s.startsWith(OK);
    }
    catch(Exception e){
      System.out.println("got exception "+e.toString());
      return false;
    }
  }
  //
  // read letter block from pop3 and saved it to file
  // and parse this file
  public Letter getLetter(int number){
    // Returns null unless the server accepts RETR.
    if(!sendCommand("RETR "+number).startsWith(OK))
      return null;
    String fileName=null;
    PrintWriter pw=null;
    try{
      fileName=dir+separator+getId();
      pw=new PrintWriter(new FileWriter(fileName,true));
      while(true){
        String s=in.readLine();
        // A line holding a single '.' ends the multi-line reply. Any other leading dot is removed,
        // undoing POP3 dot-stuffing.
        if((s.length()==1)&&(s.charAt(0)=='.'))
          break;
        if(s.startsWith("."))
          s=s.substring(1);
        pw.println(s);
      }
      pw.close();
    }
    catch(Exception e){
      if(pw!=null)
        pw.close();
      if(fileName!=null)
        new File(fileName).delete();
      return null;
    }
    return parseFile(fileName,number);
  }
  private Letter parseFile(String fileName,int _id){
    Letter letter=new Letter();
    letter.setFile(fileName);
    letter.setId(_id);
    letter.parseFile();
    return letter;
  }
  //
  // Return size of mailbox
  // or -1 if error
  public int size(){
    try{
      String answ=sendCommand("STAT");
      if(!answ.startsWith(OK))
        return -1;
      // A reply of +OK 2 320 leaves "2 320", and the first number, 2, is returned as the message
      // count.
      answ=answ.substring(3).trim();
      int p=answ.indexOf(" ");
      if(p>=0)
        answ=answ.substring(0,p);
      return Integer.parseInt(answ);
    }
    catch(Exception e){
      return -1;
    }
  }
  //
  // Delete letter
  public void delete(Letter letter){
    // The reply to DELE is not checked, and the local file is removed either way.
    sendCommand("DELE "+letter.getId());
    File f;
    try{
      f=new File(letter.getFile());
      f.delete();
    }catch(Exception e){}
  }
  //
  // Delete letter
  public void delete(int number){
    sendCommand("DELE "+number);
  }
  private String sendCommand(String cmd){
    String answ;
    try{
      out.write(cmd);
      out.write("\r\n");
      out.flush();
      // Upper-casing the reply is what lets callers test replies against "+OK".
      answ=in.readLine().toUpperCase();
    }
    catch(Exception e){
      answ="-ERR";
    }
    return answ;
  }
  public void close(){
    try{
      if(server!=null){
        sendCommand("QUIT");
        server.close();
      }
      if(in!=null)
        in.close();
      if(out!=null)
        out.close();
    }
    catch(Exception e){
    }
    // Clearing server lets a later open reconnect without closing again.
    server=null;
  }
}
