/*
 * Stores one setting (id, flag, number, text) and converts it to and from bytes; the byte-array
 * constructor must read the fields in the exact order ToByteArray writes them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SettingClass {
  private int id;
  private boolean boolValue;
  private int intValue;
  private String stringValue;

  public SettingClass(int i, boolean b, int n, String s) {
    id          = i;
    boolValue   = b;
    intValue    = n;
    stringValue = s;
  }

  /**
   * Input shorter than the written layout throws EOFException.
   */
  public SettingClass(byte[] serializedSetting) throws IOException {
    DataInputStream dis =
        new DataInputStream(new ByteArrayInputStream(serializedSetting));

    id          = dis.readInt();
    boolValue   = dis.readBoolean();
    intValue    = dis.readInt();
    stringValue = dis.readUTF();
  }

  public int GetId() {
    return id;
  }

  public boolean GetBoolValue() {
    return boolValue;
  }

  public int GetIntValue() {
    return intValue;
  }

  public byte[] ToByteArray() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos       = new DataOutputStream(baos);

    dos.writeInt(id);
    dos.writeBoolean(boolValue);
    dos.writeInt(intValue);
    // writeUTF puts a two-byte length before the text, so "ab" makes 4+1+4+2+2 = 13 bytes in all;
    // text over 65535 encoded bytes throws.
    dos.writeUTF(stringValue);

    return baos.toByteArray();
  }
}
