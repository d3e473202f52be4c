import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's data files, the ones GameCanvas, Sprite and Unit read from the jar root.
 * Run: javac -d target/tools tools/*.java && java -cp target/tools DataMaker src/main/resources
 * The art is a blank placeholder (plain filled images); the font sheet holds plain bitmap letters.
 */
public final class DataMaker {
  private static File outDir;
  private static int[] crcTable;

  public static void main(String[] args) throws IOException {
    outDir=new File(args.length>0?args[0]:"src/main/resources");
    outDir.mkdirs();
    MenuData.make();
    PlayData.make();
  }

  /** Writes one data file; name is the path the game asks for, without the leading slash. */
  public static void save(String name,byte[] data) throws IOException {
    FileOutputStream f=new FileOutputStream(new File(outDir,name));
    f.write(data);
    f.close();
  }

  public static long crc32(byte[] buf,int off,int len) {
    if (crcTable==null) {
      crcTable=new int[256];
      for (int n=0;n<256;n++) {
        int c=n;
        for (int k=0;k<8;k++) c=(c&1)!=0?0xedb88320^c>>>1:c>>>1;
        crcTable[n]=c;
      }
    }
    int c=-1;
    while (--len>=0) c=crcTable[(c^buf[off++])&255]^c>>>8;
    return ~c&4294967295L;
  }

  /**
   * One image record as buildImage takes it: width, height, own palette chunk, an unused byte, the
   * w*h palette indices row by row, then the Adler-32 of the scanlines and the CRC of the IDAT
   * chunk, both as an unflipped image copies them.
   */
  public static byte[] imageRecord(int w,int h,int chunk,byte[] pixels) {
    int sum=(w+1)*h;
    byte[] idat=new byte[4+7+sum+4];
    idat[0]=0x49;
    idat[1]=0x44;
    idat[2]=0x41;
    idat[3]=0x54;
    idat[4]=(byte)0x78;
    idat[5]=(byte)0xda;
    idat[6]=1;
    idat[7]=(byte)sum;
    idat[8]=(byte)(sum>>>8);
    idat[9]=(byte)~idat[7];
    idat[10]=(byte)~idat[8];
    int s1=1;
    int s2=0;
    for (int y=0;y<h;y++) for (int x=-1;x<w;x++) {
      int v=x<0?0:pixels[y*w+x]&255;
      idat[11+y*(w+1)+x+1]=(byte)v;
      s1=(s1+v)%65521;
      s2=(s2+s1)%65521;
    }
    int adler=(s2<<16)|s1;
    for (int k=0;k<4;k++) idat[11+sum+k]=(byte)(adler>>>(24-8*k));
    long crc=crc32(idat,0,idat.length);
    byte[] r=new byte[4+w*h+8];
    r[0]=(byte)w;
    r[1]=(byte)h;
    r[2]=(byte)chunk;
    System.arraycopy(pixels,0,r,4,w*h);
    for (int k=0;k<4;k++) {
      r[4+w*h+k]=(byte)(adler>>>(24-8*k));
      r[8+w*h+k]=(byte)(crc>>>(24-8*k));
    }
    return r;
  }

  /** A w*h record filled with one palette index: the blank placeholder art. */
  public static byte[] filledRecord(int w,int h,int chunk,int index) {
    byte[] p=new byte[w*h];
    java.util.Arrays.fill(p,(byte)index);
    return imageRecord(w,h,chunk,p);
  }

  /**
   * An image file as loadImage and loadImages read it: a record count byte, a table of absolute
   * record offsets, then each record as a length short and its bytes, contiguous in table order.
   */
  public static byte[] imageFile(byte[][] records) throws IOException {
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    DataOutputStream d=new DataOutputStream(b);
    d.writeByte(records.length);
    int at=1+2*records.length;
    for (int i=0;i<records.length;i++) {
      d.writeShort(at);
      at+=2+records[i].length;
    }
    for (int i=0;i<records.length;i++) {
      d.writeShort(records[i].length);
      d.write(records[i]);
    }
    return b.toByteArray();
  }
}
