/*
 * Holds one day's forecast for a location and formats its temperatures and wind in metric or
 * imperial units on request, converting from whichever units siUnits says the values are stored
 * in. ToByteArray writes the fields in a fixed order, and the byte-array constructor reads them
 * back in that same order. The record id is passed in separately and is not part of the payload.
 * The icon bytes are decoded into an image only when asked for.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public class WeatherDataClass {

	private int id;
	private int locationId;
	/**
	 * True when lowTemp, highTemp and wind are stored in metric units; every formatting getter
	 * converts relative to this flag.
	 */
	private boolean siUnits;
	
	private int lowTemp;
	private int highTemp;
	private String dayOfWeek;
	private String condition;
	private String humidity;
	private String wind;
	/**
	 * Encoded image bytes, an empty array when unset.
	 */
	private byte[] icon;
	
	/**
	 * Copies the strings and the icon array, so later changes to obj do not reach this copy; every
	 * field of obj must be non-null or this throws NullPointerException.
	 */
	public WeatherDataClass(WeatherDataClass obj) {
		super();
		
		id				= obj.id;
		siUnits			= obj.siUnits;
		locationId		= obj.locationId;
		lowTemp			= obj.lowTemp;
		highTemp		= obj.highTemp;
		dayOfWeek		= new String(obj.dayOfWeek);
		condition		= new String(obj.condition);
		humidity		= new String(obj.humidity);
		wind			= new String(obj.wind);
		icon			= new byte[obj.icon.length];
		
		for (int i = 0; i < icon.length; i++)
			icon[i] = obj.icon[i];
	}

	/**
	 * Starts with id 0, empty strings and an empty icon so that ToByteArray works even if no
	 * setter has been called.
	 */
	public WeatherDataClass(int locationId, boolean siUnits) {
		super();
		
		this.siUnits	= siUnits;
		this.id			= 0;
		this.locationId	= locationId;
		this.lowTemp	= 0;
		this.highTemp	= 0;
		this.dayOfWeek	= "";
		this.condition	= "";
		this.humidity	= "";
		this.wind		= "";
		this.icon		= new byte[0];
	}
	
	public void SetId(int id) {
		this.id		= id;
	}
	
	public void SetLowTemp(int lowTemp) {
		this.lowTemp = lowTemp;
	}
	
	public void SetHighTemp(int highTemp) {
		this.highTemp = highTemp;
	}
	
	public void SetDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}
	
	public void SetCondition(String condition) {
		this.condition = condition;
	}
	
	public void SetHumidity(String humidity) {
		this.humidity = humidity;
	}
	
	public void SetWind(String wind) {
		this.wind = wind;
	}
	
	public void SetIcon(byte[] icon) {
		this.icon = icon;
	}
	
	/**
	 * The field order must match ToByteArray exactly; truncated data makes a read throw instead of
	 * leaving fields partly filled.
	 */
	public WeatherDataClass(int id, byte[] data) throws Throwable {
		super();
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		
		this.id			= id;
		siUnits			= dis.readBoolean();
		locationId		= dis.readInt();
		lowTemp			= dis.readInt();
		highTemp		= dis.readInt();
		dayOfWeek		= dis.readUTF();
		condition		= dis.readUTF();
		humidity		= dis.readUTF();
		wind			= dis.readUTF();
		icon			= new byte[dis.readInt()];
		
		dis.readFully(icon);
		
	} // public WeatherDataClass(int id, byte[] data) throws Throwable {
	
	public boolean IsSIUnits()				{ return siUnits;			}
	public int GetId() 						{ return id;				}
	public int GetLocationId() 				{ return locationId;		}
	
	/**
	 * Integer division truncates: stored 21 °C asked in Fahrenheit gives 189/5=37, +32 = "69°F";
	 * stored 50 °F asked in Celsius gives 18*5/9 = "10°C".
	 */
	public String GetLowTempStr(boolean si) {
		
		if (siUnits)
			return si ?	(String.valueOf(lowTemp))																					+ '\u00b0' + "C" :
						(String.valueOf(9 * lowTemp / 5 + 32))																		+ '\u00b0' + "F";
		else
			return si ?	(String.valueOf((lowTemp - 32) * 5 / 9))																	+ '\u00b0' + "C" :
						(String.valueOf(lowTemp))																					+ '\u00b0' + "F";	
		
	} // public String GetLowTempStr(boolean si) {
	
	/**
	 * Same conversion and rounding as GetLowTempStr.
	 */
	public String GetHighTempStr(boolean si) {
		
		if (siUnits)
			return si ?	(String.valueOf(highTemp))																					+ '\u00b0' + "C" :
						(String.valueOf(9 * highTemp / 5 + 32))																		+ '\u00b0' + "F";
		else
			return si ?	(String.valueOf((highTemp - 32) * 5 / 9))																	+ '\u00b0' + "C" :
						(String.valueOf(highTemp))																					+ '\u00b0' + "F";	
		
	} // public String GetHighTempStr(boolean si) {
	
	public String GetDayOfWeek()		{ return dayOfWeek;	}
	public String GetCondition()		{ return condition;	}
	public String GetHumidity()			{ return humidity;	}
	
	public String GetWind(boolean si) {
		
		if (siUnits) {
			
			if (si)
				return wind;
			else {
				
				int numberStart;
				String windspeed		= "";
				String unitStr			= " km/h";
				// If " km/h" is absent, indexOf returns -1, so end is 4 and the loop below starts
				// at -2; windspeed stays empty and the text is returned unchanged.
				int end					= wind.indexOf(unitStr) + unitStr.length();
				
				// Walks left from the character before the unit, collecting digits. For "NW 20
				// km/h", end is 10, and the walk reads '0' and '2' and stops at the space, leaving
				// numberStart at 3.
				for (numberStart = end - unitStr.length() - 1; numberStart >= 0; numberStart--) {
					
					if (Character.isDigit(wind.charAt(numberStart)))
						windspeed = wind.charAt(numberStart) + windspeed;
					else {
						numberStart++;
						break;
					}
				}
				
				// the number may start at the very beginning of the string
				if (numberStart < 0)
					numberStart = 0;
				
				if (!windspeed.equals(""))
					try {
						// Scales by 62/100: "NW 20 km/h" becomes "NW " + 1240/100 = "NW 12 mph",
						// and any text after the unit is kept.
						return (wind.substring(0, numberStart)) + (String.valueOf(62 * Integer.parseInt(windspeed) / 100)) + " mph" + (wind.substring(end));
					} catch (Exception e) {
						return wind;
					}
				else
					return wind;
			}
		} else {
			
			if (si) {
				
				int numberStart;
				String windspeed		= "";
				String unitStr			= " mph";
				// If " mph" is absent, end is 3 and the loop starts at -2, so the text is returned
				// unchanged.
				int end					= wind.indexOf(unitStr) + unitStr.length();
				
				for (numberStart = end - unitStr.length() - 1; numberStart >= 0; numberStart--) {
					
					if (Character.isDigit(wind.charAt(numberStart)))
						windspeed = wind.charAt(numberStart) + windspeed;
					else {
						numberStart++;
						break;
					}
				}
				
				// the number may start at the very beginning of the string
				if (numberStart < 0)
					numberStart = 0;
				
				if (!windspeed.equals(""))
					try {
						// Scales by 161/100, for example 10 mph gives 1610/100 = 16 km/h.
						return (wind.substring(0, numberStart)) + (String.valueOf((161 * Integer.parseInt(windspeed)) / 100)) + " km/h" + (wind.substring(end));
					} catch (Exception e) {
						return wind;
					}
				else
					return wind;
			} else
				return wind;
		}
		
	} // public String GetWind(boolean si) {
	
	/**
	 * Returns null when createImage throws, for example when the bytes cannot be decoded.
	 */
	public Image GetIconImage() {
		
		try {
			return Image.createImage(icon, 0, icon.length);
		} catch (Exception e) {
			return null;
		}
		
	} // public Image GetIconImage() {
	
	/**
	 * writeUTF throws if a string encodes to more than 65535 bytes. The icon length is written
	 * first so the reader can size its array before readFully.
	 */
	public byte[] ToByteArray() throws Throwable {
		
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		
		dos.writeBoolean(siUnits);
		dos.writeInt(locationId);
		dos.writeInt(lowTemp);
		dos.writeInt(highTemp);
		dos.writeUTF(dayOfWeek);
		dos.writeUTF(condition);
		dos.writeUTF(humidity);
		dos.writeUTF(wind);
		dos.writeInt(icon.length);
		dos.write(icon);
		
		return baos.toByteArray();
	}
	
} // public class WeatherDataClass {
