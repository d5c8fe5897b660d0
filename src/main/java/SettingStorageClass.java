/*
 * Caches settings in a static table keyed by setting id and persists them to the SETTING_STORAGE
 * record store. Initialize loads the table. Each setter builds a SettingClass and passes it to
 * saveSettings, which puts it in the table and rewrites the whole store from that table. Getters
 * read only the table and fall back to a default when a key is absent.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SettingStorageClass {
  private static Hashtable settings = new Hashtable();

  public static synchronized void Initialize() throws Exception {
    RecordStore settingStorage  = null;
    Exception   internalException = null;

    try {
      settingStorage = RecordStore.openRecordStore("SETTING_STORAGE", true);

      RecordEnumeration recEnum =
          settingStorage.enumerateRecords(null, null, false);

      // Load all settings
      while (recEnum.hasNextElement()) {
        int i                    = recEnum.nextRecordId();
        byte[] serializedSetting = settingStorage.getRecord(i);
        SettingClass sc          = new SettingClass(serializedSetting);
        // The table is keyed by the setting's own id rather than the record id, since saveSettings
        // recreates the store and record ids do not stay fixed.
        settings.put(new Integer(sc.GetId()), sc);
      }
    }
    catch (Exception excp) {
      internalException = excp;
    }
    finally {
      if (settingStorage != null) {
        try {
          settingStorage.closeRecordStore();
        }
        catch (Exception excp) {
        }
      }
    }

    if (internalException != null) {
      throw internalException;
    }
  }

  private static synchronized SettingClass findSetting(int settingId) {
    return(SettingClass)settings.get(new Integer(settingId));
  }

  private static synchronized void saveSettings(SettingClass setting) throws Exception {
    RecordStore settingStorage  = null;
    Exception   internalException = null;

    try {
      // The table is updated before any store work, so if persisting fails the cache still holds
      // the new setting.
      settings.put(new Integer(setting.GetId()), setting);

      // Remove old storage and create new one
      RecordStore.deleteRecordStore("SETTING_STORAGE");
      settingStorage = RecordStore.openRecordStore("SETTING_STORAGE", true);

      Enumeration settingsList = settings.elements();
      SettingClass sc;
      while (settingsList.hasMoreElements()) {
        sc = (SettingClass)settingsList.nextElement();
        byte[] serializedSetting = sc.ToByteArray();
        settingStorage.addRecord(serializedSetting, 0, serializedSetting.length);
      }
    }
    catch (Exception excp) {
      internalException = excp;
    }
    finally {
      if (settingStorage != null) {
        try {
          settingStorage.closeRecordStore();
        }
        catch (Exception excp) {
        }
      }
    }

    if (internalException != null) {
      throw internalException;
    }
  }

  public static synchronized int GetLastActiveLocationId() {
    // Setting key 1 holds the last active location id; 0 is returned when it was never saved.
    SettingClass sc = findSetting(1);

    if (sc != null) {
      return sc.GetIntValue();
    }

    return 0;
  }

  public static synchronized void SetLastActiveLocationId(int id) throws Exception {
    saveSettings(new SettingClass(1, false, id, ""));
  }

  public static synchronized boolean GetSIUnitsInUse() {
    // Key 2 holds the unit choice, which defaults to SI units when unset.
    SettingClass sc = findSetting(2);

    if (sc != null) {
      return sc.GetBoolValue();
    }

    return true;
  }

  /**
   * Sets if SI units are in use.
   * @param enable Use SI units if true, US units if false.
   */
  public static synchronized void SetSIUnitsInUse(boolean enable) throws Exception {
    saveSettings(new SettingClass(2, enable, 0, ""));
  }
}
