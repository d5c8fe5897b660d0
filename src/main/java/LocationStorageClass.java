/*
 * Keeps every saved location in a static table keyed by its record id and mirrors each change into
 * the LOCATION_STORAGE record store. Initialize must run first to fill the table. Add, Replace and
 * Delete each open the store, change the record, update the table only after the record call
 * returns, and close the store. Validate checks a candidate name, and the sorted list hands out
 * copies so callers never hold the cached objects.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class LocationStorageClass {
  private static Hashtable locations = new Hashtable();
  private static String lastValidateError;

  /**
   * Sorts list[start..end] in place by name, using the element at end as the pivot. For names C,
   * A, B: i stops at C (index 0) and j stops at A (index 1), and they swap to give A, C, B. Next,
   * i stops at 1 and j at 0, so the loop ends and C trades places with the pivot, giving A, B, C.
   */
  private static void quickSort(Vector list, int start, int end) {
    if (end > start) {
      int i = start - 1;
      int j = end;

      while (true) {
        // This scan cannot run past end, because the pivot compared with itself gives 0 and stops
        // it.
        while (((LocationClass)list.elementAt(++i)).GetName().
               compareTo(((LocationClass)list.elementAt(end)).GetName()) < 0) {
        }

        // The j > 0 test keeps the backward scan from reading below index 0.
        while ((j > 0) &&
               (((LocationClass)list.elementAt(--j)).GetName().
                compareTo(((LocationClass)list.elementAt(end)).GetName()) > 0)) {
        }

        if (i >= j) {
          break;
        }

        // swap items
        LocationClass temp = (LocationClass)list.elementAt(i);
        list.setElementAt(list.elementAt(j), i);
        list.setElementAt(temp, j);
      }

      // swap items
      LocationClass temp = (LocationClass)list.elementAt(i);
      list.setElementAt(list.elementAt(end), i);
      list.setElementAt(temp, end);
      quickSort(list, start, i - 1);
      quickSort(list, i + 1, end);
    }
  }

  public static synchronized void Initialize() throws Exception {
    RecordStore locationStorage  = null;
    Exception   internalException = null;

    try {
      locationStorage =
          RecordStore.openRecordStore("LOCATION_STORAGE", true);

      RecordEnumeration recEnum =
          locationStorage.enumerateRecords(null, null, false);

      // Load all locations
      while (recEnum.hasNextElement()) {
        // The record id becomes both the location id and the table key.
        int i                = recEnum.nextRecordId();
        byte[] serializedLoc = locationStorage.getRecord(i);
        LocationClass lc     = new LocationClass(i, serializedLoc);
        locations.put(new Integer(i), lc);
      }
    }
    catch (Exception excp) {
      internalException = excp;
    }
    finally {
      if (locationStorage != null) {
        try {
          locationStorage.closeRecordStore();
        }
        catch (Exception excp) {
        }
      }
    }

    // The exception is rethrown only after the finally block has closed the store; errors from
    // closing are dropped.
    if (internalException != null) {
      throw internalException;
    }
  }

  /**
   * Check if this location can be added to this storage.
   * @param lc Location to validate.
   * @return true if valid, otherwise false.
   */
  public static synchronized boolean Validate(LocationClass lc) {
    // Any cached location with an equal name, whatever its id, fails the check. The message is set
    // only on failure and is not cleared when a later check passes.
    if (lc.GetName().equals("")) {
      lastValidateError = "Location name is empty";
      return false;
    }

    Enumeration locList = locations.elements();

    while (locList.hasMoreElements()) {
      if (lc.GetName().equals(((LocationClass)locList.nextElement()).GetName())) {
        lastValidateError = "Duplicate location name";
        return false;
      }
    }

    return true;
  }

  public static synchronized String GetValidateErrorMsg() {
    return lastValidateError;
  }

  public static synchronized LocationClass Get(int id) {
    return(LocationClass)locations.get(new Integer(id));
  }

  public static synchronized void Add(LocationClass lc) throws Exception {
    RecordStore locationStorage  = null;
    Exception   internalException = null;

    try {
      locationStorage = RecordStore.openRecordStore("LOCATION_STORAGE", true);

      byte[] serializedLoc = lc.ToByteArray();
      // addRecord returns the new record id. lc itself, not a copy, goes into the table, so later
      // changes to lc show in the cache.
      int id = locationStorage.addRecord(serializedLoc, 0, serializedLoc.length);
      lc.SetId(id);
      locations.put(new Integer(id), lc);
    }
    catch (Exception excp) {
      internalException = excp;
    }
    finally {
      if (locationStorage != null) {
        try {
          locationStorage.closeRecordStore();
        }
        catch (Exception excp) {
        }
      }
    }

    if (internalException != null) {
      throw internalException;
    }
  }

  public static synchronized void Delete(int id) throws Exception {
    RecordStore locationStorage  = null;
    Exception   internalException = null;

    try {
      // The store is opened without create, so a missing store throws and the cache is left as it
      // was.
      locationStorage = RecordStore.openRecordStore("LOCATION_STORAGE", false);
      locationStorage.deleteRecord(id);
      locations.remove(new Integer(id));
    }
    catch (Exception excp) {
      internalException = excp;
    }
    finally {
      if (locationStorage != null) {
        try {
          locationStorage.closeRecordStore();
        }
        catch (Exception excp) {
        }
      }
    }

    if (internalException != null) {
      throw internalException;
    }
  }

  public static synchronized void Replace(int id, LocationClass lc) throws Exception {
    RecordStore locationStorage  = null;
    Exception   internalException = null;

    try {
      locationStorage = RecordStore.openRecordStore("LOCATION_STORAGE", false);

      byte[] serializedLoc = lc.ToByteArray();
      // The table entry for id is then set to lc itself, replacing the previously cached object.
      locationStorage.setRecord(id, serializedLoc, 0, serializedLoc.length);
      lc.SetId(id);
      locations.put(new Integer(id), lc);
    }
    catch (Exception excp) {
      internalException = excp;
    }
    finally {
      if (locationStorage != null) {
        try {
          locationStorage.closeRecordStore();
        }
        catch (Exception excp) {
        }
      }
    }

    if (internalException != null) {
      throw internalException;
    }
  }

  public static synchronized int GetCount() {
    return locations.size();
  }

  /**
   * Returns copies so callers can edit them without changing the cache. The order follows
   * String.compareTo, which is case-sensitive. With no locations, quickSort gets end -1 and does
   * nothing.
   */
  public static synchronized Vector GetListOfCopiesSortedByName() {
    Vector list = new Vector();

    Enumeration locList = locations.elements();

    while (locList.hasMoreElements()) {
      list.addElement(new LocationClass((LocationClass)locList.nextElement()));
    }

    quickSort(list, 0, list.size() - 1);

    return list;
  }
}
