/*
 * Stand-in for GARVEZOBrowser, the desktop browser program that the runtime runs in servlet
 * emulation (started with EmulateServlet-F GARVEZOBrowser-P): the real one showed the page F.html
 * for the user to answer and wrote the answers to F.dat. No registry serves it. This one shows
 * nothing: it reads the page named by its first argument (a path or a file:// URL) and writes, to
 * the file named by its EmulateServlet-<file> argument, one read-data line "[name] value" for each
 * field of the page's form, with the value the page sets: a text or hidden field its value, a
 * checkbox or radio button its value when checked, a list its selected options, a text area its
 * text. Like a browser it leaves out disabled fields and buttons that were not pressed (it presses
 * none), then it exits.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GARVEZOBrowser {
  public static void main(String[] args) throws IOException {
    String page = null, dat = null;
    for (String a : args) {
      if (a.startsWith("EmulateServlet-")) dat = a.substring(15);
      else if (page == null) page = a.startsWith("file://") ? a.substring(7) : a;
    }
    String html = new String(Files.readAllBytes(Paths.get(page)));
    Writer out = new FileWriter(dat);
    Matcher m = Pattern.compile("<(input|select|textarea)\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
    while (m.find()) {
      String tag = m.group(1).toLowerCase(), attrs = m.group(2), name = attr(attrs, "name");
      if (name == null || has(attrs, "disabled")) continue;
      if (tag.equals("input")) {
        String type = attr(attrs, "type") == null ? "text" : attr(attrs, "type").toLowerCase();
        boolean box = type.equals("checkbox") || type.equals("radio");
        if (type.matches("submit|button|reset|image|file") || (box && !has(attrs, "checked"))) continue;
        String value = attr(attrs, "value");
        write(out, name, value != null ? value : box ? "on" : "");
        continue;
      }
      int end = html.toLowerCase().indexOf("</" + tag, m.end());
      String body = html.substring(m.end(), end < 0 ? html.length() : end);
      if (tag.equals("textarea")) {
        write(out, name, body.trim().replaceAll("\\s*\\n\\s*", " "));
        continue;
      }
      Matcher o = Pattern.compile("<option\\b([^>]*)>([^<]*)", Pattern.CASE_INSENSITIVE).matcher(body);
      while (o.find()) {
        if (has(o.group(1), "selected")) write(out, name, attr(o.group(1), "value") != null ? attr(o.group(1), "value") : o.group(2).trim());
      }
    }
    out.close();
  }

  /** The first value given to the attribute, quoted or not, as a browser takes it; null if absent. */
  static String attr(String attrs, String name) {
    Matcher m = Pattern.compile("(?:^|\\s)" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE).matcher(attrs);
    if (!m.find()) return null;
    return m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
  }

  /** Whether the attribute is there, with or without a value (checked, selected, disabled). */
  static boolean has(String attrs, String name) {
    return Pattern.compile("(?:^|\\s)" + name + "(?:\\s|=|/|$)", Pattern.CASE_INSENSITIVE).matcher(attrs).find();
  }

  static void write(Writer out, String name, String value) throws IOException {
    out.write("[" + name + "] " + value + System.getProperty("line.separator"));
  }
}
