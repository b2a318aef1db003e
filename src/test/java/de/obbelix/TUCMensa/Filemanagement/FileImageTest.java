/*
 * Checks that FileImage serves a meal image from its cache folder and downloads it again only when
 * the server's Last-Modified time is newer than the one stored beside the image in <id>.mod. An
 * empty or unreadable .mod counts as no time at all, so the next refresh always fetches.
 */
package de.obbelix.TUCMensa.Filemanagement;

import de.obbelix.TUCMensa.PlanServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileImageTest extends PlanServerTestBase {
    @Test
    public void keepsTheDownloadUntilTheServerHasANewerImage() throws Exception {
        File cache = data.newFolder();
        // The server sends the file's modification time as Last-Modified, so this sets the exact
        // millisecond value the cache is expected to record in 7.mod.
        image(7, 0xFF0000).setLastModified(1_700_000_000_000L);
        FileImage fileImage = new FileImage(cache, 7, base + "/img/7.png");
        // The first read downloads the image; 0xFF0000 written as RGB reads back with full alpha
        // as 0xFFFF0000.
        assertEquals(0xFFFF0000, fileImage.getDirCacheOrDownload().getPixel(0, 0));
        assertEquals("1700000000000", new String(Files.readAllBytes(new File(cache, "7.mod").toPath())));

        // Same time on the server: the disk copy stays, for both reads and the refresh check.
        image(7, 0x0000FF).setLastModified(1_700_000_000_000L);
        assertEquals(0xFFFF0000, fileImage.getDirCacheOrDownload().getPixel(0, 0));
        fileImage.refreshFile();
        assertEquals(0xFFFF0000, fileImage.getDirCacheOrDownload().getPixel(0, 0));

        // Only the timestamp moves, 60 000 ms later, so the blue file already on the server now
        // counts as newer and refreshFile fetches it.
        new File(data.getRoot(), "img/7.png").setLastModified(1_700_000_060_000L);
        fileImage.refreshFile();
        assertEquals(0xFF0000FF, fileImage.getDirCacheOrDownload().getPixel(0, 0));
        assertEquals("1700000060000", new String(Files.readAllBytes(new File(cache, "7.mod").toPath())));

        // An empty .mod, as a failed write leaves it, counts as the epoch: the refresh downloads.
        Files.write(new File(cache, "7.mod").toPath(), new byte[0]);
        image(7, 0x00FF00).setLastModified(1_700_000_060_000L);
        fileImage.refreshFile();
        assertEquals(0xFF00FF00, fileImage.getDirCacheOrDownload().getPixel(0, 0));
    }
}
