/*
 * Keeps an in-memory Hashtable of WeatherDataClass objects keyed by record id, mirroring the RMS
 * record store "WEATHER_STORAGE". Initialize loads the store into the table and should run before
 * the readers are used. DeleteForLocationId rebuilds the whole store without one location's
 * entries, and UpdateForLocationId calls it and then appends the new entries. Every public method
 * is synchronized on the class, so the table and the store change under one lock.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class WeatherDataStorageClass {

	/**
	 * Key is the Integer record id and the value is the object holding that same id, kept in step
	 * by SetId after each addRecord.
	 */
	private static Hashtable records = new Hashtable();
	
	/**
	 * In-place quicksort by GetId over the inclusive range, using the element at right as pivot.
	 * For ids [5,2,8,3] it swaps 5 and 2, places 3 at index 1 giving [2,3,8,5], and then recurses
	 * on each side. An empty vector passes right = -1 and returns at once.
	 */
	private static void sort(Vector v, int left, int right) {

		if (right > left) {
			
			int i = left - 1, j = right;
			
			while (true) {
				
				while (((WeatherDataClass) v.elementAt(++i)).GetId() < ((WeatherDataClass) v.elementAt(right)).GetId())		;
				
				while (j > 0)
					if (((WeatherDataClass) v.elementAt(--j)).GetId() <= ((WeatherDataClass) v.elementAt(right)).GetId())
						break;
				
				if (i < j) {
					
					Object tempObj	= v.elementAt(i);
					v.setElementAt(v.elementAt(j),		i);
					v.setElementAt(tempObj,		j);
					
				} else {
					
					Object tempObj	= v.elementAt(i);
					v.setElementAt(v.elementAt(right),	i);
					v.setElementAt   (tempObj,	right);
					
					break;
				}
			}
					
			sort   (v, left,	i - 1);
			sort   (v, i + 1,	right);
		}
		
	} // private static void sort(Vector v, int left, int right) {

	/**
	 * Errors are held in t and rethrown only after the store is closed, so the store is closed on
	 * failure too.
	 */
	public synchronized static void Initialize() throws Throwable {
		
		RecordStore rs = null;
		int recordId;
		Throwable t = null;
		
		try {
			
			rs 		= RecordStore.openRecordStore("WEATHER_STORAGE", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			
			while (re.hasNextElement()) {
				
				recordId	= re.nextRecordId();
				// Existing keys are overwritten, so calling this again does not duplicate entries.
				records.put(new Integer(recordId), new WeatherDataClass(recordId, rs.getRecord(recordId)));
			}
			
		} catch (Exception tr) {
			
			t = tr;
			
		} finally {
			
			if (rs != null)
				try { rs.closeRecordStore(); } catch (Exception t1) { }
		}
		
		if (t != null)
			throw t;
		
	} // public synchronized static void Initialize() throws Throwable {
	
	public synchronized static WeatherDataClass Get(int id) {
		
		return (WeatherDataClass) records.get(new Integer(id));
		
	} // public synchronized static WeatherDataClass Get(int id) {
	
	public synchronized static int GetCount() {
		
		return records.size();
		
	} // public synchronized static int GetCount() {
	
	public synchronized static void DeleteForLocationId(int locationId) throws Throwable {
		
		RecordStore rs = null;
		Throwable t = null;
		
		try {
			
			Vector v = new Vector();
			Enumeration e = records.elements();
			WeatherDataClass obj;
			
			while (e.hasMoreElements()) {
				
				obj = ((WeatherDataClass) e.nextElement());
				
				if (obj.GetLocationId() != locationId)
					v.addElement(obj);
			}
			
			// Sorting by the old id makes the survivors get their new ids in their former relative
			// order.
			sort(v, 0, v.size() - 1);
			
			// Dropping the store, rather than deleting single records, lets every survivor be
			// rewritten with a fresh id.
			try { RecordStore.deleteRecordStore("WEATHER_STORAGE"); } catch (RecordStoreNotFoundException rsnfe) { }
			
			records.clear();
			
			rs = RecordStore.openRecordStore("WEATHER_STORAGE", true);
			
			for (int i = 0; i < v.size(); i++) {
				
				byte[] buffer	= ((WeatherDataClass) v.elementAt(i)).ToByteArray();
				int recordId	= rs.addRecord(buffer, 0, buffer.length);
				
				((WeatherDataClass) v.elementAt(i)).SetId(recordId);
				records.put(new Integer(recordId), v.elementAt(i));
			}
			
		} catch (Exception tr) {
			
			t = tr;
			
		} finally {
			
			if (rs != null)
				try { rs.closeRecordStore(); } catch (Exception t1) { }
		}
		
		if (t != null)
			throw t;
		
	} // public synchronized static void DeleteForLocationId(int locationId) throws Throwable {
	
	public synchronized static void UpdateForLocationId(int locationId, Vector v) throws Throwable {
		
		RecordStore rs = null;
		Throwable t = null;
		
		try {
			
			// The delete opens and closes the store itself, so it must finish before rs is opened
			// here; the class lock is reentrant.
			DeleteForLocationId(locationId);
			
			rs = RecordStore.openRecordStore("WEATHER_STORAGE", true);
			
			for (int i = 0; i < v.size(); i++) {
				
				byte[] buffer	= ((WeatherDataClass) v.elementAt(i)).ToByteArray();
				int recordId	= rs.addRecord(buffer, 0, buffer.length);
				
				((WeatherDataClass) v.elementAt(i)).SetId(recordId);
				// The caller's objects are stored directly and their ids are changed in place.
				records.put(new Integer(recordId), v.elementAt(i));
			}
			
		} catch (Exception tr) {
			
			t = tr;
			
		} finally {
			
			if (rs != null)
				try { rs.closeRecordStore(); } catch (Exception t1) { }
		}
		
		if (t != null)
			throw t;
		
	} // public synchronized static void UpdateForLocationId(int locationId, Vector v) throws Throwable {
	
	public synchronized static Vector GetListOfCopiesForLocationIdSortedById(int locationId) {
		
		Vector v = new Vector();
		Enumeration e = records.elements();
		WeatherDataClass obj;
			
		while (e.hasMoreElements()) {
				
			obj = ((WeatherDataClass) e.nextElement());
				
			if (obj.GetLocationId() == locationId)
				v.addElement(new WeatherDataClass(obj));
		}
			
		sort(v, 0, v.size() - 1);
		
		return v;
		
	} // public synchronized static Vector GetListOfCopiesForLocationIdSortedById(int locationId) {

} // public class WeatherDataStorageClass {
