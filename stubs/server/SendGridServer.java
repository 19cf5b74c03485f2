// Stands in for the SendGrid Web API v2 (https://api.sendgrid.com/api/mail.send.json) that sendgrid-java 0.1.2 posts to.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.net.ssl.*;

/** Run from the project root: HTTPS on 127.0.0.1:443; each accepted mail is written to stubs/target/mails/. */
public class SendGridServer {
    static final Path MAILS = Paths.get("stubs/target/mails");
    static final AtomicInteger COUNT = new AtomicInteger();

    public static void main(String[] arguments) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/target/sendgrid.p12")) { keyStore.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        Files.createDirectories(MAILS);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/mail.send.json", SendGridServer::send);
        server.start();
        System.out.println("SendGrid server on 127.0.0.1:443");
    }

    static void send(HttpExchange exchange) throws IOException {
        Map<String, List<String>> fields = parts(exchange);
        List<String> to = new ArrayList<>();
        // No api_user or api_key is checked, so any credentials pass, unlike the SendGrid API,
        // which rejects a request without valid ones; only to, from, fromname, subject and html
        // reach the file, so a text body, bcc or files sent along are dropped.
        for (String address : fields.getOrDefault("to[]", List.of())) if (!address.isBlank()) to.add(address.trim());
        String from = field(fields, "from"), subject = field(fields, "subject");
        List<String> errors = new ArrayList<>();
        if (to.isEmpty()) errors.add("\"Missing destination email\"");
        if (from.isBlank()) errors.add("\"Empty from email address (required)\"");
        if (subject.isBlank()) errors.add("\"Missing subject\"");
        String answer = "{\"message\":\"success\"}";
        if (errors.isEmpty()) {
            StringBuilder mail = new StringBuilder();
            for (String address : to) mail.append("to: ").append(address).append('\n');
            mail.append("from: ").append(from).append("\nfromname: ").append(field(fields, "fromname"))
                    .append("\nsubject: ").append(subject).append("\n\n").append(field(fields, "html"));
            Files.writeString(MAILS.resolve("mail-" + System.currentTimeMillis() + "-" + COUNT.incrementAndGet() + ".txt"), mail);
        } else {
            answer = "{\"message\":\"error\",\"errors\":[" + String.join(",", errors) + "]}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(errors.isEmpty() ? 200 : 400, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String field(Map<String, List<String>> fields, String name) {
        return fields.getOrDefault(name, List.of("")).get(0);
    }

    /** The fields of a multipart/form-data body, by name, in order. */
    static Map<String, List<String>> parts(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]*).*", "$1");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, List<String>> fields = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            fields.computeIfAbsent(name.group(1), key -> new ArrayList<>()).add(value);
        }
        return fields;
    }
}
