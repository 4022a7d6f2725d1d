/*
 * Tests MainActivity under Robolectric against a loopback HTTP server whose single reply line each
 * test can swap. serve starts the server and publishes its address in the baza_url system
 * property. launch starts the activity at a fixed wall-clock time through Launcher. refresh swaps
 * the reply, advances the main looper past the 20-second refresh delay, and waits for the fetch to
 * finish. The assertions read label texts by view id, and the status light by the drawable
 * resource its background was created from.
 */
package com.example.probazadirectu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hr")
public class MainActivityTest {
    /**
     * Current-lecture form: first name|last name|course|start|end|next course|next start. It
     * matches what the KonekcijaBaza stub answers while a lecture is running.
     */
    private static final String CURRENT = "Ivan|Horvat|Matematika|08:00:00|09:30:00|Fizika|10:00:00";

    private HttpServer server;
    /**
     * Written by the test thread in refresh and read on the server's handler thread, so volatile
     * makes each new line visible to the next request.
     */
    private volatile String answer = CURRENT;
    /**
     * Counts every request the server has answered. refreshesEveryTwentySecondsUntilDestroyed
     * compares it before and after the activity is destroyed.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below when building
        // baza_url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so the konekcijaBaza.php suffix in baza_url needs
        // no separate context.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("baza_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/konekcijaBaza.php");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Starts the activity at 10:00 on Saturday 12 December 2026. */
    private void launch() throws Exception {
        // The local date-time is converted through the default zone, so the clocks show exactly
        // 10:00 on 12.12.2026.
        controller = Launcher.start(LocalDateTime.of(2026, 12, 12, 10, 0)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        activity = controller.get();
    }

    /** Lets the activity's handler fetch again after 20 seconds, now answered with {@code line}. */
    private void refresh(String line) throws Exception {
        // Set before the looper advances, so the fetch queued by the 20-second timer receives this
        // line.
        answer = line;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        Launcher.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int light() {
        // Returns the drawable resource id the background was inflated from, which the tests
        // compare with R.drawable ids.
        return shadowOf(activity.findViewById(R.id.gumbic).getBackground()).getCreatedFromResId();
    }

    @Test
    public void launchesFullScreenPortraitWithTheScreenKeptOn() throws Exception {
        launch();
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void clocksShowTheCapitalizedDayTheDateAndTheTime() throws Exception {
        launch();
        assertEquals("Subota, ", text(R.id.dan));
        assertEquals("12.12.2026.", text(R.id.datumi));
        assertEquals("10:00", text(R.id.textClock1));
    }

    @Test
    public void currentLectureWithItsNext() throws Exception {
        launch();
        assertEquals("Trenutno u tijeku predavanje:", text(R.id.trenutniKolegijTekst));
        assertEquals("Ivan Horvat", text(R.id.imeProfesora));
        assertEquals("Matematika", text(R.id.trenutniKolegij));
        assertEquals("Trajanje", text(R.id.trajanje));
        assertEquals("08:00 - 09:30 sati", text(R.id.vrijemeTrajanje));
        assertEquals("Slijedeće:", text(R.id.sljedeceTekst));
        assertEquals("Fizika", text(R.id.sljedeciKolegij));
        assertEquals("Vrijeme početka", text(R.id.sljedeceVrijemeTekst));
        // The next start of 10:00:00 is shown with the launch date and without seconds.
        assertEquals("12.12.2026. u 10:00 sati", text(R.id.sljedeceVrijeme));

        // A "1" in place of a start time leaves both next-time labels empty.
        refresh("Ivan|Horvat|Matematika|08:00:00|09:30:00|Nema više predavanja|1");
        assertEquals("Nema više predavanja", text(R.id.sljedeciKolegij));
        assertEquals("", text(R.id.sljedeceVrijemeTekst));
        assertEquals("", text(R.id.sljedeceVrijeme));
    }

    @Test
    public void shortFormShowsOnlyItsTextAndClearsEveryOtherLabel() throws Exception {
        launch();
        refresh("Nema predavanja|1");
        assertEquals("Nema predavanja", text(R.id.trenutniKolegij));
        for (int id : new int[] {R.id.trenutniKolegijTekst, R.id.imeProfesora, R.id.trajanje, R.id.vrijemeTrajanje,
                R.id.sljedeceTekst, R.id.sljedeciKolegij, R.id.sljedeceVrijemeTekst, R.id.sljedeceVrijeme}) {
            assertEquals("", text(id));
        }
    }

    @Test
    public void nextLectureWithTheTimeLeft() throws Exception {
        launch();
        // Next-lecture form: name|time left as HH:MM:SS|3|course|start.
        refresh("Ana Kovač|01:20:00|3|Kemija|11:30:00");
        assertEquals("", text(R.id.trenutniKolegijTekst));
        assertEquals("Ana Kovač", text(R.id.imeProfesora));
        assertEquals("Kemija", text(R.id.trenutniKolegij));
        assertEquals("počinje odprilike za", text(R.id.trajanje));
        assertEquals("01 sat i 20 minuta", text(R.id.vrijemeTrajanje));
        assertEquals("Slijedeće:", text(R.id.sljedeceTekst));
        assertEquals("Kemija", text(R.id.sljedeciKolegij));
        assertEquals("12.12.2026. u 11:30 sati", text(R.id.sljedeceVrijeme));

        refresh("Ana Kovač|10:05:00|3|Kemija|20:05:00");
        // The unit word follows the hour count: 10 hours gives "sata", 1 hour gave "sat", and 00
        // hours drops the hour part, leaving "45 minuta".
        assertEquals("10 sata i 05 minuta", text(R.id.vrijemeTrajanje));
        refresh("Ana Kovač|00:45:00|3|Kemija|10:45:00");
        assertEquals("45 minuta", text(R.id.vrijemeTrajanje));
    }

    @Test
    public void statusLightTurnsToDangerAndKeepsTheLabelsForIncompleteOrNoAnswer() throws Exception {
        launch();
        assertEquals(R.drawable.light_notifier_success, light());
        String address = System.getProperty("baza_url");
        // The socket never accepts, so the fetch gets no reply. The light can only turn to danger
        // once the fetch gives up, and settle waits up to two minutes for that.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("baza_url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            refresh(CURRENT);
            assertEquals(R.drawable.light_notifier_danger, light());
        }
        // Restores the real server so the following refreshes are answered again.
        System.setProperty("baza_url", address);

        // Three fields fit neither the current form nor the next form.
        refresh("Ivan|Horvat|Matematika");
        assertEquals(R.drawable.light_notifier_danger, light());
        // "01" is not a full HH:MM:SS time. The labels still show Matematika from the last
        // complete answer.
        refresh("Ana Kovač|01|3|Kemija|11:30:00");
        assertEquals(R.drawable.light_notifier_danger, light());
        assertEquals("Matematika", text(R.id.trenutniKolegij));

        refresh(CURRENT);
        assertEquals(R.drawable.light_notifier_success, light());
        // With the server stopped, the connection is refused. The light turns to danger while the
        // labels keep the last good text.
        server.stop(0);
        refresh(CURRENT);
        assertEquals(R.drawable.light_notifier_danger, light());
        assertEquals("Ivan Horvat", text(R.id.imeProfesora));
    }

    @Test
    public void refreshesEveryTwentySecondsUntilDestroyed() throws Exception {
        launch();
        // Starting the activity alone accounts for two requests before any refresh.
        assertEquals(2, requests.get());
        refresh(CURRENT);
        assertEquals(3, requests.get());
        controller.pause().stop().destroy();
        // After destroy, 20 more seconds pass without a new request, so the 20-second timer no
        // longer fires.
        refresh(CURRENT);
        assertEquals(3, requests.get());
    }

    @Test
    public void hrTextClockShowsTheDayNameThenTheMonthAndDayOfTheDayItIsNow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Croatian day name, a newline, then the month name and the two-digit day.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("EEEE'\n'MMMM dd", new Locale("hr"));
        try {
            // Moving from 12 hours behind UTC to 14 hours ahead of it always moves the date on.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            activity = Launcher.start(System.currentTimeMillis()).get();
            HrTextClock clock = new HrTextClock(activity);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(clock);
            shadowOf(getMainLooper()).idle();
            assertEquals(format.format(LocalDate.now(ZoneId.of("Etc/GMT+12"))), clock.getText().toString());

            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            // Passing null makes the clock follow the new default zone. Its text is checked right
            // away without idling the looper.
            clock.setTimeZone(null);
            assertEquals(format.format(LocalDate.now(ZoneId.of("Etc/GMT-14"))), clock.getText().toString());
        } finally {
            // Restores the default zone so the fixed-time tests in this class are unaffected.
            TimeZone.setDefault(zone);
        }
    }
}
