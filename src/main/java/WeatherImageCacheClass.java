/*
 * Downloads image bytes with HTTP GET and keeps each non-empty result in a table keyed by URL, so
 * a cached address is never fetched again. Get looks in the table and falls back to fetch. Both
 * methods lock the class, so at most one download runs at a time and lookups wait for it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class WeatherImageCacheClass {

	private static Hashtable cache = new Hashtable();

	/**
	 * Reads the response in 10 KB chunks until the stream ends. Any exception yields an empty
	 * array, and each close has its own try, so one failing close cannot skip the others.
	 */
	private static synchronized byte[] fetch(String url) {

		HttpConnection connection = null;
		InputStream inputStream = null;
		ByteArrayOutputStream buffer = null;
		byte[] imageData;

		try {

			byte data[];
			int count;

			connection = (HttpConnection)Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("User-Agent", "GWeather");
			inputStream = connection.openInputStream();
			buffer = new ByteArrayOutputStream();
			data = new byte[10240];

			while ((count = inputStream.read(data)) >= 0)
				buffer.write(data, 0, count);

			data = null;
			imageData = buffer.toByteArray();
		}
		catch (Exception ex) {
			imageData = new byte[0];
		}
		finally {

			try {

				if (buffer != null)
					buffer.close();
			}
			catch (Exception ex) {
			}

			try {

				if (inputStream != null)
					inputStream.close();
			}
			catch (Exception ex) {
			}

			try {

				if (connection != null)
					connection.close();
			}
			catch (Exception ex) {
			}
		}

		return imageData;
	}

	public static synchronized byte[] Get(String url) {

		byte[] ret;

		if (cache.containsKey(url)) {

			// Returns the stored array itself, so all callers share one instance per URL.
			ret = (byte[])cache.get(url);
		}
		else {

			ret = fetch(url);

			// a failed fetch gives no data: leave it out so that the icon is asked for again
			if (ret.length > 0)
				cache.put(url, ret);
		}

		return ret;
	}
}
