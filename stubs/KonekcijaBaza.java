// Stand-in for the schedule server (konekcijaBaza.php on the school's machine), which can't be had here.
// Run: java stubs/KonekcijaBaza.java [port] [schedule file], by default 8081 and stubs/raspored.txt.
// The schedule file holds one lecture of the day a line: start;end;first name;last name;course, the
// times as HH:MM:SS. Each request reads it again and answers one line in the forms MainActivity reads.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class KonekcijaBaza {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Path schedule = Path.of(args.length > 1 ? args[1] : "stubs/raspored.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/erv/DigitalSignage/konekcijaBaza.php", exchange -> {
            byte[] body = answer(Files.readAllLines(schedule), LocalTime.now()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("KonekcijaBaza: http://localhost:" + port + "/erv/DigitalSignage/konekcijaBaza.php");
    }

    static String answer(List<String> lines, LocalTime now) {
        List<String[]> lectures = new ArrayList<>();
        for (String line : lines) {
            if (!line.isBlank()) lectures.add(line.split(";"));
        }
        lectures.sort(Comparator.comparing(lecture -> lecture[0]));
        String[] current = null, next = null;
        for (String[] lecture : lectures) {
            LocalTime start = LocalTime.parse(lecture[0]);
            if (!start.isAfter(now) && LocalTime.parse(lecture[1]).isAfter(now)) current = lecture;
            else if (start.isAfter(now) && next == null) next = lecture;
        }
        if (current != null) {
            return String.join("|", current[2], current[3], current[4], current[0], current[1],
                    next != null ? next[4] : "Nema više predavanja", next != null ? next[0] : "1");
        }
        if (next != null) {
            long left = Duration.between(now, LocalTime.parse(next[0])).getSeconds();
            return String.format("%s %s|%02d:%02d:%02d|3|%s|%s", next[2], next[3],
                    left / 3600, left / 60 % 60, left % 60, next[4], next[0]);
        }
        return "Nema predavanja|1";
    }
}
