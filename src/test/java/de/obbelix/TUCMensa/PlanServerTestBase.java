package de.obbelix.TUCMensa;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import de.obbelix.TUCMensa.Activity.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import planserver.PlanServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the plan server stand-in on a data folder that the tests fill, and points the app at it.
 */
public abstract class PlanServerTestBase {
    /** The plan number that FileXml.refresh asks for the default canteen rh. */
    protected static final String RH = "1479835489";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    protected HttpServer server;
    protected String base;

    @Before
    public void startServer() throws IOException {
        server = PlanServer.start(data.getRoot(), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("planserver", base);
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("planserver");
    }

    /** The serving day that lies index serving days after the first one (offset 0). */
    protected static ValidDate servingDay(int index) {
        ValidDate date = new ValidDate(0);
        for (int i = 0; i < index; i++)
            date.nextDay();
        return date;
    }

    /** Writes the server's plan of the day of date for the plan number. */
    protected File day(String plan, ValidDate date, String... meals) throws IOException {
        File file = new File(data.getRoot(), plan + "/" + date.getYear() + "-" + date.getMonth() + "-" + date.getDay() + ".xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><speiseplan>" + String.join("", meals)
                + "</speiseplan>").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** One meal with its image at /img/id.png, a rating of id % 6 and the given prices. */
    protected String meal(int id, String category, String text, String student, String employee, String guest) {
        return "<essen kategorie=\"" + category + "\" id=\"" + id + "\" img=\"true\" img_big=\"" + base + "/img/" + id
                + ".png\" bewertung=\"" + id % 6 + "\" vegetarisch=\"false\" alkohol=\"false\" rind=\"false\" schwein=\"true\">"
                + "<deutsch>" + text + "</deutsch><pr gruppe=\"S\">" + student + "</pr><pr gruppe=\"M\">" + employee
                + "</pr><pr gruppe=\"G\">" + guest + "</pr></essen>";
    }

    /** Writes a 4 x 4 PNG of one colour as the image of meal id and returns its file. */
    protected File image(int id, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++)
                img.setRGB(x, y, rgb);
        File file = new File(data.getRoot(), "img/" + id + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(img, "png", file);
        return file;
    }

    /** Starts Main as the launcher does. */
    protected static Main start() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** The app's configuration, read from its default preferences. */
    protected static Configuration config() {
        return new Configuration(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    /** Runs the main looper while background tasks work, until done holds or ten seconds pass. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
