// Replacement of the web servers of the help, about and legal pages (not reachable here): every
// page path the app names answers a small HTML page; the help page holds the tel: and mailto: links.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class PagesHandler implements HttpHandler {

    public static String helpNumber = "18005550199";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
        String links = name.equals("help") || name.equals("air") || name.equals("ground")
                ? "<p><a href=\"tel:" + helpNumber + "\">Call customer service</a></p>"
                + "<p><a href=\"mailto:support@provider.example\">Write to customer service</a></p>" : "";
        Servers.reply(exchange, 200, "<html><body><h1>" + name + "</h1><p>Page " + path + " of "
                + exchange.getRequestHeaders().getFirst("Host") + "</p>" + links + "</body></html>");
    }
}
