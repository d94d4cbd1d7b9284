// Stand-in for the app-config server: serves app_config.json, read from the file it is given on
// each request, for the standard and the demo environment. A missing file answers 404.
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;

public class AppConfigServer {
    public static void register(LocalServer server, Path appConfig) {
        for (String host : new String[] {"app-config.prod.portal.example", "app-config.test.portal.example"}) {
            server.host(host, exchange -> {
                if (!exchange.getRequestURI().getPath().endsWith("/app_config.json") || !Files.exists(appConfig)) {
                    LocalServer.reply(exchange, 404, "text/plain", "");
                } else {
                    LocalServer.reply(exchange, 200, "application/json", Files.readString(appConfig));
                }
            });
        }
    }
}
