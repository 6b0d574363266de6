/*
 * Stand-in for the web server that a knowledge base talks to: the report program
 * (GarvezoReport.exe under a CGI base, or a servlet URL), the CGI programs, the database call
 * URL (the KB's appletDBcall line) and the files read by http. None of them can be had, so this
 * small HTTP server, on the loopback address only, does their work from what the runtime sends:
 * - a path whose last part starts with "GarvezoReport" keeps reports: op=SAVE (posted by
 *   SAVEREPORT) stores the report and answers its id, op=DISPLAY answers the report, and
 *   deleteReport or op=DELETE deletes it;
 * - a path under /cgi-bin/ or /db answers with the request's parameters (query or posted body):
 *   "[name] value" lines, the read-data format; when the path ends in "values", the values alone,
 *   one a line; when it ends in "assign", "*[name]=value" lines;
 * - any other path is a file in the folder given.
 * Start: java -cp target/classes kbserver.KBServer <folder> [port]
 */
package kbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class KBServer implements HttpHandler {
  private final File folder;
  /** Reports by id; each holds its code1 and its text. */
  private final Map<String, String[]> reports = new HashMap<String, String[]>();
  private int lastId = 0;

  public KBServer(File folder) {
    this.folder = folder;
  }

  /** Starts a server for the folder on 127.0.0.1; port 0 takes a free port. */
  public static HttpServer start(File folder, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new KBServer(folder));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
    System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String query = ex.getRequestURI().getRawQuery();
    if (ex.getRequestMethod().equals("POST")) query = new String(readAll(ex.getRequestBody()), "UTF-8").trim();
    String[][] params = parse(query);
    String program = path.substring(path.lastIndexOf('/') + 1);
    StringBuilder out = new StringBuilder();
    int status = 200;
    String type = "text/plain";
    if (program.startsWith("GarvezoReport")) {
      String op = value(params, "op"), id = value(params, "code2"), code1 = value(params, "code1");
      String[] report = reports.get(id);
      if ("SAVE".equals(op)) {
        id = String.valueOf(++lastId);
        reports.put(id, new String[] {code1, value(params, "report")});
        out.append(id).append('\n');
      } else if (report == null || !report[0].equals(code1)) {
        status = 404;
        out.append("No report ").append(id).append('\n');
      } else if ("DISPLAY".equals(op)) {
        type = "text/html";
        out.append(report[1]);
      } else if ("DELETE".equals(op) || value(params, "deleteReport") != null) {
        reports.remove(id);
        out.append("END\n");
      }
    } else if (path.startsWith("/cgi-bin/") || path.equals("/db") || path.startsWith("/db/")) {
      for (String[] p : params) {
        if (program.equals("values")) out.append(p[1]);
        else if (program.equals("assign")) out.append("*[").append(p[0]).append("]=").append(p[1]);
        else out.append('[').append(p[0]).append("] ").append(p[1]);
        out.append('\n');
      }
    } else {
      File file = new File(folder, path);
      if (!file.isFile()) {
        send(ex, 404, type, ("No file " + path + "\n").getBytes("UTF-8"));
        return;
      }
      String guess = URLConnection.guessContentTypeFromName(file.getName());
      send(ex, 200, guess == null ? type : guess, Files.readAllBytes(file.toPath()));
      return;
    }
    send(ex, status, type, out.toString().getBytes("UTF-8"));
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    OutputStream os = ex.getResponseBody();
    os.write(body);
    os.close();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n = in.read(b); n > 0; n = in.read(b)) buf.write(b, 0, n);
    return buf.toByteArray();
  }

  /** name=value pairs, decoded, in the order sent; a name without "=" has the value "". */
  private static String[][] parse(String query) throws IOException {
    if (query == null || query.length() == 0) return new String[0][];
    String[] pairs = query.split("&");
    String[][] params = new String[pairs.length][];
    for (int i = 0; i < pairs.length; i++) {
      int eq = pairs[i].indexOf('=');
      String name = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
      String value = eq < 0 ? "" : pairs[i].substring(eq + 1);
      params[i] = new String[] {URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")};
    }
    return params;
  }

  private static String value(String[][] params, String name) {
    for (String[] p : params) if (p[0].equals(name)) return p[1];
    return null;
  }
}
