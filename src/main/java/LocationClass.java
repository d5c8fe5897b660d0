/*
 * Holds one named location with a city and an update time, and converts it to and from a byte
 * record. The id is not part of the record: ToByteArray writes name, city and time, and the
 * byte-array constructor takes the id separately. That constructor must therefore read the fields
 * in exactly the order ToByteArray writes them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class LocationClass {
  private int id;
  private String name;
  private String city;
  private Date updateDate;

  /**
   * The city starts out equal to the name, and the id stays 0 until storage assigns one.
   */
  public LocationClass(String n) {
    id = 0;
    name = n;
    city = name;
    updateDate = new Date();
  }

  /**
   * Builds an independent copy, including a new Date, so changing the copy's timestamp leaves the
   * original untouched.
   */
  public LocationClass(LocationClass lc) {
    id         = lc.id;
    name       = new String(lc.name);
    city       = new String(lc.city);
    updateDate = new Date(lc.updateDate.getTime());
  }

  public LocationClass(int i, byte[] serializedLocation) throws IOException {
    DataInputStream dis =
        new DataInputStream(new ByteArrayInputStream(serializedLocation));

    id         = i;
    name       = dis.readUTF();
    city       = dis.readUTF();
    updateDate = new Date(dis.readLong());
  }

  public void SetId(int i) {
    id = i;
  }

  public void SetCity(String c) {
    city = c;
  }

  public void SetUpdateDate(Date date) {
    updateDate = date;
  }

  public int GetId() {
    return id;
  }

  public String GetName() {
    return name;
  }

  public String GetCity() {
    return city;
  }

  public Date GetUpdateDate() {
    return updateDate;
  }

  public byte[] ToByteArray() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos       = new DataOutputStream(baos);

    dos.writeUTF(name);
    dos.writeUTF(city);
    dos.writeLong(updateDate.getTime());

    return baos.toByteArray();
  }
}
