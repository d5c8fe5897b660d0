// Stand-in for Google's old iGoogle weather API (www.google.com/ig/api and /ig/images/weather/),
// which was shut down long ago. It answers from a plain-text data file (weather.txt beside it).
// GWeather reaches it through the JVM's HTTP proxy setting, its URLs unchanged:
//   java stubs/weather/WeatherServer.java 8080 stubs/weather/weather.txt
//   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 -jar target/microemulator.jar target/gweather.jar
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class WeatherServer {
  /**
   * Start the stand-in.
   * @param args Port to listen on (loopback), data file.
   */
  public static void main(String[] args) throws IOException {
    Map<String, String[]> places = new HashMap<>();
    for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
      if (!line.trim().isEmpty() && !line.startsWith("#")) {
        String[] fields = line.split("\\|");
        places.put(fields[0].trim().toLowerCase(Locale.ROOT), fields);
      }
    }

    // every icon is the same blank placeholder
    BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 40, 40);
    g.dispose();
    ByteArrayOutputStream gif = new ByteArrayOutputStream();
    ImageIO.write(image, "gif", gif);

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/ig/api")) {
        String name = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
          if (pair.startsWith("weather=")) {
            name = URLDecoder.decode(pair.substring(8), "UTF-8");
          }
        }
        send(exchange, "text/xml; charset=UTF-8", reply(places.get(name.trim().toLowerCase(Locale.ROOT))).getBytes(StandardCharsets.UTF_8));
      }
      else if (path.startsWith("/ig/images/weather/") && path.endsWith(".gif")) {
        send(exchange, "image/gif", gif.toByteArray());
      }
      else {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
      }
    });
    server.start();
    System.out.println("Weather stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * The API's answer for one location, or its problem_cause when the location is unknown.
   */
  private static String reply(String[] place) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>");
    if (place == null) {
      xml.append("<problem_cause data=\"\"/>");
    }
    else {
      int tempF = Integer.parseInt(place[3].trim());
      xml.append("<forecast_information>").append(data("city", place[1])).append(data("unit_system", "US"))
          .append("</forecast_information><current_conditions>").append(data("condition", place[2]))
          .append(data("temp_f", String.valueOf(tempF))).append(data("temp_c", String.valueOf(Math.round((tempF - 32) * 5 / 9.0))))
          .append(data("humidity", place[4])).append(data("icon", icon(place[2]))).append(data("wind_condition", place[5]))
          .append("</current_conditions>");
      for (int i = 6; i < place.length; i++) {
        String[] day = place[i].trim().split(" ", 4);
        xml.append("<forecast_conditions>").append(data("day_of_week", day[0])).append(data("low", day[1]))
            .append(data("high", day[2])).append(data("icon", icon(day[3]))).append(data("condition", day[3]))
            .append("</forecast_conditions>");
      }
    }
    return xml.append("</weather></xml_api_reply>").toString();
  }

  private static String icon(String condition) {
    return "/ig/images/weather/" + condition.trim().toLowerCase(Locale.ROOT).replace(' ', '_') + ".gif";
  }

  private static String data(String element, String value) {
    String escaped = value.trim().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    return "<" + element + " data=\"" + escaped + "\"/>";
  }
}
