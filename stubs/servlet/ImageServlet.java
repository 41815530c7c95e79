package servlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the forecast image servlet that WeatherSyncer downloads from, which these machines
 * cannot reach (see README). It serves on 127.0.0.1, and runs point the JVM's http.proxyHost and
 * http.proxyPort at it, so the app's own URLs arrive here unchanged. It answers byvejr_dag1
 * (mode=long), byvejr (tabel=dag3_9) and world_image (mode=dag1_2 or dag3_9), for the city given
 * as by, by_gl or city, with a PNG drawn from the request: its colours and bars follow the city,
 * the period and eps=true (the rain model). Images are 640 wide; 360 (Denmark, Greenland) or 257
 * (world) high for the first days, 255 for days 3 to 9. Anything else gets 404.
 */
public class ImageServlet implements HttpHandler
{
  /** The query of every request answered, in order. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  private final HttpServer server;

  public ImageServlet() throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/byvejr/servlet/", this);
    server.start();
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getQuery();
    Map<String, String> args = new HashMap<>();
    if (query != null)
      for (String pair : query.split("&")) {
        int i = pair.indexOf('=');
        if (i > 0)
          args.put(pair.substring(0, i), pair.substring(i + 1));
      }

    String city = args.containsKey("by") ? args.get("by") : args.containsKey("by_gl") ? args.get("by_gl") : args.get("city");
    String page = path.substring(path.lastIndexOf('/') + 1);
    int height = 0;
    if (page.equals("byvejr_dag1") && "long".equals(args.get("mode")))
      height = 360;
    else if (page.equals("byvejr") && "dag3_9".equals(args.get("tabel")))
      height = 255;
    else if (page.equals("world_image") && "dag1_2".equals(args.get("mode")))
      height = 257;
    else if (page.equals("world_image") && "dag3_9".equals(args.get("mode")))
      height = 255;

    if (height == 0 || city == null || city.isEmpty()) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    requests.add(query);

    byte[] png = draw(page + "/" + args.get("mode") + "/" + city + "/" + "true".equals(args.get("eps")), height);
    exchange.getResponseHeaders().set("Content-Type", "image/png");
    exchange.sendResponseHeaders(200, png.length);
    OutputStream out = exchange.getResponseBody();
    out.write(png);
    out.close();
  }

  /** A background and nine bars, their colours and heights taken from the key's hash. */
  private static byte[] draw(String key, int height) throws IOException
  {
    int hash = key.hashCode();
    BufferedImage image = new BufferedImage(640, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(0xC0C0C0 | hash));
    g.fillRect(0, 0, 640, height);
    g.setColor(new Color(hash >>> 8 & 0x3F3F3F));
    for (int day = 0; day < 9; day++) {
      int bar = 20 + Math.abs((hash >> day) % (height - 40));
      g.fillRect(20 + day * 68, height - bar, 50, bar);
    }
    g.dispose();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }
}
