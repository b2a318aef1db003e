package de.obbelix.TUCMensa.Filemanagement;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.obbelix.TUCMensa.CustomException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

/**
 * Disk cache for one meal image: <id>.png holds the bitmap, and <id>.mod holds the server's
 * last-modified time in milliseconds as decimal text.
 */
public class FileImage {
    private final String url;
    private final String fileName;
    private final String fileNameMod;
    private final File dirCachePath;

    public FileImage(File dirCachePath, int id, String imgBig) {
        this.url = imgBig;
        // Meal id 42 gives "42.png" and "42.mod".
        this.fileName = id + ".png";
        this.fileNameMod = id + ".mod";
        this.dirCachePath = dirCachePath;
    }

    /**
     * This only checks that the PNG exists. It does not compare the file with the server;
     * refreshFile does that.
     */
    Bitmap getDirCacheOrDownload() throws CustomException {
        // Check if the file is in the cache and if not refresh the Image
        if (!isInDirCache(fileName)) {
            refresh(url, fileName, fileNameMod);
        }

        // Read the data from cache
        return getDirCache(fileName);
    }

    public void refreshFile() throws CustomException {
        // Check if the cache is to old and overwrite if necessary
        if (downloadLastModified(url).after(readModification(fileNameMod))) {
            refresh(url, fileName, fileNameMod);
        }
    }

    // Read bitmap from URL and store it under a filename. The url must not be null!
    private void refresh(String imgBig, String fileName, String fileNameMod) throws CustomException {
        InputStream inputStream;
        Bitmap bmp;
        Calendar calendar;

        try {
            final HttpURLConnection conn = (HttpURLConnection) new URL(imgBig).openConnection();
            // Ten seconds to establish the connection.
            conn.setConnectTimeout(10000);
            conn.connect();

            calendar = Calendar.getInstance();
            // Taken from this same response, so the saved time belongs to the saved image. A
            // missing header gives 0.
            calendar.setTimeInMillis(conn.getLastModified());

            inputStream = conn.getInputStream();

            try {
                // decodeStream gives null for data it cannot decode; the catch also turns
                // exceptions into null.
                bmp = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                // Failed to decode, or interrupted
                bmp = null;
            } finally {
                inputStream.close();
            }

            // When decoding fails nothing is written, so an existing PNG and .mod stay as they are
            // and the caller sees no error.
            if (bmp == null) {
                // Cancel task if bitmap is null
                return;
            }

            save(bmp, calendar, fileName, fileNameMod);
        } catch (MalformedURLException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.URL_MALFORMED);
        } catch (IOException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.CONNECTION_ERROR);
        }
    }

    // Get the last modified data from url
    private Calendar downloadLastModified(String url) throws CustomException {
        Calendar calendar;

        try {
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            // HEAD fetches only the headers, so this check does not download the image.
            conn.setRequestMethod("HEAD");
            conn.connect();

            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(conn.getLastModified());
            conn.disconnect();
        } catch (MalformedURLException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.URL_MALFORMED);
        } catch (IOException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.CONNECTION_ERROR);
        }

        return calendar;
    }

    // Return the cached file as Bitmap
    private Bitmap getDirCache(String fileName) throws CustomException {
        Bitmap out;
        InputStream fileInputStream;

        try {
            fileInputStream = new FileInputStream(dirCachePath.getPath() + "/" + fileName);
            // Gives null if the file is not a decodable image.
            out = BitmapFactory.decodeStream(fileInputStream);
            fileInputStream.close();
        } catch (IOException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.IO_ERROR);
        }

        return out;
    }

    // Helper method to read the file modification data from file system
    private Calendar readModification(String fileIn) {
        Calendar modification = null;

        try {
            InputStream fileInStr = new FileInputStream(dirCachePath.getPath() + "/" + fileIn);

            try {
                StringBuilder strBuffer = new StringBuilder();
                int read;

                while ((read = fileInStr.read()) != -1) {
                    // Each byte becomes one char, which is enough for the ASCII digits that save
                    // writes.
                    strBuffer.append((char)read);
                }

                long modMilliSec = Long.parseLong(strBuffer.toString().trim());

                modification = Calendar.getInstance();
                modification.setTimeInMillis(modMilliSec);
            } finally {
                fileInStr.close();
            }
        } catch (IOException | NumberFormatException ignored) {
            // Keep null instead of exception, also for a file that holds no number. Handled below.
        }

        // Set modification to the epoch if modification is null
        if (modification == null) {
            // Epoch 0 makes the cached copy count as older than any positive server time.
            modification = Calendar.getInstance();
            modification.setTimeInMillis(0);
        }

        return modification;
    }

    // Helper method to store the Image into file system
    private void save(Bitmap imgOut, Calendar modification, String fileNamePNG, String fileNameMod)
            throws CustomException {
        FileOutputStream fileOutputStream;

        // Write the Bitmap as PNG into File
        try {
            fileOutputStream = new FileOutputStream(dirCachePath.getPath() + "/" + fileNamePNG);
            // PNG is lossless, so the quality value 100 does not change the output.
            imgOut.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.IO_ERROR);
        }

        // Write the modification data into a new file
        try {
            fileOutputStream = new FileOutputStream(dirCachePath.getPath() + "/" + fileNameMod);
            try {
                // Decimal text of the milliseconds, which readModification parses back with
                // Long.parseLong.
                fileOutputStream.write(String.valueOf(modification.getTimeInMillis()).getBytes());
            } catch (IOException e) {
                throw new CustomException(e.getMessage(), CustomException.errors.IO_ERROR);
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.IO_ERROR);
        }
    }

    // Helper method to check if a file exist in the cache directory
    private boolean isInDirCache(String fileName) {
        return new File(dirCachePath + "/" + fileName).exists();
    }
}
