package de.obbelix.TUCMensa.Filemanagement;

import de.obbelix.TUCMensa.CustomException;
import de.obbelix.TUCMensa.Essen;
import de.obbelix.TUCMensa.Mensa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * File cache for one day's plan of one Mensa, stored under the name from getFileName.
 */
public class FileXml {
    private final File dirCachePath;
    private final int day;
    private final int month;
    private final int year;
    private final Mensa mensa;
    /**
     * 0 means no time is known yet; getEditTime then gives -1.
     */
    private long editTime;

    public FileXml(File dirCachePath, int year, int month, int day,
                   Mensa mensa) {
        this.dirCachePath = dirCachePath;

        this.year = year;
        this.month = month;
        this.day = day;

        this.mensa = mensa;
    }

    /**
     * Prefers the cache file's modification time in milliseconds, then a value set earlier, then
     * -1.
     */
    long getEditTime() {
        // If file in cache set edit time from the file, else keep the current value
        if (isInDirCache()) {
            File file = new File(dirCachePath.getPath() + "/" + getFileName());
            setEditTime(file.lastModified());
        }

        // Synchronized function to get a non-zero date for the tag
        synchronized (this) {
            if (editTime != 0) {
                return editTime;
            }
        }

        // Failsafe, return -1 if other methods did not work
        return -1;
    }

    void setEditTime(long editTime) {
        synchronized (this) {
            this.editTime = editTime;
        }
    }

    Mensa getMensa() {
        return mensa;
    }

    int getYear() {
        return year;
    }

    int getMonth() {
        return month;
    }

    int getDay() {
        return day;
    }

    String getFileName() {
        // Numbers are not zero-padded, so month 3 and day 7 give "..._3_7_..." in the name.
        return year + "_" + month + "_" + day + "_" + mensa + ".xml";
    }

    /**
     * Downloads only when no cached file exists; an existing file is used however old it is.
     */
    public List getDirCacheOrDownload() throws CustomException {
        // Check if the file is in the cache and if not refresh the XML
        if (!isInDirCache()) {
            // If the plan had no meals, refresh saved nothing, and getDirCache then fails with
            // IO_ERROR on the missing file.
            refresh();
        }

        // Read the data from cache
        return getDirCache();
    }

    // Read Mensa XML data from server. The mensa must not be null!
    public void refresh() throws CustomException {
        BufferedReader inStr;
        // This starting value is kept for ordinals the switch does not list, such as 1 or anything
        // above 5.
        int plan = 1479835489;

        // Convert Mensa from its enum position to the corresponding plan number
        switch (getMensa().ordinal()) {
            case 0: plan = 7; break;
            case 2: plan = 773823070; break;
            case 3: plan = 9; break;
            case 4: plan = 4; break;
            case 5: plan = 3; break;
            default: break;
        }

        try {
            // Build url; the system property "planserver" points it at another server
            String url = System.getProperty("planserver", "https://www.swcz.de") + "/bilderspeiseplan/xml.php?plan=" + plan + "&tag="
                    + getDay() + "&monat=" + getMonth() + "&jahr=" + getYear();

            // Read data from URL
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to establish the connection.
            connection.setConnectTimeout(10000);
            connection.connect();
            InputStream inURL = connection.getInputStream();
            StringBuilder strBuffer = new StringBuilder();

            inStr = new BufferedReader(new InputStreamReader(inURL, "UTF-8"));
            String buff;

            try {
                // Loop to copy line to string buffer
                while ((buff = inStr.readLine()) != null) {
                    // readLine drops the line breaks, so the saved document is joined into one line.
                    strBuffer.append(buff);
                }
            } finally {
                inURL.close();
                connection.disconnect();
            }

            String strBuff = strBuffer.toString();

            // Check if strBuff is valid xml document
            if (!strBuff.contains("<speiseplan")) {
                throw new CustomException("Server data not valid!", CustomException.errors.DATA_MALFORMED);
            }

            // Check if online data is empty or contains some data.
            if (strBuff.contains("<essen")) {
                saveFile(strBuff);

                // Sync editTime with internal date
                setEditTime(getEditTime());
            }

        } catch (MalformedURLException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.URL_MALFORMED);
        } catch (IOException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.CONNECTION_ERROR);
        }
    }

    // This function will read a file from cache, convert it into a document and return it.
    private Document readFile() throws CustomException {
        Document xml;
        InputStream fileInStr;

        try {
            fileInStr = new FileInputStream(dirCachePath.getPath() + "/" + getFileName());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Don't resolve external entities
            try {
                // External entities stay off, so parsing never fetches outside content. A parser
                // lacking these features keeps its defaults.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Parser does not support these features
            }
            try {
                DocumentBuilder builder = dbf.newDocumentBuilder();
                xml = builder.parse(fileInStr);
            } finally {
                fileInStr.close();
            }
            // normalize merges adjacent text nodes, so getFirstChild returns the whole meal name.
            xml.getDocumentElement().normalize();
        } catch (ParserConfigurationException | SAXException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.PARSE_ERROR);
        } catch (IOException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.IO_ERROR);
        }

        return xml;
    }

    // This function will get a string buffer, store it into file with file name from Mensa
    // and date stamp
    private void saveFile(String strBuffer) throws CustomException {
        FileOutputStream fileOutputStream;

        try {
            fileOutputStream = new FileOutputStream(dirCachePath.getPath() + "/" + getFileName());
            // getBytes uses the platform default charset, which on Android is UTF-8, matching how
            // the download was decoded.
            try {
                fileOutputStream.write(strBuffer.getBytes());
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            throw new CustomException(e.getMessage(), CustomException.errors.IO_ERROR);
        }
    }

    // Read xml from file and generate a arrayList containing entrance objects
    public List getDirCache() throws CustomException {
        List essenList = new ArrayList();
        Document doc = readFile();

        NodeList nodeList = doc.getElementsByTagName("essen");

        // Loop all string to build meal entires
        for (int i = 0; i < nodeList.getLength(); i++) {
            // The attributes kategorie, id, img, bewertung, vegetarisch, alkohol, rind and schwein
            // must be present, and id and bewertung must parse as integers.
            NamedNodeMap nodeMeal = nodeList.item(i).getAttributes();
            NodeList essenName = ((Element) nodeList.item(i)).getElementsByTagName("deutsch");
            // Removes bracketed digit/comma groups and the whitespace after them: "Soup (1,3) with
            // bread" becomes "Soup with bread". The name is empty when there is no <deutsch>
            // element.
            String name = essenName.getLength() > 0 ? (essenName
                    .item(0).getFirstChild().getNodeValue()).trim().replaceAll("(\\([,0-9]*?\\)\\s*)?", "") : "";

            NodeList prices = ((Element) nodeList.item(i)).getElementsByTagName("pr");
            String priceS, priceM, priceG;
            if (prices.getLength() > 0) {
                // A group missing from the <pr> elements keeps "Error".
                priceS = priceM = priceG = "Error";

                for (int p = 0; p < prices.getLength(); p++) {
                    // Every <pr> needs a gruppe attribute. Groups other than S, M and G are
                    // ignored, and a repeated group keeps its last value.
                    String gruppe = (prices.item(p).getAttributes().getNamedItem("gruppe")).getNodeValue();
                    if(gruppe.equals("S")){
                        priceS = (prices.item(p).getTextContent()).trim();
                    }
                    if(gruppe.equals("M")){
                        priceM = (prices.item(p).getTextContent()).trim();
                    }
                    if(gruppe.equals("G")){
                        priceG = (prices.item(p).getTextContent()).trim();
                    }
                }
            } else {
                priceS = priceM = priceG = "Error";
            }

            // img_big is optional and becomes an empty string when it is absent.
            String imgBig = "";
            Attr imgBigAttr = (Attr) nodeMeal.getNamedItem("img_big");
            if (imgBigAttr != null) {
                imgBig = imgBigAttr.getValue();
            }

            // Add meal entry to List
            essenList.add(new Essen(
                    ((Attr) nodeMeal.getNamedItem("kategorie")).getValue(),
                    Integer.parseInt(((Attr) nodeMeal.getNamedItem("id")).getValue()),
                    name,
                    ((Attr) nodeMeal.getNamedItem("img")).getValue().equals("true"),
                    imgBig,
                    Integer.parseInt(((Attr) nodeMeal.getNamedItem("bewertung")).getValue()),
                    priceG, priceM, priceS,
                    ((Attr) nodeMeal.getNamedItem("vegetarisch")).getValue().equals("true"),
                    ((Attr) nodeMeal.getNamedItem("alkohol")).getValue().equals("true"),
                    ((Attr) nodeMeal.getNamedItem("rind")).getValue().equals("true"),
                    ((Attr) nodeMeal.getNamedItem("schwein")).getValue().equals("true")
            ));
        }

        return essenList;
    }

    // Check if the XML file exists in the cache directory
    boolean isInDirCache() {
        return new File(dirCachePath
                + "/" + getFileName()).exists();
    }

}
