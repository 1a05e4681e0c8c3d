/*
 * Parses a VAST XML string into what an audio ad needs: the media, banner and click URLs, the
 * duration and skip times in milliseconds, display flags, and tracking URLs grouped by event name.
 * If the document has at least one Ad element, the constructor reads only the first one, running
 * fillData, fillEvents and parseExtenstions in that order. It then clears clickUrl unless an
 * extension marked the ad clickable. With no Ad element every field keeps its default and empty
 * stays true. AdLoader calls checkIntegrity afterwards to decide whether the ad can be built.
 */
package ru.telvetro.sdk.loader.model;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * it parses ad xml in VAST-format
 */
public class VastAdResponse implements Serializable {

    /**
     * Upper bound for duration: 120 * 1000 = 120,000 ms. A longer Duration is clamped to this
     * value.
     */
    private static final int MAX_DURATION = 120 * 1000; // 120 seconds

    // integrity data
    public String mediaUrl;
    public String clickUrl;

    // rendering data
    public String bannerUrl;
    public String cachedBannerUri;
    /**
     * Both flags stay false unless an extension sets them to "1".
     */
    public boolean bannerIsActive;
    public boolean isClickable;
    public String linkText = "Реклама";
    public long startTime; // miliseconds, source data was mm:ss, -1 if empty
    public long duration; // miliseconds, source data was hh:mm:ss
    public long skipTime1; // miliseconds, source data was mm:ss, -1 if empty
    public long skipTime2; // miliseconds, source data was mm:ss, -1 if empty

    // send-events data
    public Map<String, ArrayList<String> > eventUrls = new HashMap<>();

    /**
     * Cleared only when an Ad element is found. AdLoader checks it before checkIntegrity to tell
     * "no ad" apart from a bad ad.
     */
    public boolean empty = true;

    public VastAdResponse(String vastAd) throws ParserConfigurationException, IOException, SAXException, ParseException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // external entities are not resolved where the parser supports disabling them
        try {
            // If the first setFeature throws, the second is not tried, and parsing continues with
            // the parser's defaults.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(new InputSource(new StringReader(vastAd)));

        Element e = doc.getDocumentElement();
        // getElementsByTagName searches all descendants, so an Ad at any depth counts, and only
        // the first in document order is read.
        NodeList adList = e.getElementsByTagName("Ad");
        if (adList.getLength() != 0) {
            empty = false;
            Element ad = (Element) adList.item(0);

            fillData(ad);
            fillEvents(ad);
            parseExtenstions(ad);

            // Must run after parseExtenstions, because isClickable is known only once the
            // extensions are read. Without this step, a ClickThrough URL would be kept for an ad
            // that is not clickable.
            if (!isClickable) {
                clickUrl = null;
            }
        }

    }


    private void fillData(Element ad) throws ParseException {
        // Duration // duration in miliseconds
        String sdur = ad.getElementsByTagName("Duration").item(0).getTextContent().trim();
        // Duration must exist, or the lookup above gets a null node and throws
        // NullPointerException. Parsing in UTC makes the Date's epoch milliseconds equal the
        // elapsed time, so "00:01:30" gives 90,000 ms.
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = formatter.parse(sdur);
        // Example: "00:03:00" parses to 180,000 ms and is clamped to 120,000.
        duration = Math.min(MAX_DURATION, date.getTime());

        // MediaFile
        NodeList mediaList = ad.getElementsByTagName("MediaFile");
        for (int i = 0; i < mediaList.getLength(); i++) {
            Node n = mediaList.item(i);
            // Every MediaFile needs both id and type attributes, or getNamedItem returns null and
            // this line throws.
            String id = n.getAttributes().getNamedItem("id").getTextContent().trim();
            String type = n.getAttributes().getNamedItem("type").getTextContent().trim();
            String mUrl = n.getTextContent().trim();
            // Only URLs beginning with "http" in any case count. A file with id "1" wins at once;
            // otherwise the last audio-typed file seen is kept. Example: an audio file with id 2
            // followed by a video file with id 1 selects the video URL.
            if (mUrl.toLowerCase().startsWith("http")) {
                if (id.equals("1")) {
                    mediaUrl = mUrl;
                    break;
                } else if (type.contains("audio")) {
                    mediaUrl = mUrl;
                }
                // we have found audio, but maybe still have 'id=1'
                // not breaked, continue
            }
        }

        // Icon
        NodeList iconList = ad.getElementsByTagName("Icon");
        for (int i = 0; i < iconList.getLength(); i++) {
            Node icon = iconList.item(i);
            NodeList iconChild = icon.getChildNodes();
            for (int j = 0; j < iconChild.getLength(); j++) {
                Node child = iconChild.item(j);
                if (child.getNodeName().equals("StaticResource")) {
                    // The break leaves only the inner loop, so a later Icon can overwrite
                    // bannerUrl.
                    String mUrl = child.getTextContent().trim();
                    if (mUrl.toLowerCase().startsWith("http")) {
                        bannerUrl = mUrl;
                        break;
                    }
                }
            }
        }

        // ClickThrough
        NodeList ctList = ad.getElementsByTagName("ClickThrough");
        // Only the first ClickThrough is used. With none, clickUrl stays null, and checkIntegrity
        // rejects that when the ad is clickable.
        if (ctList.getLength() > 0) {
            Node click = ctList.item(0);
            clickUrl = click.getTextContent().trim();
        }

    }


    /**
     * Stores the first Impression URL under "impression" and each Tracking URL under its event
     * attribute. An Ad without an Impression, or a Tracking without an event attribute, throws
     * NullPointerException.
     */
    private void fillEvents(Element ad) {
        // Impression. URL's
        String iUrl = ad.getElementsByTagName("Impression").item(0).getTextContent().trim();
        addEvent("impression", iUrl);

        // Tracking
        NodeList trList = ad.getElementsByTagName("Tracking");
        for (int i = 0; i < trList.getLength(); i++) {
            Node tracking = trList.item(i);
            String eventName = tracking.getAttributes().getNamedItem("event").getTextContent().trim();
            String tUrl = tracking.getTextContent().trim();
            addEvent(eventName, tUrl);
        }
    }

    /**
     * Each Extension needs a type attribute, and unrecognised types are ignored. Times go through
     * parseTimeString, so a blank value gives -1, while a missing extension leaves the field at 0.
     * The boolean flags are true only for the exact text "1".
     */
    private void parseExtenstions(Element ad) throws ParseException {
        NodeList messages = ad.getElementsByTagName("Extension");
        for (int j = 0; j < messages.getLength(); j++) {
            Node internal = messages.item(j);
            String value = internal.getTextContent().trim();
            String type = internal.getAttributes().getNamedItem("type").getTextContent().trim();

            switch (type) {
                case "startTime":
                    startTime = parseTimeString(value);
                    break;

                case "skipTime":
                    skipTime1 = parseTimeString(value);
                    break;

                case "skipTime2":
                    skipTime2 = parseTimeString(value);
                    break;

                case "linkTxt":
                    linkText = value;
                    break;

                case "isClickable":
                    isClickable = value.equals("1");
                    break;

                case "BannerIsActive":
                    bannerIsActive = value.equals("1");
                    break;

                // Tracking Events
                case "skipAd": // Event
                    // For skipAd and addClick the extension text is a tracking URL, stored under
                    // the extension type as its event name.
                    addEvent(type, value);
                    break;

                case "addClick": // Event
                    addEvent(type, value);
                    break;
            }
        }
    }

    /**
     * Creates the list the first time an event name appears and ignores a URL already stored under
     * that name, so a repeated Tracking entry is kept only once.
     */
    private void addEvent(String type, String value) {
        ArrayList<String> events = null;
        if (eventUrls.containsKey(type)) {
            events = eventUrls.get(type);
        } else {
            events = new ArrayList<>();
            eventUrls.put(type, events);
        }

        if (!events.contains(value)) {
            events.add(value);
        }
    }

    /**
     * Returns -1 for null or blank input. Otherwise the text is parsed as "mm:ss" in UTC, so
     * "01:30" gives 90,000 ms, and unparseable text throws ParseException.
     */
    private long parseTimeString(String timeString) throws ParseException {
        long result = -1;
        if (timeString != null) {
            timeString = timeString.trim();
            if (!timeString.isEmpty()) {
                SimpleDateFormat timeParser = new SimpleDateFormat("mm:ss");
                timeParser.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date startDate = timeParser.parse(timeString);
                result = startDate.getTime();
            }
        }
        return result;
    }


    /**
     * Valid when mediaUrl is non-empty and, for a clickable ad, clickUrl is non-empty too.
     * bannerUrl, the times and the events are not checked.
     */
    public boolean checkIntegrity() {
        boolean linkIntegrity = true;
        if (isClickable) {
            linkIntegrity = clickUrl != null && !clickUrl.isEmpty();
        }

        return linkIntegrity && mediaUrl != null && !mediaUrl.isEmpty();
    }

}
