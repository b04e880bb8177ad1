/*
 * Reads one mail message from a local file: it pulls the Date, To, From and Subject headers and
 * the MIME boundary, then splits the body into parts recorded as byte offsets instead of copies of
 * the text. parseFile runs the whole pass: scanHeader consumes the top header, the body is then
 * scanned for lines of "--" plus the boundary, and scanPartHeader reads each part's own header
 * into a MessagePart. readLine, getOffset and setOffset share the raf and offset fields as a
 * single cursor, so each part's first and last offsets are the start positions of lines that
 * readLine returned. getPart later reopens the file and copies the text between those offsets.
 */
package com.lanbetra.wmlpop;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class Letter {
  private String from;
  private String to;
  private String date;
  private String subject;
  private String body;
 
  private String file;
  private String boundary;
  private int id;
  /**
   * MessagePart entries in file order, filled by parseFile and indexed by getPart.
   */
  private Vector parts;
  private RandomAccessFile raf;
  /**
   * Start position of the line most recently returned by readLine, or -1 just after a file is
   * opened.
   */
  private long offset;
  private String NEWLINE=System.getProperty("line.separator");
  private int size;

  public Letter(){
    size=0;
  }
  public String getFrom(){
    return from;
  }
  public void setFrom(String _from){
    // An '@' at position 0 or as the last character leaves no user or host part, so the text is
    // stored as given.
    int pos=_from.indexOf("@");
    if((pos<=0)||(pos>=(_from.length()-1))){
    // не всегда пишут адрес как го-вится - &lt;ip&gt; или "ip" (ip)
      from=_from;
    }
    else{
      String user=_from.substring(0,pos);
      String host=_from.substring(pos);
      int p;
      char c;
      // Walks back from the '@' to the nearest space, tab, quote, comma or angle bracket, so a
      // display name before the address is dropped.
      for(p=user.length()-1;p>=0;p--){
        c=user.charAt(p);
        if(!goodChar(c))
          break;
      }
      if(p>=0){
        user=user.substring(p+1);
      }
      // Walks forward from the '@' to the first such character, so a closing '>' or trailing text
      // is cut off; for Name <a@b> this leaves a@b.
      for(p=0;p<host.length();p++){
        c=host.charAt(p);
        if(!goodChar(c))
          break;
      }
      if(p<host.length()){
        host=host.substring(0,p);
      }
      from=user+host;
      if(from.startsWith("<"))
        from=from.substring(1);
      if(from.endsWith(">"))
        from=from.substring(0,from.length()-1);
    }
  }
  private boolean goodChar(char c){
    return !((c==' ')||(c=='\t')||(c=='>')||(c=='<')||(c==',')||(c=='"')||(c=='\''));
  }
  public String getTo(){
    return to;
  }
  public void setTo(String _to){
    to=_to;
  }
  public String getDate(){
    return date;
  }
  public void setDate(String _date){
    date=_date;
  }
  public String getSubject(){
    return subject;
  }
  public void setSubject(String _subject){
    subject=_subject;
  }

  //
  // size of message in kbytes
  public int getSize(){
    return size;
  }
  public void setSize(int _size){
    size=_size;
  }
  //
  //name of file in which stored message
  public String getFile(){
    return file;
  }
  public void setFile(String _file){
    file=_file;
  }
  //
  //Is number in mailbox.
  public int getId(){
    return id;
  }
  public void setId(int _id){
    id=_id;
  }
  //
  // letters can contains parts separated by boundary.
  public Vector getParts(){
    return parts;
  }
  public void setParts(Vector _parts){
    parts=_parts;
  }
  //
  // may be simle part of letter or multpart
  public String getBoundary(){
    return boundary;
  }
  public void setBoundary(String _boundary){
    boundary=_boundary;
  }
  /**
   * Opening resets offset to -1; any error is swallowed and leaves raf unopened.
   */
  public void openFile(){
    try{
      raf=new RandomAccessFile(getFile(),"r");
      offset=-1;
    }
    catch(Exception e){}
  }
  public void closeFile(){
    try{
      raf.close();
    }
    catch(Exception e){}
  }
  //
  // parse letter from file
  public void parseFile(){
    // False when the boundary branch has already loaded the next line to examine, so the loop must
    // not read over it.
    boolean read=true;
    try{
      raf=new RandomAccessFile(getFile(),"r");
      offset=-1;
      // Size in whole kilobytes, rounded up by adding one: a 2048-byte file gives 3 and an empty
      // file gives 1.
      setSize((int)(raf.length()/1024)+1);
      String s=scanHeader();
      // Null means the file ended before the blank line after the headers; parts then stays unset.
      if(s==null)
        return ;
      s=readLine();
      MessagePart mp=new MessagePart();
      long lineOffset;
      // The first part starts at the first body line and covers any text before the first
      // boundary, or the whole body when there is none.
      mp.setFirst(lineOffset=getOffset());
      mp.setType(0);
      Vector vector=new Vector();
      setParts(vector);
      long lastOffset;
      String lastString;
      while(s!=null){
        // boundary is null when no Content-Type header was seen and "" when it had no BOUNDARY=;
        // with "" no line can match, because the test needs more than two characters.
        if(getBoundary()!=null){
          if((s.length()>2)&&(s.charAt(0)=='-')&&(s.charAt(1)=='-')&&(s.substring(2).equals(getBoundary()))){
            // A boundary on the very first body line means the preamble is empty, so no part is
            // stored for it.
            if(mp.getFirst()!=getOffset()){
              mp.setLast(lineOffset);
              vector.addElement(mp);
              mp=new MessagePart();
            }
            s=scanPartHeader(mp);
            if(s==null)
              return;
            lineOffset=getOffset();
            lastString=readLine();
            // The part content begins on the line after the blank line that ends its header.
            mp.setFirst(lastOffset=getOffset());
            // Any line starting with the delimiter ends the part, including the closing form that
            // ends in "--"; lastOffset trails one line behind, so the delimiter line itself is
            // left out.
            while((lastString!=null)&&(!lastString.startsWith("--"+getBoundary()))){
              lastOffset=getOffset();
              lineOffset=getOffset();
              lastString=readLine();
            }
            mp.setLast(lastOffset);
            vector.addElement(mp);
            if(lastString==null)
              return;
            s=readLine();
            if(s==null)
              return;
            mp=new MessagePart();
            mp.setFirst(getOffset());
            mp.setType(0);
            // A header line straight after a delimiter means that delimiter opened the next part,
            // so the cursor is moved back to that line and s is made to look like a delimiter. The
            // next pass then hands the header to scanPartHeader again.
            if(s.startsWith("Content-Type:")){
              s="--"+getBoundary();
              setOffset(getOffset());
            }
            // The line already in s has not been examined yet, so the next iteration must test it
            // instead of reading past it.
            read=false;
          }
        }
        if(read){
          lineOffset=getOffset();
          s=readLine();
        }
        else{
          read=true;
        }
      }
      // At end of file lineOffset holds the start of the last real line, which closes the final
      // plain part.
      mp.setLast(lineOffset);
      vector.addElement(mp);
    }
    catch(Exception e){}
    finally{
      closeFile();
    }
  }
  //
  // Always return String object.
  public String getPart(int number){
    // Each call opens its own RandomAccessFile into the shared raf field. The text is rebuilt line
    // by line with the platform separator.
    MessagePart mp=(MessagePart)getParts().elementAt(number);
    StringBuffer bstring=new StringBuffer("");
    if(mp!=null){
      try{
        raf=new RandomAccessFile(getFile(),"r");
        offset=-1;
        setOffset(mp.getFirst());
        String s;
        // The do-while appends a line and then stops once that line began at or past last. This
        // makes last inclusive: the line starting exactly at last is still copied.
        do{
          if((s=readLine())!=null)
            bstring.append(s+NEWLINE);
        }while((s!=null)&&(getOffset()<mp.getLast()));
        raf.close();
      }
      catch(Exception e){}
    }
    return bstring.toString();
  }
  //read MIME base64 decoded information
  public int[] readMime(String line) throws IOException{
    if(line==null) return null;
    int sLen = line.length();
    if(sLen==0) return null;
    int p = 0;
    int cp = 0;
    byte[] buf=line.getBytes();
    int[] out;
    int[] tmp = new int[4];
    // Output length is three values per four characters, less one per trailing '='. An 8-character
    // line ending in "==" gets 3*2-2 = 4 slots.
    if(buf[sLen-2]=='=')
      out = new int[3*(sLen/4)-2];
    else if(buf[sLen-1]=='=')
      out = new int[3*(sLen/4)-1];
    else
      out = new int[3*(sLen/4)];
    // Each group of four 6-bit values is packed into up to three 8-bit values. A '=' in the third
    // or fourth position stops decoding right after the bytes that precede it.
    for (p = 0; (p <= sLen-4) && (cp < out.length); p+=4, cp++) {
      tmp[0] = decode(buf[p]);
      tmp[1] = decode(buf[p+1]);
      tmp[2] = decode(buf[p+2]);
      tmp[3] = decode(buf[p+3]);
      out[cp] =  tmp[0] << 2 | tmp[1] >> 4;
      cp++;
      if(buf[p+2]=='=')
        return out;
      out[cp] =  (tmp[1] & 0xF) << 4 | (tmp[2] >> 2) & 0xF;
      cp++;
      if(buf[p+3]=='=')
        return out;
      out[cp] =  (tmp[2] & 3) << 6 | tmp[3];
    }
    return out;
  }
  
  /**
   * Maps the base64 alphabet to 0-63; any other byte, such as '=', is returned unchanged.
   */
  private byte decode(byte b) {
    //uppercase
    if(b>='A' && b<='Z')
      return (byte)(b-'A');
    else if(b>='a' && b<='z')
      return (byte)(26+b-'a');
    else if(b>='0' && b<='9')
      return (byte)(52+b-'0');
    else if(b=='+')
      return 62;
    else if(b=='/')
      return 63;
    else
      return b;
  }
  //
  // readLine from file. remembers offset of the line before read.
  // return string w/o new line chars.
  public String readLine(){
    try{
      // Storing the pointer before reading lets getOffset return the start of the line just
      // returned. At end of file the library returns null, and the exception this causes yields
      // null.
      offset=raf.getFilePointer();
      String s=raf.readLine();
      int n=s.length();
      if(n==0) return s;
      char k;
      if(((k=s.charAt(n-1))=='\r')||(k=='\n'))
        return s.substring(0,n-1);
      else
        return s;
    }
    catch(Exception e){
      return null;
    }
  }
  public long getFileOffset(){
    try{
      return raf.getFilePointer();
    }catch(Exception e){}
    return 0;
  }
  /**
   * Unlike setOffset, this only moves the file pointer and leaves offset untouched.
   */
  public void setFileOffset(long offset){
    try{
      raf.seek(offset);
    }catch(Exception e){}
  }
  public long getOffset(){
    return offset;
  }
  /**
   * Setting the field as well keeps getOffset consistent when the next line is read after a seek.
   */
  public void setOffset(long _offset){
    try{
      offset=_offset;
      raf.seek(_offset);
    }
    catch(Exception e){}
  }
  /**
   * Any type other than text/plain marks the part as type 1. The text after NAME= becomes its file
   * name, with a trailing ';' and quotes removed, so application/pdf; name="r.pdf" gives r.pdf.
   */
  private void setContentType(MessagePart part,String s){
    String up = s.toUpperCase();
    if(up.indexOf("TEXT/PLAIN") >= 0){
      part.setType(0);
    }else{
      part.setType(1);
      int p = up.indexOf("NAME=");
      if(p >= 0){
        String name = s.substring(p + 5);
        if(name.endsWith(";"))name = name.substring(0, name.length()-1);
        if(name.startsWith("\""))name = name.substring(1);
        if(name.endsWith("\""))name = name.substring(0, name.length()-1);
        if(name.length()>0)part.setFileName(name);
      }
    }
  }
  private void setContentDescription(MessagePart part,String s){
    // A name already taken from Content-Type or an earlier header wins; the description is used
    // only when none is set.
    if(part.getFileName()==null){
      if(s.endsWith(";")) s = s.substring(0, s.length()-1);
      if(s.startsWith("\"")) s = s.substring(1);
      if(s.endsWith("\"")) s = s.substring(0, s.length()-1);
      if(s.length()>0) part.setFileName(s);
    }
  }
  private void setContentDisposition(MessagePart part,String s){
    String up = s.toUpperCase();
    int p;
    if(part.getFileName()==null){
      // The search runs on an upper-case copy, so the key matches in any case.
      p = up.indexOf("FILENAME=");
      if(p >= 0){
        String name = s.substring(p + 9);
        if(name.endsWith(";"))name = name.substring(0, name.length()-1);
        if(name.startsWith("\""))name = name.substring(1);
        if(name.endsWith("\""))name = name.substring(0, name.length()-1);
        if(name.length()>0)part.setFileName(name);
      }
    }
  }
  /**
   * Reads top-level headers and stops at the blank line that ends them, returning that empty line,
   * or null at end of file. Matching is case-sensitive, and only the listed headers are kept.
   */
  private String scanHeader(){
    String s=null;
    while(true){
      if(s==null) s=readLine();
      if((s==null)||(s.length()==0))
        return s;
      if(s.startsWith("Date:")){
        setDate(s.substring(5).trim());
        s=null;
      }
      else if(s.startsWith("To:")){
        String c=s.substring(3).trim();
        while(true){
          // Lines starting with a space or tab continue the folded header and are joined to it.
          // The first other line stays in s, so the loop handles it next without reading again.
          s=readLine();
          if((s==null)||(s.length()==0))
            break;
          if((s.charAt(0)==' ')||(s.charAt(0)=='\t'))
            c+=s;
          else
            break;
        }
        setTo(c);
        continue;
      }
      else if(s.startsWith("From:")){
          String c=s.substring(5).trim();
          while(true){
              s=readLine();
              if((s==null)||(s.length()==0))
                  break;
              if((s.charAt(0)==' ')||(s.charAt(0)=='\t'))
                  c+=s;
              else
                  break;
          }
          setFrom(c);
          continue;
      }
      else if(s.startsWith("Subject:")){
          String c=s.substring(8).trim();
          while(true){
              s=readLine();
              if((s==null)||(s.length()==0))
                  break;
              if((s.charAt(0)==' ')||(s.charAt(0)=='\t'))
                  c+=s;
              else
                  break;
          }
          setSubject(c);
          continue;
      }
      else if(s.startsWith("Content-Type:")){
        String c=s.substring(13).trim();
        while(true){
          s=readLine();
          if((s==null)||(s.length()==0))
            break;
          if((s.charAt(0)==' ')||(s.charAt(0)=='\t'))
            c+=s;
          else
            break;
        }
        // A later Content-Type header replaces the boundary taken from an earlier one.
        setBoundary(findBound(c));
      }
      else{
        // An unrecognised header is dropped, and the next pass reads a fresh line.
        s=null;
      }
    }
    
  }
  /**
   * Applies Content-Type, Content-Description and Content-Disposition lines to part. It stops at
   * the blank line ending the part header or when the file runs out, and returns the line it
   * stopped on.
   */
  private String scanPartHeader(MessagePart part){
    String s=null,c;
    boolean read=true;
    while(true){
      if((!read)||((s=readLine())!=null)){
        if((s.length()==0)||((c=readLine())==null))
          break;
        // A one-line lookahead in c: a continuation line is joined to s and the next pass reads
        // fresh. Otherwise c becomes the next s and is not read again.
        read=(c.startsWith(" "))||(c.startsWith("\t"));
        if(read)
          s=s+c;
        if(s.startsWith("Content-Type:")){
          setContentType(part,s.substring(13).trim());
        }
        else if(s.startsWith("Content-Description:")){
          setContentDescription(part,s.substring(20).trim());
        }
        else if(s.startsWith("Content-Disposition:")){
          setContentDisposition(part,s.substring(20).trim());
        }
        if(!read)
          s=c;
      }
      else{
        break;
      }
    }
    return s;
  }
  /**
   * Returns the text after BOUNDARY= with surrounding quotes removed, so multipart/mixed;
   * boundary="b1" gives b1. It returns "" when there is no such parameter.
   */
  private String findBound(String s){
    int p=s.toUpperCase().indexOf("BOUNDARY=");
    if(p<0)
      return "";
    String n=s.substring(p+9);
    if(n.startsWith("\""))
      n=n.substring(1);
    if(n.endsWith("\""))
      n=n.substring(0,n.length()-1);
    return n;
  }
}
