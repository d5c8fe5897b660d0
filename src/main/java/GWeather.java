/*
 * Runs a weather MIDlet whose screens are rebuilt on demand and driven by a single commandAction
 * dispatcher, which matches the source Displayable against the stored screen fields. Startup work
 * runs off the lifecycle thread: the settings, location and weather-data storages are initialized
 * once, then the weather screen is shown and a background WeatherRefreshThread is started. The
 * package-level static methods isCancelled, saveUpdate and endUpdate take the app instance and
 * expose cancellation checks, result storage and end-of-update signalling. State shared with the
 * refresh side (the cancel flag, the thread reference, the weather screen and storage writes) is
 * guarded by the MIDlet's own monitor. appState moves from 0 (not started) to 1 (started) to 2
 * (destroyed).
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Main class of GWeather MIDlet.
 * This class manages transitions between application UI screens and actions on commands.
 */
public class GWeather extends MIDlet implements CommandListener {
  /**
   * Constant OK command.
   */
  private static final Command okCommand = new Command("OK", Command.OK, 1);

  /**
   * Constant Cancel command.
   */
  private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

  /**
   * Constant Back command.
   */
  private static final Command backCommand = new Command("Back", Command.BACK, 1);

  /**
   * Constant Select command.
   */
  private static final Command selectCommand = new Command("Select", Command.ITEM, 1);

  /**
   * Constant Save command.
   */
  private static final Command saveCommand = new Command("Save", Command.SCREEN, 1);

  /**
   * Constant Add location command.
   */
  private static final Command addLocationCommand = new Command("Add", Command.ITEM, 2);

  /**
   * Constant Delete location command.
   */
  private static final Command deleteLocationCommand = new Command("Delete", Command.ITEM, 2);

  /**
   * Constant Refresh command.
   */
  private static final Command refreshCommand = new Command("Refresh", Command.SCREEN, 2);

  /**
   * Constant Options menu command.
   */
  private static final Command optionsCommand = new Command("Options", Command.SCREEN, 2);

  /**
   * Constant About command.
   */
  private static final Command aboutCommand = new Command("About", Command.SCREEN, 2);

  /**
   * Constant Exit command.
   */
  private static final Command exitCommand = new Command("Exit", Command.EXIT, 2);

  /**
   * Constant text items for options menu.
   */
  private static final String[] optionItems = {"Locations", "Settings"};

  /**
   * Constant text items for choice group with available units.
   */
  private static final String[] unitItems = {"SI (Celsius, km/h)", "US (Fahrenheit, mph)"};

  
  /**
   * Set by destroyApp so a running refresh stops writing results, and cleared each time
   * startUpdate launches a new thread; read under the monitor through isUpdateCancelled.
   */
  private boolean updateCancelled;
  
  /**
   * Lifecycle stage: 0 before doStartApp, 1 once it has run (even if initialization failed), 2
   * after destroyApp. doStartApp initializes only at 0, and destroyApp saves the location only at
   * 1.
   */
  private int appState = 0;
  /**
   * Location the weather screen opens on. It is taken from settings at startup and re-read from
   * the screen before leaving it, so showWeather returns to the same location.
   */
  private int activeLocationId = 0;
  /**
   * Location ids in the same order as the rows of locationList, so a selected row index maps
   * straight to an id; rebuilt by each showLocations.
   */
  private int[] locationIds;
  
  /**
   * Last refresh thread started. It is kept after it ends, so whether an update runs is decided by
   * liveness, not by null.
   */
  private Thread updateThread = null;

  private boolean isUpdateCancelled() {
    boolean result;
    
    synchronized (this) {
      result = updateCancelled;
    }
    
    return result;
  }
  
  private boolean isUpdating() {
    synchronized (this) {
      return ((updateThread != null) && updateThread.isAlive());
    }
  }
  
  /**
   * Starts a refresh unless one is still alive, so repeated Refresh presses or saves never run two
   * threads at once. The cancel flag is reset before the thread starts so it does not see an old
   * cancellation, and the weather screen, if one exists, is notified before the thread runs.
   */
  private void startUpdate() {
    synchronized (this) {
      if ((updateThread != null) && updateThread.isAlive()) {
        return;
      }
      
      synchronized (this) {
        updateCancelled = false;
        if (weatherDisplay != null) {
          weatherDisplay.StartUpdate();
        }
      }
      
      (updateThread = new WeatherRefreshThread(this)).start();
    }
  }

  /**
   * Show error alert.
   * 
   * @param msg Error message.
   */
  private void showError(String msg) {
    // The alert stays until dismissed; passing the current screen as the second argument to
    // setCurrent returns to it afterwards.
    Alert errorAlert = new Alert("Error", msg, null, AlertType.ERROR);
    errorAlert.setTimeout(Alert.FOREVER);
    Display.getDisplay(this).setCurrent(errorAlert, Display.getDisplay(this).getCurrent());
  }

  /**
   * Initialization alert.
   */
  private Alert initAlert = null;

  /**
   * Builds a new weather screen on every call instead of reusing the old one, passing the
   * remembered location and whether a refresh thread is alive. The field is replaced under the
   * monitor because startUpdate and endUpdate read it from other threads.
   */
  private void showWeather() {
    synchronized (this) {
      weatherDisplay = new WeatherDisplayerClass("GWeather", activeLocationId, isUpdating());
      weatherDisplay.addCommand(refreshCommand);
      weatherDisplay.addCommand(optionsCommand);
      weatherDisplay.addCommand(aboutCommand);
      weatherDisplay.addCommand(exitCommand);
      weatherDisplay.setCommandListener(this);
      Display.getDisplay(this).setCurrent(weatherDisplay);
    }
  }

  private void showOptions() {
    Image[] imgList;
    try {
      imgList = new Image[2];
      imgList[0] = Image.createImage("/icons/location.png");
      imgList[1] = Image.createImage("/icons/settings.png");
    }
    catch (Exception excp) {
      // If either icon fails to load, the list is shown without icons rather than not at all.
      imgList = null;
    }
    optionsList = new List("Options", Choice.IMPLICIT, optionItems, imgList);
    optionsList.addCommand(selectCommand);
    optionsList.addCommand(backCommand);
    // Choosing a row in the implicit list then delivers selectCommand to commandAction, which
    // reads the selected index.
    optionsList.setSelectCommand(selectCommand);
    optionsList.setCommandListener(this);
    Display.getDisplay(this).setCurrent(optionsList);
  }

  private List optionsList = null;

  private void showLocations() {
    try {
      // Names and ids are filled in parallel from copies sorted by name. For example, locations B
      // (id 7) and A (id 3) give rows A, B and locationIds {3, 7}.
      Vector locList = LocationStorageClass.GetListOfCopiesSortedByName();
      locationIds = new int[locList.size()];
      String[] names = new String[locList.size()];
      for (int i = 0; i < locList.size(); ++i) {
        locationIds[i] = ((LocationClass)locList.elementAt(i)).GetId();
        names[i] = ((LocationClass)locList.elementAt(i)).GetName();
      }
      locationList = new List("Locations", Choice.IMPLICIT, names, null);
      locationList.addCommand(addLocationCommand);
      locationList.addCommand(deleteLocationCommand);
      locationList.addCommand(backCommand);
      locationList.setCommandListener(this);
      Display.getDisplay(this).setCurrent(locationList);
    }
    catch (Exception excp) {
      // A storage error is shown over the current screen, and the list is not replaced.
      showError(excp.toString());
    }
  }

  private List locationList = null;
  private Form aboutForm = null;

  public GWeather() {
  }

  /**
   * Returns at once; initialization runs on a new thread through StartAppRunnable.
   */
  public void startApp() {
    Thread thread = new Thread(new StartAppRunnable(this));
    thread.start();
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    synchronized (this) {
      // Only a started app has state to save. Setting the cancel flag makes saveUpdate skip writes
      // from a refresh still running, and the location being viewed is stored for the next launch.
      // A failure to store it is ignored so shutdown continues.
      if (appState == 1) {
        synchronized (this) {
          updateCancelled = true;
        }

        if (weatherDisplay != null) {
          try {
            SettingStorageClass.SetLastActiveLocationId(weatherDisplay.GetCurrentLocationId());
          }
          catch (Exception excp) {
          }
        }
      }

      appState = 2;
    }
  }

  /**
   * Dispatches by source screen. Exit is checked first so it works from any screen, including the
   * initialization alert. Everything runs under the monitor, so screen fields and storages do not
   * change while saveUpdate stores results.
   */
  public void commandAction(Command c, Displayable d) {
    synchronized (this) {
      if (c == exitCommand) {
        destroyApp(true);
        notifyDestroyed();
      }
      else if (d.equals(aboutForm)) {
        if (c == backCommand) {
          showWeather();
        }
      }
      else if (d.equals(weatherDisplay)) {
        if (c == refreshCommand) {
          // Remember current location Id
          activeLocationId = weatherDisplay.GetCurrentLocationId();

          startUpdate();
        }
        else if (c == optionsCommand) {
          // Remember current location Id
          activeLocationId = weatherDisplay.GetCurrentLocationId();

          showOptions();
        }
        else if (c == aboutCommand) {
          // Remember current location Id
          activeLocationId = weatherDisplay.GetCurrentLocationId();
          // Version and info URL come from the application descriptor; missing attributes get
          // placeholder text.
          String vers            = getAppProperty("MIDlet-Version");
          String infoUrl         = getAppProperty("MIDlet-Info-URL");

          if (vers == null) {
            vers = "Unknown version";
          }

          if (infoUrl == null) {
            infoUrl = "Unknown info URL";
          }

          aboutForm = new Form("About");

          // The About screen is still shown, without the big icon, if the image cannot be loaded.
          try {
            ImageItem infoImage = new ImageItem(
                null,
                Image.createImage("/icons/icon-big.png"),
                ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER,
                null);
            aboutForm.append(infoImage);
          }
          catch (Exception excp) {
          }

          aboutForm.append("\nGWeather Version " + vers + "\n\n" + infoUrl);
          aboutForm.addCommand(backCommand);
          aboutForm.setCommandListener(this);
          Display.getDisplay(this).setCurrent(aboutForm);
        }
      }
      else if (d.equals(optionsList)) {
        if (c == selectCommand) {
          // Index 0 is Locations and 1 is Settings, matching optionItems.
          if (optionsList.getSelectedIndex() == 0) {
            showLocations();
          }
          else if (optionsList.getSelectedIndex() == 1) {
            unitsChoice = new ChoiceGroup("Units", ChoiceGroup.POPUP, unitItems, null);
            // Preselects the stored unit system: SI at index 0 and US at index 1, as in unitItems.
            if (SettingStorageClass.GetSIUnitsInUse()) {
              unitsChoice.setSelectedIndex(0, true);
            }
            else {
              unitsChoice.setSelectedIndex(1, true);
            }
            settingsForm = new Form("Settings");
            settingsForm.append(unitsChoice);
            settingsForm.addCommand(saveCommand);
            settingsForm.addCommand(backCommand);
            settingsForm.setCommandListener(this);
            Display.getDisplay(this).setCurrent(settingsForm);
          }
        }
        else if (c == backCommand) {
          showWeather();
        }
      }
      else if (d.equals(locationList)) {
        if (c == addLocationCommand) {
          // The name is limited to 128 characters, with any input allowed.
          locationNameField = new TextField("Location Name", "", 128, TextField.ANY);
          addLocationForm = new Form("Add New Location");
          addLocationForm.append(locationNameField);
          addLocationForm.addCommand(saveCommand);
          addLocationForm.addCommand(backCommand);
          addLocationForm.setCommandListener(this);
          Display.getDisplay(this).setCurrent(addLocationForm);
        }
        else if (c == deleteLocationCommand) {
          // With no selection, for example an empty list, there is nothing to delete and the list
          // stays shown.
          if (locationList.getSelectedIndex() == -1) {
            return;
          }
          // Only the row text is shown here; the OK branch reads the selection from locationList
          // again to find the id.
          String msg = "Delete location \"" + locationList.getString(locationList.getSelectedIndex()) + "\" ?";
          deleteForm = new Form("Delete Location");
          deleteForm.append(msg);
          deleteForm.addCommand(okCommand);
          deleteForm.addCommand(cancelCommand);
          deleteForm.setCommandListener(this);
          Display.getDisplay(this).setCurrent(deleteForm);
        }
        else if (c == backCommand) {
          showOptions();
        }
      }
      else if (d.equals(addLocationForm)) {
        if (c == saveCommand) {
          LocationClass lc = new LocationClass(locationNameField.getString());
          // A rejected name shows the storage's validation message and leaves the form open. An
          // accepted one is stored, the list is rebuilt and a refresh is started.
          if (LocationStorageClass.Validate(lc)) {
            try {
              LocationStorageClass.Add(lc);
              showLocations();
              startUpdate();
            }
            catch (Exception excp) {
              showError(excp.toString());
            }
          }
          else {
            showError(LocationStorageClass.GetValidateErrorMsg());
          }
        }
        else if (c == backCommand) {
          showLocations();
        }
      }
      else if (d.equals(deleteForm)) {
        if (c == okCommand) {
          // Checked again because the id lookup below needs a valid row index.
          if (locationList.getSelectedIndex() == -1) {
            return;
          }

          try {
            // The row index maps to an id through locationIds. The weather data for that id is
            // removed before the location record.
            int id = locationIds[locationList.getSelectedIndex()];
            synchronized (this) {
              WeatherDataStorageClass.DeleteForLocationId(id);
              LocationStorageClass.Delete(id);
            }
            showLocations();
            startUpdate();
          }
          catch (Throwable excp) {
            showError(excp.toString());
          }
        }
        else if (c == cancelCommand) {
          showLocations();
        }
      }
      else if (d.equals(settingsForm)) {
        if (c == saveCommand) {
          try {
            // Index 0 stores SI units and 1 stores US units; the options list is shown and a
            // refresh started only after the setting is saved.
            if (unitsChoice.getSelectedIndex() == 0) {
              SettingStorageClass.SetSIUnitsInUse(true);
            }
            else if (unitsChoice.getSelectedIndex() == 1) {
              SettingStorageClass.SetSIUnitsInUse(false);
            }
            showOptions();
            startUpdate();
          }
          catch (Exception excp) {
            showError(excp.toString());
          }
        }
        else if (c == backCommand) {
          showOptions();
        }
      }

      return;
    }
  }

  private Form addLocationForm = null;
  private TextField locationNameField = null;
  private Form deleteForm = null;
  private Form settingsForm = null;
  private ChoiceGroup unitsChoice = null;
  private WeatherDisplayerClass weatherDisplay = null;

  /**
   * Static hook taking the app instance; reads the cancel flag under its monitor.
   */
  static boolean isCancelled(GWeather gweather) {
    return gweather.isUpdateCancelled();
  }
  
  /**
   * Holds the app's monitor across the cancel check and both writes, so destroyApp cannot cancel
   * midway and a delete from commandAction cannot interleave. A cancelled update stores nothing,
   * and the location record is replaced before its weather data is written.
   */
  static void saveUpdate(GWeather gweather, LocationClass lc, Vector weatherData) throws Throwable {
    synchronized (gweather) {
      if (!gweather.isUpdateCancelled()) {
        LocationStorageClass.Replace(lc.GetId(), lc);

        WeatherDataStorageClass.UpdateForLocationId(lc.GetId(), weatherData);
      }
    }
  }
  
  /**
   * Tells the current weather screen, if any, that the refresh has ended. This runs under the
   * monitor because showWeather may be replacing that screen.
   */
  static void endUpdate(GWeather gweather) {
    synchronized (gweather) {
      if (gweather.weatherDisplay != null) {
        gweather.weatherDisplay.EndUpdate();
      }
    }
  }

  /**
   * Initialization runs only at appState 0. The settings, location and weather-data storages are
   * initialized in that order before the last active location is read, and then the weather screen
   * is shown and a refresh started. Any failure replaces the UI with an alarm alert whose only
   * command is Exit.
   */
  public void doStartApp() {
    // Perform storages initialization. This is required to be done only first time when application is run.
    synchronized (this) {
      if (appState == 0) {
        try {
          SettingStorageClass.Initialize();
          LocationStorageClass.Initialize();
          WeatherDataStorageClass.Initialize();

          // Get last active location Id from settings
          activeLocationId = SettingStorageClass.GetLastActiveLocationId();
          
          showWeather();
          startUpdate();
        }
        catch (Throwable excp) {
          String msg = excp.toString();
          
          initAlert = new Alert("Application Initialization Error", msg, null, AlertType.ALARM);
          initAlert.setTimeout(Alert.FOREVER);
          initAlert.addCommand(exitCommand);
          initAlert.setCommandListener(this);
          Display.getDisplay(this).setCurrent(initAlert);
        }
      }
      
      // Set even after a failed initialization, so a later call does not repeat it and destroyApp
      // treats the app as started.
      appState = 1;
    }
  }

  /**
   * Public entry points that forward to the lifecycle methods.
   */
  public void doPauseApp() {
    pauseApp();
  }

  public void doDestroyApp(boolean unconditional) {
    destroyApp(unconditional);
  }
}
