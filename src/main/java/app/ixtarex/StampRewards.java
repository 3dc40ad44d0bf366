/*
 * Parses a seven-field semicolon record plus a dust amount into an immutable value, throwing
 * IOException on anything out of bounds. The xp and item fields are also passed through
 * WeeklyRewards.parse only as a check; its result is discarded.
 */
package app.ixtarex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

final class StampRewards{
  final int code;
  final String place;
  final int progress,total,xp,dust,species;
  final String items;
  private StampRewards(int code,String place,int progress,int total,int xp,int dust,String items,int species){this.code=code;this.place=place;this.progress=progress;this.total=total;this.xp=xp;this.dust=dust;this.items=items;this.species=species;}
  static StampRewards parse(long dust,String missions) throws IOException{
    if(dust<0||dust>1000000L||missions==null||missions.length()>240)throw new IOException("Invalid stamp reward");
    // The -1 limit keeps trailing empty fields, so a record ending in empty fields still counts
    // seven.
    String[]fields=missions.split(";",-1);if(fields.length!=7)throw new IOException("Invalid stamp fields");
    // A code of 0 is rejected. A place other than "-" must be 1 to 48 lowercase hex byte pairs of
    // valid UTF-8, and control characters in it become spaces.
    int code=number(fields[0],5);if(code==0)throw new IOException("Invalid stamp event");String place="";
    // The place name arrives hex-encoded as UTF-8
    if(!fields[1].equals("-")){if(!fields[1].matches("(?:[0-9a-f]{2}){1,48}"))throw new IOException("Invalid stamp place");byte[]bytes=new byte[fields[1].length()/2];for(int index=0;index<bytes.length;index++)bytes[index]=(byte)Integer.parseInt(fields[1].substring(index*2,index*2+2),16);place=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString().replaceAll("[\\p{Cntrl}]"," ");}
    int progress=number(fields[2],1000000),total=number(fields[3],1000000),xp=number(fields[4],1000000),species=number(fields[6],10000);WeeklyRewards.parse(dust,"xp:"+xp+";items:"+fields[5]+";extra:0");
    return new StampRewards(code,place,progress,total,xp,(int)dust,fields[5],species);}
  /**
   * The pattern rejects signs, leading zeros and more than seven digits, so parseInt cannot
   * overflow; e.g. "007" fails, and "6" fails for the code's maximum of 5.
   */
  private static int number(String value,int maximum) throws IOException{try{if(!value.matches("0|[1-9][0-9]{0,6}"))throw new NumberFormatException();int parsed=Integer.parseInt(value);if(parsed>maximum)throw new NumberFormatException();return parsed;}catch(NumberFormatException error){throw new IOException("Invalid stamp number");}}
}
