import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * GWeather's jobs, run as the phone runs it: MicroEmulator in-process, with the weather service stand-in
 * (stubs/weather) reached through the HTTP proxy setting.
 */
public class GWeatherTest {
  static String weatherPort;
  /**
   * The running GWeather, replaced by each startPhone; every helper reaches screens, commands and
   * the refresh thread through it.
   */
  static GWeather midlet;

  @BeforeClass
  public static void startWeatherService() throws Exception {
    weatherPort = String.valueOf(freePort());
    WeatherServer.main(new String[] {weatherPort, "stubs/weather/weather.txt"});
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", weatherPort);
  }

  /**
   * Binding port 0 makes the OS pick an unused port, and closing the socket frees it to be bound
   * again; the refresh test also uses such a port with nothing listening on it, so that fetches
   * fail.
   */
  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Switch the phone on and start GWeather, as after a reboot: the storage classes' memory is emptied.
   * @param clean Also wipe the record stores, as on a new phone.
   */
  static void startPhone(boolean clean) throws Exception {
    // Record stores kept between starts; with clean false they survive, which the exit test relies
    // on to see the saved location after a restart.
    File stores = new File(System.getProperty("user.home"), ".microemulator");
    if (clean && stores.exists()) {
      // Reverse order visits the deepest paths first, so each directory is already empty when its
      // own delete runs.
      Files.walk(stores.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
    // The storage classes' static Hashtables live as long as the JVM, so every Hashtable field in
    // them is cleared to leave nothing cached from the previous start.
    for (Class<?> storage : new Class<?>[] {LocationStorageClass.class, SettingStorageClass.class, WeatherDataStorageClass.class}) {
      for (Field field : storage.getDeclaredFields()) {
        if (field.getType() == Hashtable.class) {
          field.setAccessible(true);
          ((Hashtable<?, ?>) field.get(null)).clear();
        }
      }
    }
    // Runs the app on the test's own class loader, which the cast to GWeather below and the direct
    // calls into the storage classes need, with record stores kept in files.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GWeather"});
    midlet = (GWeather) MIDletBridge.getCurrentMIDlet();
    // the app makes its Display on its start-up thread: asking for it sooner would make a second one
    for (int i = 0; i < 200 && (MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() == null || !(current() instanceof WeatherDisplayerClass)); i++) {
      // At most 200 polls of 50 ms, about 10 s; if the weather screen never appears the loop just
      // ends and later casts fail.
      Thread.sleep(50);
    }
    // Start-up may have begun a refresh; waiting lets tests see settled data.
    waitForRefresh();
  }

  /**
   * Clean start, add the locations one by one through the Locations screen, and go back to the weather screen.
   */
  static void startWithLocations(String... names) throws Exception {
    // Clean start, so the only locations are the ones added here.
    startPhone(true);
    openOptions(0);
    for (String name : names) {
      addLocation(name);
      // Waiting after each add matters, because waitForRefresh joins only the thread held in
      // updateThread at the moment it reads the field.
      waitForRefresh();
    }
    // Back from the Locations list, then Back from the Options list, ending on the weather screen.
    press("Back");
    press("Back");
  }

  /**
   * The screen shown, once the emulator's event queue has shown what the app set.
   */
  static Displayable current() throws Exception {
    CountDownLatch shown = new CountDownLatch(1);
    // callSerially runs the task in turn with the events already queued, so once the latch opens
    // the app's earlier setCurrent calls have taken effect; the wait is bounded at 5 s.
    Display.getDisplay(midlet).callSerially(shown::countDown);
    assertTrue("event queue stuck", shown.await(5, TimeUnit.SECONDS));
    return Display.getDisplay(midlet).getCurrent();
  }

  /**
   * Wait, with a bound, for the refresh thread to end (the weather screen's EndUpdate).
   */
  static void waitForRefresh() throws Exception {
    // Read by reflection because updateThread is not accessible from here; null means no refresh
    // has been started yet.
    Field field = GWeather.class.getDeclaredField("updateThread");
    field.setAccessible(true);
    Thread thread = (Thread) field.get(midlet);
    if (thread != null) {
      // Joins for up to 20 s; a thread still alive after that fails the test rather than hanging
      // it.
      thread.join(20000);
      assertFalse("refresh still running", thread.isAlive());
    }
  }

  static void press(String label) throws Exception {
    Displayable screen = current();
    // Displayable has no public way to list its commands, so its declared getCommands is called by
    // reflection.
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    for (Object command : (Vector<?>) getCommands.invoke(screen)) {
      if (((Command) command).getLabel().equals(label)) {
        // Calls the app's listener directly on the test thread, as a soft key press would, with
        // the screen that holds the command.
        midlet.commandAction((Command) command, screen);
        return;
      }
    }
    // Labels must match exactly and the first match wins; a missing label fails, naming the
    // screen's title.
    fail("no command " + label + " on " + screen.getTitle());
  }

  /**
   * From the weather screen: Options, then Locations (0) or Settings (1).
   */
  static void openOptions(int item) throws Exception {
    press("Options");
    ((List) current()).setSelectedIndex(item, true);
    press("Select");
  }

  static void addLocation(String name) throws Exception {
    // Add opens a form whose first item is the name field, and Save checks it before storing.
    press("Add");
    ((TextField) ((Form) current()).get(0)).setString(name);
    press("Save");
  }

  static String listed() throws Exception {
    // Entries of the current List joined by commas, for example London,Paris.
    List list = (List) current();
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      names.append(i == 0 ? "" : ",").append(list.getString(i));
    }
    return names.toString();
  }

  /**
   * Scans copies taken from storage; null for an unknown name, so storedWeather then fails with a
   * NullPointerException.
   */
  static LocationClass location(String name) {
    Vector<?> locations = LocationStorageClass.GetListOfCopiesSortedByName();
    for (Object location : locations) {
      if (((LocationClass) location).GetName().equals(name)) {
        return (LocationClass) location;
      }
    }
    return null;
  }

  static String storedWeather(String name) {
    // One entry per stored record in id order, such as "Now Clear;Mon Sunny;"; the first is the
    // current conditions, whose day reads Now.
    StringBuilder days = new StringBuilder();
    for (Object data : WeatherDataStorageClass.GetListOfCopiesForLocationIdSortedById(location(name).GetId())) {
      days.append(((WeatherDataClass) data).GetDayOfWeek()).append(' ').append(((WeatherDataClass) data).GetCondition()).append(';');
    }
    return days.toString();
  }

  /**
   * The text the weather screen draws, line by line.
   */
  static String screenText() throws Exception {
    // Paints onto a Graphics whose drawString records each string as one line and whose other
    // calls do nothing, so position, colour and images are ignored.
    final StringBuilder text = new StringBuilder();
    ((WeatherDisplayerClass) current()).paint(new Graphics() {
      public void drawString(String s, int x, int y, int anchor) { text.append(s).append('\n'); }
      public void drawImage(Image image, int x, int y, int anchor) { }
      public void setColor(int color) { }
      public void setFont(Font font) { }
      public void fillRect(int x, int y, int w, int h) { }
      public void setClip(int x, int y, int w, int h) { }
      public int getClipX() { return 0; }
      public int getClipY() { return 0; }
      public int getClipWidth() { return 0; }
      public int getClipHeight() { return 0; }
    });
    return text.toString();
  }

  static String title() throws Exception {
    // The first drawn line is the header, such as "[2/3] Paris, Ile-de-France": position, count
    // and city.
    return screenText().split("\n")[0];
  }

  static void key(int gameAction) throws Exception {
    WeatherDisplayerClass screen = (WeatherDisplayerClass) current();
    // getKeyCode turns the game action into this device's key code, so keyPressed gets what a real
    // key press would send.
    screen.keyPressed(screen.getKeyCode(gameAction));
  }

  @Test
  public void startShowsWeatherScreenWithoutLocations() throws Exception {
    startPhone(true);
    assertTrue(current() instanceof WeatherDisplayerClass);
    // With no locations the screen draws only these two lines.
    assertEquals("No locations defined\nData is not available\n", screenText());

    // left with no locations, then a location added: the refresh's end moves the screen onto it
    WeatherDisplayerClass screen = (WeatherDisplayerClass) current();
    key(Canvas.LEFT);
    openOptions(0);
    addLocation("Paris");
    waitForRefresh();
    // The screen fetched before the add is the one checked, so the switch happened on the live
    // weather screen.
    assertEquals(location("Paris").GetId(), screen.GetCurrentLocationId());
  }

  @Test
  public void addLocationListsItSortedByNameAndFetchesItsWeather() throws Exception {
    startPhone(true);
    openOptions(0);
    addLocation("Tokyo");
    // The last add's refresh is awaited only after the list check below.
    waitForRefresh();
    addLocation("New York");
    waitForRefresh();
    addLocation("Paris");
    // Sorted by name rather than by order added: Tokyo was added first but is listed last.
    assertEquals("New York,Paris,Tokyo", listed());
    waitForRefresh();
    // The city comes from the service's reply, not from the name typed.
    assertEquals("New York, NY", location("New York").GetCity());
    assertEquals("Now Clear;Mon Sunny;Tue Partly Cloudy;Wed Cloudy;Thu Rain;", storedWeather("New York"));

    press("Add");
    Form addForm = (Form) current();
    // Both an empty name and a second Paris are refused with an Alert; the form is set back as
    // current before each try because the alert replaced it.
    for (String name : new String[] {"", "Paris"}) {
      Display.getDisplay(midlet).setCurrent(addForm);
      ((TextField) addForm.get(0)).setString(name);
      press("Save");
      assertTrue(current() instanceof Alert);
      assertEquals(name.equals("") ? "Location name is empty" : "Duplicate location name", ((Alert) current()).getString());
    }
    // Neither refused save added a location.
    assertEquals(3, LocationStorageClass.GetCount());
  }

  @Test
  public void refreshStoresEachLocationsWeatherAndSkipsUnknownNames() throws Exception {
    // With nothing listening on this port every fetch during the adds fails; the finally block
    // restores the proxy even if setup throws.
    System.setProperty("http.proxyPort", String.valueOf(freePort()));
    try {
      startWithLocations("Paris", "Atlantis");
    }
    finally {
      System.setProperty("http.proxyPort", weatherPort);
    }
    // The failed fetches stored no weather, and the screen says so.
    assertEquals("", storedWeather("Paris"));
    assertTrue(screenText().endsWith("Data is not available\n"));

    press("Refresh");
    waitForRefresh();
    assertEquals("Paris, Ile-de-France", location("Paris").GetCity());
    assertEquals("Now Partly Cloudy;Mon Mostly Sunny;Tue Partly Cloudy;Wed Chance of Rain;Thu Rain;", storedWeather("Paris"));
    assertEquals("Atlantis", location("Atlantis").GetCity());
    assertEquals("", storedWeather("Atlantis"));
  }

  @Test
  public void weatherScreenShowsCurrentLocationAndSwitchesRound() throws Exception {
    startWithLocations("London", "Paris", "Tokyo");
    String text = screenText();
    // Line order: header, temperature, condition, humidity and wind, then for each forecast day
    // its name, condition and two temperatures.
    assertTrue(text, text.startsWith("[1/3] London, England\n10\u00b0C\nOvercast\nHumidity: 81%\nWind: SW at 19 km/h\n"));
    assertTrue(text, text.contains("Mon\nShowers\n12\u00b0C / 6\u00b0C\n"));
    // The last line is the stored update time to the minute, in the form
    // UtilClass.FormatUpdateDate builds.
    String updated = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(location("London").GetUpdateDate());
    assertTrue(text, text.endsWith("\nThu\nPartly Cloudy\n10\u00b0C / 5\u00b0C\nUpdated: " + updated + "\n"));

    // RIGHT moves to the next location and LEFT to the previous, wrapping at both ends: 1/3, RIGHT
    // to 2/3, LEFT to 1/3, LEFT to 3/3, RIGHT back to 1/3.
    key(Canvas.RIGHT);
    assertEquals("[2/3] Paris, Ile-de-France", title());
    key(Canvas.LEFT);
    key(Canvas.LEFT);
    assertEquals("[3/3] Tokyo, Tokyo", title());
    key(Canvas.RIGHT);
    assertEquals("[1/3] London, England", title());
    WeatherDisplayerClass screen = (WeatherDisplayerClass) current();
    // A drag from x 150 to x 50 acts like RIGHT and one from 50 to 150 like LEFT; the 10 px
    // vertical change does not stop either.
    screen.pointerPressed(150, 100);
    screen.pointerReleased(50, 110);
    assertEquals("[2/3] Paris, Ile-de-France", title());
    screen.pointerPressed(50, 100);
    screen.pointerReleased(150, 90);
    assertEquals("[1/3] London, England", title());
  }

  @Test
  public void settingsSwitchUnitsShown() throws Exception {
    startWithLocations("Paris");
    openOptions(1);
    ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(1, true);
    press("Save");
    // Waits in case saving the settings started a refresh.
    waitForRefresh();
    assertFalse(SettingStorageClass.GetSIUnitsInUse());
    press("Back");
    String text = screenText();
    // Paris in US units: 59°F now, wind in mph, forecast in °F.
    assertTrue(text, text.contains("\n59\u00b0F\n") && text.contains("Wind: N at 9 mph") && text.contains("63\u00b0F / 48\u00b0F"));

    openOptions(1);
    // The saved choice is shown again when the form is reopened.
    assertEquals(1, ((ChoiceGroup) ((Form) current()).get(0)).getSelectedIndex());
    ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(0, true);
    press("Save");
    waitForRefresh();
    assertTrue(SettingStorageClass.GetSIUnitsInUse());
    press("Back");
    text = screenText();
    // Back in SI units: 59°F shows as 15°C, 9 mph as 14 km/h, 63°F and 48°F as 17°C and 8°C.
    assertTrue(text, text.contains("\n15\u00b0C\n") && text.contains("Wind: N at 14 km/h") && text.contains("17\u00b0C / 8\u00b0C"));
  }

  @Test
  public void deleteLocationAsksAndRemovesItWithItsWeather() throws Exception {
    startWithLocations("London", "Paris");
    // Id kept to check, after the delete, that nothing remains stored under it.
    int parisId = location("Paris").GetId();
    openOptions(0);
    ((List) current()).setSelectedIndex(1, true);
    press("Delete");
    // Cancel on the confirmation leaves both locations listed.
    press("Cancel");
    assertEquals("London,Paris", listed());

    ((List) current()).setSelectedIndex(1, true);
    press("Delete");
    press("OK");
    assertEquals("London", listed());
    waitForRefresh();
    assertEquals(null, LocationStorageClass.Get(parisId));
    assertEquals(0, WeatherDataStorageClass.GetListOfCopiesForLocationIdSortedById(parisId).size());
    // Five records remain: London's current conditions plus its four forecast days.
    assertEquals(5, WeatherDataStorageClass.GetCount());
  }

  @Test
  public void aboutShowsVersionAndGoesBack() throws Exception {
    startPhone(true);
    press("About");
    Form about = (Form) current();
    assertEquals("About", about.getTitle());
    // The version text is in the form's last item.
    assertTrue(((StringItem) about.get(about.size() - 1)).getText().contains("GWeather Version"));
    press("Back");
    assertTrue(current() instanceof WeatherDisplayerClass);
  }

  @Test
  public void exitSavesLocationOnScreenForNextStart() throws Exception {
    startWithLocations("London", "Paris");
    key(Canvas.RIGHT);
    // Exit stores the id of the location on screen, Paris after one RIGHT, as the last active one.
    press("Exit");
    assertEquals(location("Paris").GetId(), SettingStorageClass.GetLastActiveLocationId());

    // Restart without wiping the stores; the app opens on the saved location.
    startPhone(false);
    assertTrue(screenText().startsWith("[2/2] Paris, Ile-de-France\n15\u00b0C\n"));
  }

  @Test
  public void weatherDataConvertsUnitsBothWays() {
    // The boolean gives the unit system of the values set: false means °F and mph, and each getter
    // converts only when asked for the other system.
    WeatherDataClass us = new WeatherDataClass(1, false);
    us.SetLowTemp(23);
    us.SetHighTemp(100);
    us.SetWind("Wind: NE at 100 mph");
    // (23-32)*5/9 = -5; 100°F is 37.8°C but shows as 37, while 100 mph is 160.9 km/h and shows as
    // 161.
    assertEquals("-5\u00b0C / 37\u00b0C", us.GetLowTempStr(true) + " / " + us.GetHighTempStr(true));
    assertEquals("23\u00b0F / 100\u00b0F", us.GetLowTempStr(false) + " / " + us.GetHighTempStr(false));
    assertEquals("Wind: NE at 161 km/h", us.GetWind(true));

    WeatherDataClass si = new WeatherDataClass(1, true);
    si.SetLowTemp(-10);
    si.SetHighTemp(21);
    si.SetWind("32 km/h gusts");
    // -10°C is exactly 14°F, 21°C is 69.8°F and shows as 69, and 32 km/h is 19.9 mph and shows as
    // 19.
    assertEquals("14\u00b0F / 69\u00b0F", si.GetLowTempStr(false) + " / " + si.GetHighTempStr(false));
    assertEquals("-10\u00b0C / 21\u00b0C", si.GetLowTempStr(true) + " / " + si.GetHighTempStr(true));
    assertEquals("19 mph gusts", si.GetWind(false));
    assertEquals("32 km/h gusts", si.GetWind(true));
    si.SetWind("Wind: calm");
    // A wind text with no number passes through unchanged.
    assertEquals("Wind: calm", si.GetWind(false));
  }

  @Test
  public void updateTakesRepliesWithoutIconsAndRejectsServiceErrors() throws Exception {
    startWithLocations("Paris");
    final String[] reply = new String[1];
    final int[] iconRequests = new int[1];
    final ByteArrayOutputStream icon = new ByteArrayOutputStream();
    // A real 20x20 GIF, so the app gets icon bytes it can decode.
    ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "gif", icon);
    HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    service.createContext("/", exchange -> {
      // Only /ig/api is a weather query; every other path is answered as an icon.
      boolean weather = exchange.getRequestURI().getPath().equals("/ig/api");
      byte[] body = weather ? reply[0].getBytes("UTF-8") : icon.toByteArray();
      // the first icon asked for fails, as on a network that drops out
      exchange.sendResponseHeaders(weather || iconRequests[0]++ > 0 ? 200 : 503, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    service.start();
    System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
    try {
      // a reply without an icon is stored, and an icon that failed is asked for again at the next refresh
      reply[0] = "<xml_api_reply version=\"1\"><weather><current_conditions><condition data=\"Fog\"/></current_conditions>"
          + "<forecast_conditions><day_of_week data=\"Fri\"/><condition data=\"Fog\"/><icon data=\"/test/fog.gif\"/></forecast_conditions></weather></xml_api_reply>";
      press("Refresh");
      waitForRefresh();
      // Two records: the current conditions and Friday's forecast.
      assertEquals("Now Fog;Fri Fog;", storedWeather("Paris"));
      press("Refresh");
      waitForRefresh();
      // Element 1 is Friday's record, whose icon failed on the first refresh and was fetched on
      // the second.
      assertTrue(((WeatherDataClass) WeatherDataStorageClass.GetListOfCopiesForLocationIdSortedById(location("Paris").GetId()).elementAt(1)).GetIconImage() != null);

      // Each reply is paired with the message Update must throw: a named problem_cause gives its
      // own text, an empty one a generic message, and a wrong root, version 2, two weather
      // elements or a cut-off document give the messages listed.
      String[][] cases = {
        {"<xml_api_reply version=\"1\"><weather><problem_cause data=\"No such city\"/></weather></xml_api_reply>", "No such city"},
        {"<xml_api_reply version=\"1\"><weather><problem_cause data=\"\"/></weather></xml_api_reply>", "Error fetching weather data"},
        {"<api_reply version=\"1\"><weather/></api_reply>", "Invalid XML data"},
        {"<xml_api_reply version=\"2\"><weather/></xml_api_reply>", "Invalid XML API version"},
        {"<xml_api_reply version=\"1\"><weather/><weather/></xml_api_reply>", "Invalid XML data"},
        {"<xml_api_reply version=\"1\"><weather><forecast_information>", "Unexpected end of document"},
      };
      for (String[] c : cases) {
        reply[0] = c[0];
        // A fresh updater called directly, outside the app's refresh thread.
        WeatherUpdaterClass updater = new WeatherUpdaterClass(new LocationClass("Paris"));
        try {
          updater.Update();
          fail("accepted " + c[0]);
        }
        catch (Exception excp) {
          assertEquals(c[1], excp.getMessage());
        }
        // A failed update leaves the updater with no current weather data.
        assertEquals(null, updater.GetCurrentWeatherData());
      }
    }
    finally {
      System.setProperty("http.proxyPort", weatherPort);
      service.stop(0);
    }
  }
}
