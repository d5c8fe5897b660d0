import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public class UtilClass {
  private static final String hexDigits = "0123456789ABCDEF";

  /**
   * Encode a text for a URL query: its UTF-8 bytes, all but letters, digits and "-_.~" as %XX.
   * @param s Text to encode.
   * @return Encoded text.
   */
  public static String URLEncode(String s) throws UnsupportedEncodingException {
    byte[] bytes       = s.getBytes("UTF-8");
    StringBuffer result = new StringBuffer();

    for (int i = 0; i < bytes.length; ++i) {
      int b = bytes[i] & 0xff;
      if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') ||
          b == '-' || b == '_' || b == '.' || b == '~') {
        result.append((char)b);
      }
      else {
        result.append('%').append(hexDigits.charAt(b >> 4)).append(hexDigits.charAt(b & 0x0f));
      }
    }

    return result.toString();
  }

  /**
   * Text of the time a location was last updated, such as "Updated: 2026-12-10 23:26".
   * @param date Update date.
   * @return Text to show.
   */
  public static String FormatUpdateDate(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    return "Updated: " + cal.get(Calendar.YEAR) + "-" + twoDigits(cal.get(Calendar.MONTH) + 1) + "-" +
        twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + " " + twoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
        twoDigits(cal.get(Calendar.MINUTE));
  }

  private static String twoDigits(int n) {
    return (n < 10) ? "0" + n : String.valueOf(n);
  }
}
