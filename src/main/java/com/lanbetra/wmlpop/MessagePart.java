package com.lanbetra.wmlpop;

//
// One part of a letter: where it stands in the letter's file and what it holds.
public class MessagePart {
  /**
   * Both offsets count into the letter's file as Letter.setOffset takes them. SendTest seeks to
   * first and reads the part's first line from there.
   */
  private long first;
  private long last;
  private int type;
  private String fileName;

  //
  // offset of the part's first line in the file
  public long getFirst(){
    return first;
  }
  public void setFirst(long _first){
    first=_first;
  }
  //
  // offset of the part's last line in the file
  public long getLast(){
    return last;
  }
  public void setLast(long _last){
    last=_last;
  }
  //
  // 0 a text part, 1 an attachment
  public int getType(){
    return type;
  }
  public void setType(int _type){
    type=_type;
  }
  //
  // name of the attached file
  public String getFileName(){
    return fileName;
  }
  public void setFileName(String _fileName){
    fileName=_fileName;
  }
}
