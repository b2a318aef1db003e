/*
 * Drives FileXml and FileXmlHandling against day plans written into the served data folder. It
 * covers parsing one day's meals, keeping nothing for an empty plan, rejecting an answer that is
 * not a plan, and fetching a run of serving days for canteen rh.
 */
package de.obbelix.TUCMensa.Filemanagement;

import de.obbelix.TUCMensa.CustomException;
import de.obbelix.TUCMensa.Essen;
import de.obbelix.TUCMensa.Mensa;
import de.obbelix.TUCMensa.PlanServerTestBase;
import de.obbelix.TUCMensa.Tag;
import de.obbelix.TUCMensa.ValidDate;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FileXmlTest extends PlanServerTestBase {
    /**
     * Builds the FileXml for one serving day of rh, whose day files the tests write under the plan
     * number RH.
     */
    private FileXml fileXml(File cache, ValidDate date) {
        return new FileXml(cache, date.getYear(), date.getMonth(), date.getDay(), Mensa.rh);
    }

    @Test
    public void parsesMealsOfTheDownloadedPlan() throws Exception {
        day(RH, servingDay(0), meal(1, "Suppe", "Linsen (1,3) mit (12) Brot", "1.50", "2.50", "3.50"),
                "<essen kategorie=\"Salat\" id=\"2\" img=\"false\" bewertung=\"4\" vegetarisch=\"true\" alkohol=\"false\""
                        + " rind=\"false\" schwein=\"false\"><deutsch>Salatteller</deutsch><pr gruppe=\"S\">2.10</pr></essen>");
        FileXml fileXml = fileXml(data.newFolder(), servingDay(0));
        // refresh fetches the plan, and getDirCache returns the meals in plan order, which the
        // indexes below rely on.
        fileXml.refresh();
        List meals = fileXml.getDirCache();

        Essen soup = (Essen) meals.get(0), salad = (Essen) meals.get(1);
        assertEquals("Suppe", soup.name);
        // The bracketed groups (1,3) and (12) must be gone from the text, each with one of its
        // adjoining spaces.
        assertEquals("Linsen mit Brot", soup.text);
        assertEquals(base + "/img/1.png", soup.imgBig);
        assertEquals("1.50 2.50 3.50", soup.priceStudent + " " + soup.priceEmployee + " " + soup.priceGuest);
        // meal() writes img=true and schwein=true with vegetarisch=false, which these flags
        // mirror.
        assertTrue(soup.imageExist && soup.pig && !soup.vegetarian);
        // A missing price group reads "Error", a missing img_big "".
        assertEquals("2.10 Error Error", salad.priceStudent + " " + salad.priceEmployee + " " + salad.priceGuest);
        assertEquals("", salad.imgBig);
        // The rating is the bewertung attribute as written.
        assertEquals(4, salad.rating);
        assertTrue(salad.vegetarian && !salad.imageExist);
    }

    @Test
    public void keepsNoFileForAnEmptyPlanAndRefusesOtherAnswers() throws Exception {
        File cache = data.newFolder();
        FileXml fileXml = fileXml(cache, servingDay(0));
        // With no file for the day the server answers an empty speiseplan; refresh accepts it but
        // stores no cache file.
        fileXml.refresh();
        assertFalse(fileXml.isInDirCache());

        // An HTML body in the day's file is served as the answer, which refresh must reject with
        // CustomException, still leaving no cache file.
        Files.write(day(RH, servingDay(0)).toPath(), "<html>Wartung</html>".getBytes());
        try {
            fileXml.refresh();
            fail();
        } catch (CustomException expected) {
            assertFalse(fileXml.isInDirCache());
        }
    }

    @Test
    public void handlingFetchesAndListsTenServingDays() throws Exception {
        // Eleven days, 0 to 10, are written so the test can show that the eleventh is not fetched.
        for (int i = 0; i <= 10; i++)
            day(RH, servingDay(i), meal(i, "Tag " + i, "Essen", "1", "2", "3"));
        FileXmlHandling handling = new FileXmlHandling(data.newFolder());
        // Offset 0 starts from now; refresh fetches the serving days that getFutureEssen then
        // lists in order.
        handling.refresh(Mensa.rh, 0);

        List<Tag> days = handling.getFutureEssen(Mensa.rh, 0);
        assertEquals(10, days.size());
        for (int i = 0; i < 10; i++) {
            ValidDate expected = servingDay(i);
            // Each Tag's calendar date matches the serving day of its index, so weekends and
            // holidays are skipped just as ValidDate skips them.
            assertEquals(expected.getDay(), days.get(i).calendar.get(java.util.Calendar.DATE));
            assertEquals("Tag " + i, ((Essen) days.get(i).essenList.get(0)).name);
        }
        // The cache for the eleventh serving day is empty, since only ten days are fetched.
        assertTrue(handling.getCache(servingDay(10).getYear(), servingDay(10).getMonth(), servingDay(10).getDay(), Mensa.rh).isEmpty());
    }
}
