/*
 * Fetches similarity results from a remote discover endpoint over HTTPS and turns the JSON reply
 * into DiscoverData records for the shared ThreeStateDataModels store. Each public query method
 * passes a type code and a query string to one worker. The worker builds the URL, signs the
 * request with a nonce, a UTC timestamp and an HMAC, reads the whole body, and parses it with a
 * streaming Jackson parser. It then stores each complete record under a composite key and reports
 * the keys through the static callback. The callback set by setClientCallback is shared static
 * state and must be set before a query, or the worker returns without sending anything. JSON
 * string fields reach DiscoverData setters through the DiscoverDataField enum, whose name lookup
 * falls back to a no-op constant.
 */
package com.brilavex.discover;

import com.ixdavan.brilavex.DiscoverClientCallback;
import com.brilavex.habumusic.R;
import com.brilavex.mediamodel.ThreeStateDataModels;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.utils.OurLogger;
import com.brilavex.utils.Region;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * All members are static, so one callback, one endpoint and one configuration serve every caller
 * in the process.
 */
public class DiscoverClient {
    // Define this to output all the messages.
    private static final boolean DEBUG = false;
    // Define this to prevent any network IO.
    private static final boolean NO_NETWORK = false;
    private static final String TAG = "DiscoverClient";

    /**
     * Query-type codes handed to the worker; for the first five, the same code picks both the URL
     * query parameter and the callback method, while LIBRARY_TRACKS_BY_MOODID has no branch in
     * either worker switch.
     */
    public static final int SIMILAR_BY_ARTIST_ID = 0;
    public static final int SIMILAR_BY_ARTIST_NAME = 1;
    public static final int SIMILAR_BY_TRACK_NAME = 2;
    public static final int SIMILAR_BY_MOODID = 3;
    public static final int SIMILAR_BY_GNID = 4;
    public static final int LIBRARY_TRACKS_BY_MOODID = 5;
    protected static volatile boolean running = false;

    /**
     * Single static callback target shared by every query; a later setClientCallback call replaces
     * it for all requests that start afterwards.
     */
    private static DiscoverClientCallback mCallbackClient;

    /**
     * Canned JSON response body: one top-level object whose single field holds an array of three
     * track records, every value a string.
     */
    private static final String SAMPLE_DATA = "{\"discoverData\":[{\"albumArtistName\":\"Prince\",\"albumId\":\"156632\",\"albumName\":\"The Hits/The B-Sides [Disc 1]\",\"artistId\":\"1196\",\"artistName\":\"Prince\",\"artistTypeName\":\"Male\",\"contentId\":\"1990847\",\"contentName\":\"Sign O' The Times\",\"contentType\":\"TRACK\",\"eraName\":\"1987\",\"genreName\":\"Funk\",\"gnExtData\":\"GNXDWEcxATKh0fsQFs5G/D1oPgieiKnPmgUTlgqNwfiGE+Lo/a3UB6j9Xqfek2B5YKvgMacbT5BId+PQoSg9nZpreVaZxiyn8Wh4MGpPeXNIWB5JXZkDTtcdrIt+5uiN/JpLWk0xQSPN2fckEQZ2/zkjbB7k51nacbRRN6CGNERZdRm25b8qfM74g6PJGIdoTmtI8wjJyMCmcDvqkGV+MXpgUN8cSRDBCxzG6bF9KSLq10t0JeSkIprm9iiSeAptDo9dTo8fjsmvtaUvFjvF1a4wWq/k6/vAMkbp/zxi7/BttSG8cueUDnCYbZtuTlny617HLSgiYQBri3C7SnD1UNfTIdKTRFaxa/Jo2OIhajMlSfkDrrBAo/7faD2d+gxTkAdq2gzgIkX24P873YDfCvmqEUFRppdV/xDeX7y6RquoeTDqpnlXZlNx+kKEX64zIOptQ/11bT7RtlsmR5nRRk3cUuwwXCUrOzbflUFCjD8=\",\"originName\":\"Minneapolis/St. Paul\",\"popularity\":\"144473300\",\"primaryMoodId\":\"43008\",\"primaryMoodName\":\"Cool Confidence\",\"primaryTempoName\":\"90s\",\"score\":\"973.054\",\"similarity\":\"928.713\",\"trackArtistName\":\"Prince\",\"trackId\":\"1990847\",\"trackName\":\"Sign O' The Times\",\"trackReleaseYear\":\"1987\",\"type\":\"TRACK\"},{\"albumArtistName\":\"James Brown\",\"albumId\":\"7643\",\"albumName\":\"Star Time [Disc 2]\",\"artistId\":\"459\",\"artistName\":\"James Brown\",\"artistTypeName\":\"Male\",\"contentId\":\"101766\",\"contentName\":\"Cold Sweat\",\"contentType\":\"TRACK\",\"eraName\":\"1991\",\"genreName\":\"Funk\",\"gnExtData\":\"GNXDWEcxATFZo5SZPGdSiJ/ZYsikKxKT8dTiETwe69oMwDkhLZWtsldFlNSPzS1k6pXoCsloykpFb9xdl8KuPZf3N7URKp8d9SshqhXk4YhZgWjO/xslp6Taa7TuNbV6KJi9eSaxoofsZ5vck7eJ05xA+p8UH9tuAVNh3GUy179HggNWzGjXMbl0RiBBBaB/sr2aWcBoWIgfq5GlCXXFzJQka9RGI6j+XI0p099JXy/Qb5/PRe/e9UZia7IOVuI+CdN1f8AOymMuNjdtxkvWe5RKAWPsJQZAglY6WgNgPW37u2pJ7vOOqJikootPCPy6b8a9sgehxe9cySKzF66q2YUUqIFfmFBBAk9d4oS6fUkjkHZEFrEY+hGQjUDwkZDcGRiTYrgvLmZP71Z5BPND2oBNo/FrSyNxW5gzpsHS2iNO7C8aijgPPMODrA0TnhSg8soQGFf3AtCnZP44o5/bW+fV1WUn4d5MJbl/xg3Y2dA=\",\"originName\":\"Georgia, US\",\"popularity\":\"192036443\",\"primaryMoodId\":\"42988\",\"primaryMoodName\":\"Casual Groove\",\"primaryTempoName\":\"70s\",\"score\":\"942.197\",\"similarity\":\"882.842\",\"trackArtistName\":\"James Brown\",\"trackId\":\"101766\",\"trackName\":\"Cold Sweat\",\"trackReleaseYear\":\"1991\",\"type\":\"TRACK\"},{\"albumArtistName\":\"Earth Wind & Fire\",\"albumId\":\"6410525\",\"albumName\":\"Gratitude\",\"artistId\":\"749\",\"artistName\":\"Earth Wind & Fire\",\"artistTypeName\":\"Male Group\",\"contentId\":\"81816312\",\"contentName\":\"Shining Star\",\"contentType\":\"TRACK\",\"eraName\":\"1988\",\"genreName\":\"Funk\",\"gnExtData\":\"GNXDWEcxAT6260Q8U2F2D0RRhqMHjGiu1yZQeGIIFADtr2wSUVDBi9ZP0SzL1OI+Hm/9hTKe9xoYYJyo4ghtiBz/ZMpaHvtQ9ZZv8kw3uWmKBenKD5HFYvRojiPkVUrnFsGIOO4iWjiCCkeDnjbonuGyJHNSJaXBOf05kM76zpUtpZ0rRpx/vUW+pg+kcqmGkYqRUcuq1B9FozYfUpbo/U1nCek8IAazP/gruo2PKLb4bbS8WbZH5Mz5lIpKxbwT1YavE/51X4FixMno5YU4EK/23SNy6Aov+3cO6Y5i3/8u/MkWSp8OlPRjMWzly4T8hw2vcgmBjl4IovPIvKNM7b+PTqHpA8w1wO0Z/9Y2cjRwHWizbMEjgC40qAy4DPpcYjglMAX9/ZcQ/41EOcQk6fBtQEYaXK31HfVu5138dbj1JljYWcczsft9vzkq58LpkEg5ONzgEUX9qZb7ry99InPhTgDq3Vbb6bI0eyCEnhg=\",\"originName\":\"Chicago\",\"popularity\":\"224100399\",\"primaryMoodId\":\"43050\",\"primaryMoodName\":\"Arousing Groove\",\"primaryTempoName\":\"110s\",\"score\":\"936.377\",\"similarity\":\"866.901\",\"trackArtistName\":\"Earth Wind & Fire\",\"trackId\":\"81816312\",\"trackName\":\"Shining Star\",\"trackReleaseYear\":\"1988\",\"type\":\"TRACK\"}]}";
    /**
     * Compared against field names after they are lower-cased, so it must stay lowercase;
     * "Discover" or "DISCOVER" in a response both match it.
     */
    private static final String DISCOVER_DATA_TAG = "discover";

    /**
     * Base endpoint, overridable through a system property; the worker appends "?param=..."
     * directly, so the value must not already carry a query string.
     */
    private static final String SAPI_URL_DISCOVER = System.getProperty("habumusic.discover.url", "https://sapi.example/discover/");

    /**
     * Builds the per-request nonce sent in a header and mixed into the HMAC input.
     */
    private static String generateNonce() {
        SecureRandom random = new SecureRandom();
        // 130 random bits printed in base 32 give at most 26 characters (130 / 5), fewer when the
        // top digits happen to be zero.
        BigInteger bi = new BigInteger(130, random);
        return bi.toString(32);
    }

    /**
     * Signs data with the given key and returns the digest as lowercase hex; with the SHA-256 Mac
     * the 32-byte digest becomes 64 characters.
     */
    private static String generateHMAC(String data, String key) {
        String result = "";
        
        try {
            javax.crypto.Mac generator = javax.crypto.Mac.getInstance("hmacSHA256");
            javax.crypto.spec.SecretKeySpec signingKey = new javax.crypto.spec.SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");

            // Initialize the generator with the signing key and hex-encode the digest.
            generator.init(signingKey);
            byte[] rawHmac = generator.doFinal(data.getBytes("UTF-8"));
            // Each byte becomes exactly two hex digits, so a byte of 10 gives "0a" and a byte of
            // -1 gives "ff".
            for (byte b : rawHmac) {
                result += String.format("%02x",b);
            }

        } catch(Exception e) {
            // On any failure the method logs and returns the empty string, so the request still
            // goes out, only with an empty signature header.
            OurLogger.error(TAG, "error: " + e.getMessage());
        }

        return result;
    }

    /**
     * Builds a TLS socket factory whose trust decisions come from a BKS keystore bundled as a raw
     * app resource.
     */
    private static javax.net.ssl.SSLSocketFactory getSSLSocketFactory() {
        javax.net.ssl.SSLSocketFactory result = null;
        
        try {
            InputStream trustStore = MoodIDApplication.getAppContext().getResources().openRawResource(R.raw.sapi);
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // The resource stream is consumed by load and closed right after; if load throws,
            // control jumps to the catch and the close is skipped.
            keyStore.load(trustStore, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
            trustStore.close();
            
            javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
            // A null key-manager array means no client certificate is offered, and a null
            // SecureRandom lets JSSE use its default source.
            ctx.init(null, new javax.net.ssl.TrustManager[]{new EasyX509TrustManager(keyStore)}, null);
            result = ctx.getSocketFactory();
        } catch(Exception e) { e.printStackTrace(); }
        
        // Returns null when the keystore or the TLS context cannot be set up; the failure is only
        // printed as a stack trace.
        return result;
    }

    /**
     * Must be called before any query; without a callback, diffDiscoverTypesWorker builds the URL
     * and then returns without a request or a notification.
     */
    public static void setClientCallback(DiscoverClientCallback cbClient) {
        mCallbackClient = cbClient;
    }

    /**
     * The query methods do their network work on the calling thread, so this returns without
     * touching any request in progress.
     */
    public static void cancelOutstandingRequest() {
        // no-op
    }

    /**
     * Logs every header name and value before setting it on the connection.
     */
    private static void setRequestProperty(javax.net.ssl.HttpsURLConnection conn, String header, String value) {
        OurLogger.info(TAG, "header: " + header + ": " + value);
        conn.setRequestProperty(header, value);
    }

    /**
     * Runs one discover query end to end on the calling thread: URL, signed request, parse, store,
     * callback. The remix flag adds a refresh parameter.
     */
    private static void diffDiscoverTypesWorker(final int type, final String queryString, final boolean remix) {

        final ThreeStateDataModels threeStateDataModels = ThreeStateDataModels.getInstance();
        InputStream inputStream = null;
        ArrayList<String> listIds = new ArrayList<String>();

        String sURL = null;

        // Each type maps to one query parameter; text queries go through URLEncoder, so "Earth
        // Wind & Fire" becomes "Earth+Wind+%26+Fire".
        switch(type) {
            case SIMILAR_BY_ARTIST_NAME:
                sURL = SAPI_URL_DISCOVER + "?artist=" + URLEncoder.encode(queryString);
                break;
            case SIMILAR_BY_ARTIST_ID:
                // The artist id is re-parsed as a long; a non-numeric string throws
                // NumberFormatException here, outside the try, so the caller gets the exception
                // and no callback runs.
                sURL = SAPI_URL_DISCOVER + "?artist_id=" + Long.parseLong(queryString);
                break;
            case SIMILAR_BY_TRACK_NAME:
                sURL = SAPI_URL_DISCOVER + "?track=" + URLEncoder.encode(queryString);
                break;
            case SIMILAR_BY_MOODID:
                sURL = SAPI_URL_DISCOVER + "?mood_id=" + URLEncoder.encode(queryString);
                break;
            case SIMILAR_BY_GNID:
                sURL = SAPI_URL_DISCOVER + "?gn_id=" + URLEncoder.encode(queryString);
                break;
        }

        // Later parameters are appended with '&', relying on the '?' added above. An artist-name
        // query with remix then reads base +
        // "?artist=...&max=100&country=US&lang=<language>&refresh".
        sURL += "&max=" + "100";

        // The country defaults to "US". The device country code is used only when the region value
        // isn't OTHER and the code isn't empty.
        String country = "US";
        if (Region.getRegion() != Region.Country.OTHER)
            if (!Region.getCountryCode().equals(""))
                country = Region.getCountryCode();

        sURL += "&country=" + country;
        sURL += "&lang=" + MoodIDApplication.getLanguage();

        // The refresh parameter is sent as a bare flag with no value.
        if (remix)
            sURL += "&refresh";

        try {

            // Checked inside the try but before any network work, so the catch and callback code
            // below can rely on a non-null callback.
            if (mCallbackClient == null)
                return;

            // With NO_NETWORK set, the request and parsing are skipped and the matching callback
            // still fires, with the query and an empty id list.
            if (!NO_NETWORK) {
                // The nonce and timestamp are sent as headers and also concatenated as the HMAC
                // input, so the same two values must be used for both.
                String nonce = generateNonce();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Second-precision UTC time in the "yyyy-MM-dd'T'HH:mm:ss'Z'" form; a new
                // formatter is made per call because SimpleDateFormat holds mutable state.
                String timestamp = sdf.format(new Date());

                String hmac = generateHMAC(nonce + timestamp, "HMAC_SECRET_PLACEHOLDER");

                javax.net.ssl.HttpsURLConnection conn = (javax.net.ssl.HttpsURLConnection)new URL(sURL).openConnection();            
                // The custom factory applies only to this connection, so the bundled trust store
                // governs this endpoint without changing the platform default.
                conn.setSSLSocketFactory(DiscoverClient.getSSLSocketFactory());            
                setRequestProperty(conn, "x-gravity-app-id", "APP_ID_PLACEHOLDER");
                setRequestProperty(conn, "x-gravity-app-version", "2.0.0");
                setRequestProperty(conn, "x-gravity-user-id", MoodIDApplication.sapiUserID);
                setRequestProperty(conn, "x-gravity-auth-nonce", nonce);
                setRequestProperty(conn, "x-gravity-auth-timestamp", timestamp);
                setRequestProperty(conn, "x-gravity-auth-hmac", hmac);

                OurLogger.info(TAG, "Opening connection to: " + sURL);

                // This call sends the request; an HTTP error status or a connection failure
                // surfaces here as an IOException and takes the catch path.
                inputStream = conn.getInputStream();

                OurLogger.info(TAG, "Received input stream, parsing...");

                // The whole body is buffered one byte at a time so it can be logged as UTF-8 text
                // and then parsed again from the same bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int curByte = -1;
                while((curByte = inputStream.read()) != -1) {
                    baos.write(curByte);
                }

                byte[] b = baos.toByteArray();
                String text = new String(b, "UTF-8");

                OurLogger.info(TAG, "response: " + text);

                // Parse errors from Jackson are IOExceptions too, so a malformed body reaches the
                // same catch as a network failure.
                List<DiscoverData> discoverDataList = parseInputStream(new ByteArrayInputStream(b));

                // Only records with a mood id, track, album and artist are kept; any record
                // missing one of the four is dropped from both the store and the id list.
                for (DiscoverData record : discoverDataList)
                    if (record != null && record.getPrimaryMoodId() != null && record.getTrackName() != null && record.getAlbumName() != null && record.getArtistName() != null)
                    {
                        String id = record.getPrimaryMoodId().trim() + "@" + record.getArtistName().trim() + "@" + record.getTrackName().trim() + "@" + record.getAlbumName().trim();

                        // key is mood id, artist, track and album joined by '@'
                        threeStateDataModels.addToDiscoverDataMap(id, record);
                        // Ids follow the response order, and a repeated record adds its id to the
                        // list again.
                        listIds.add(id);
                    }
            }

            // On success the callback gets the original query string and the id list, which can be
            // empty when nothing parsed or nothing passed the filter.
            switch(type) {
                case SIMILAR_BY_ARTIST_NAME:
                    mCallbackClient.similarByArtistNameCallback(queryString, listIds);
                    break;
                case SIMILAR_BY_ARTIST_ID:
                    mCallbackClient.similarByArtistIdCallback(queryString, listIds);
                    break;
                case SIMILAR_BY_TRACK_NAME:
                    mCallbackClient.similarByTrackNameCallback(queryString, listIds);
                    break;
                case SIMILAR_BY_MOODID:
                    mCallbackClient.similarByPrimaryMoodIdCallback(queryString, listIds);
                    break;
                case SIMILAR_BY_GNID:
                    mCallbackClient.similarByGNIdCallback(queryString, listIds);
                    break;
            }
        } catch (IOException e) {
            // Both network and parse failures land here.
            OurLogger.error(TAG, "Error retrieving Discover results.", e);

            // The failure is signalled as a null query and a null list, followed by onNetworkError
            // with the exception, so callers must handle nulls in the typed callback.
            switch(type) {
               case SIMILAR_BY_ARTIST_NAME:
                   mCallbackClient.similarByArtistNameCallback(null, null);
                   break;
               case SIMILAR_BY_ARTIST_ID:
                   mCallbackClient.similarByArtistIdCallback(null, null);
                   break;
               case SIMILAR_BY_TRACK_NAME:
                   mCallbackClient.similarByTrackNameCallback(null, null);
                   break;
               case SIMILAR_BY_MOODID:
                   mCallbackClient.similarByPrimaryMoodIdCallback(null, null);
                   break;
               case SIMILAR_BY_GNID:
                   mCallbackClient.similarByGNIdCallback(null, null);
                   break;
            }

            // notify reason for the failure
            mCallbackClient.onNetworkError(e);
       } finally {
           // Closes only the response stream; an error while closing is ignored so it cannot
           // replace the outcome already reported.
           if (inputStream != null ) {
               try {
                   inputStream.close();
               }
               catch (Exception e) {
                   // do nothing
               }
           }
       }
    }

    /**
     * Blocks until the response is parsed and the callback has run.
     */
    public static void similarByArtistName(final String artistName, final boolean remix) {
        diffDiscoverTypesWorker(SIMILAR_BY_ARTIST_NAME, artistName, remix);
    }

    /**
     * The id goes to the worker as its decimal string, so the worker's Long.parseLong always
     * succeeds for this entry point.
     */
    public static void similarByArtistId(final long artistId, final boolean remix) {
        diffDiscoverTypesWorker(SIMILAR_BY_ARTIST_ID, "" + artistId, remix);
    }

    public static void similarByTrackName(final String trackName, final boolean remix) {
        diffDiscoverTypesWorker(SIMILAR_BY_TRACK_NAME, trackName, remix);
    }

    /**
     * The mood id goes to the worker as a decimal string and is URL-encoded there like the text
     * queries.
     */
    public static void similarByPrimaryMoodId(final long primaryMoodId, final boolean remix) {
        diffDiscoverTypesWorker(SIMILAR_BY_MOODID, "" + primaryMoodId, remix);
    }

    /**
     * The id is passed as given and URL-encoded by the worker.
     */
    public static void similarByGNId(final String gnId, final boolean remix) {
        diffDiscoverTypesWorker(SIMILAR_BY_GNID, gnId, remix);
    }

    /**
     * Walks the token stream for the first object, finds a field named "discover" in any case, and
     * turns its value into records, whether that value is an array of objects or a single object.
     */
    private static List<DiscoverData> parseInputStream(InputStream inputStream) throws JsonParseException, IOException {
        JsonFactory jfactory = new JsonFactory();
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        JsonParser jParser = jfactory.createJsonParser(bis);
        List<DiscoverData> list = new ArrayList<DiscoverData>();

        // loop until token equal to "{"; a body that ends before one is a parse error
        while (JsonToken.START_OBJECT != jParser.nextToken()) {
            if (jParser.getCurrentToken() == null)
                throw new JsonParseException("No JSON object in the response", jParser.getCurrentLocation());
        }

        // Parse discover
        while (JsonToken.END_OBJECT != jParser.nextToken()) {
            if (JsonToken.FIELD_NAME != jParser.getCurrentToken())
                continue;

            String name = jParser.getCurrentName();
            if (name == null || !name.toLowerCase().equals(DISCOVER_DATA_TAG))
                continue;

            // need to handle both [] and {} cases for 0, 1 and more than one records
            while (JsonToken.START_OBJECT != jParser.getCurrentToken() && JsonToken.START_ARRAY != jParser.getCurrentToken())
                jParser.nextToken();

            // An empty array returns END_ARRAY on the first nextToken, so no records are added.
            if (JsonToken.START_ARRAY == jParser.getCurrentToken()) {
                // Handle more than one records []
                while (JsonToken.END_ARRAY != jParser.nextToken()) {
                    while (JsonToken.START_OBJECT != jParser.getCurrentToken())
                        jParser.nextToken();

                    DiscoverData discoverData = new DiscoverData();

                    // Only string values are stored: "score":"973.054" reaches the SCORE setter,
                    // while a numeric "score":973.0 or a nested value is skipped.
                    while (JsonToken.END_OBJECT != jParser.nextToken()) {
                        if (JsonToken.VALUE_STRING != jParser.getCurrentToken())
                            continue;

                        name = jParser.getCurrentName();
                        if (name == null)
                            continue;

                        OurLogger.info(TAG, name + ": " + jParser.getText());

                        // An empty string is logged but still passed to the setter, so the field
                        // ends up set to "" rather than staying unset.
                        if (jParser.getText().length() == 0) {
                           OurLogger.info(TAG, name + " returned empty.");
                        }
                        // store the field value in the current record
                        DiscoverDataField.get(name).parse(discoverData, jParser.getText());
                    }

                    // add the track of interest
                    list.add(discoverData);
                }
            }
            else if (JsonToken.START_OBJECT == jParser.getCurrentToken()) {
                // Handle 1 record {}
                DiscoverData discoverData = new DiscoverData();                

                while (JsonToken.END_OBJECT != jParser.nextToken()) {
                    if (JsonToken.VALUE_STRING != jParser.getCurrentToken())
                        continue;

                    name = jParser.getCurrentName();
                    if (name == null)
                       continue;

                   OurLogger.info(TAG, name + ": " + jParser.getText());

                   if (jParser.getText().length() == 0) {
                      OurLogger.info(TAG, name + " returned empty string.");
                   }
                   DiscoverDataField.get(name).parse(discoverData, jParser.getText());
                }
                 // add the track of interest
                list.add(discoverData);
            }
        }

        return list;
    }

    /**
     * Applies the same walk and the same field rules as parseInputStream to an in-memory string,
     * without the per-field logging.
     */
    private static List<DiscoverData> parseString(String json) throws JsonParseException, IOException {
        JsonFactory jfactory = new JsonFactory();
        JsonParser jParser = jfactory.createJsonParser(json);
        List<DiscoverData> list = new ArrayList<DiscoverData>();

        // loop until token equal to "{"; a body that ends before one is a parse error
        while (JsonToken.START_OBJECT != jParser.nextToken()) {
            if (jParser.getCurrentToken() == null)
                throw new JsonParseException("No JSON object in the response", jParser.getCurrentLocation());
        }

        // Parse discover
        while (JsonToken.END_OBJECT != jParser.nextToken()) {
            if (JsonToken.FIELD_NAME != jParser.getCurrentToken())
                continue;

            String name = jParser.getCurrentName();
            if (name == null || !name.toLowerCase().equals(DISCOVER_DATA_TAG))
                continue;

            // need to handle both [] and {} cases for 0, 1 and more than one records
            while (JsonToken.START_OBJECT != jParser.getCurrentToken() && JsonToken.START_ARRAY != jParser.getCurrentToken())
                jParser.nextToken();

            if (JsonToken.START_ARRAY == jParser.getCurrentToken()) {
                // Handle more than one records []
                while (JsonToken.END_ARRAY != jParser.nextToken()) {
                    while (JsonToken.START_OBJECT != jParser.getCurrentToken())
                        jParser.nextToken();

                    DiscoverData discoverData = new DiscoverData();

                    while (JsonToken.END_OBJECT != jParser.nextToken()) {
                        if (JsonToken.VALUE_STRING != jParser.getCurrentToken())
                            continue;

                        name = jParser.getCurrentName();
                        if (name == null)
                            continue;

                        // store the field value in the current record
                        DiscoverDataField.get(name).parse(discoverData, jParser.getText());
                    }

                    // add the track of interest
                    list.add(discoverData);
                }
            }
            else if (JsonToken.START_OBJECT == jParser.getCurrentToken()) {
                // Handle 1 record {}
                DiscoverData discoverData = new DiscoverData();                

                while (JsonToken.END_OBJECT != jParser.nextToken()) {
                    if (JsonToken.VALUE_STRING != jParser.getCurrentToken())
                        continue;

                    name = jParser.getCurrentName();
                    if (name == null)
                       continue;

                   DiscoverDataField.get(name).parse(discoverData, jParser.getText());
                }
                 // add the track of interest
                list.add(discoverData);
            }
        }

        return list;
    }

    /**
     * Maps JSON field names to DiscoverData setters; each constant holds its field name and
     * overrides parse to call one setter.
     */
    private enum DiscoverDataField {
        /**
         * Fallback for unknown names; its parse does nothing, so unrecognised fields are dropped
         * silently.
         */
        DEFAULT("default") {
            public void parse(DiscoverData discover, String value) {
            }
        },
        /**
         * The "gn_id" field is stored through setGnTagId.
         */
        CONTENT_ID("gn_id") {
            public void parse(DiscoverData discover, String value) {
                discover.setGnTagId(value);
            }
        },
        ARTIST_NAME("artist") {
            public void parse(DiscoverData discover, String value) {
                discover.setArtistName(value);
            }
        },
        TRACK_NAME("track") {
            public void parse(DiscoverData discover, String value) {
                discover.setTrackName(value);
            }
        },
        ALBUM_NAME("album") {
            public void parse(DiscoverData discover, String value) {
                discover.setAlbumName(value);
            }
        },
        TRACK_RELEASE_YEAR("year") {
            public void parse(DiscoverData discover, String value) {
                discover.setTrackReleaseYear(value);
            }
        },
        SIMILARITY("similarity") {
            public void parse(DiscoverData discover, String value) {
                discover.setSimilarity(value);
            }
        },
        SCORE("score") {
            public void parse(DiscoverData discover, String value) {
                discover.setScore(value);
            }
        },
        PRIMARY_TEMPO_NAME("tempo") {
            public void parse(DiscoverData discover, String value) {
                discover.setPrimaryTempoName(value);
            }
        },
        POPULARITY("popularity") {
            public void parse(DiscoverData discover, String value) {
                discover.setPopularity(value);
            }
        },
        PRIMARY_MOOD_NAME("mood_name") {
            public void parse(DiscoverData discover, String value) {
                discover.setPrimaryMoodName(value);
            }
        },
        PRIMARY_MOOD_ID("mood_id") {
            public void parse(DiscoverData discover, String value) {
                discover.setPrimaryMoodId(value);
            }
        },
        ERA("era") {
            public void parse(DiscoverData discover, String value) {
                discover.setEraName(value);
            }
        },
        GENRE("genre") {
            public void parse(DiscoverData discover, String value) {
                discover.setGenreName(value);
            }
        },
        ORIGIN("origin") {
            public void parse(DiscoverData discover, String value) {
                discover.setOriginName(value);
            }
        },
        ARTIST_TYPE("artist_type") {
            public void parse(DiscoverData discover, String value) {
                discover.setArtistTypeName(value);
            }
        };

        /**
         * Matched against names lower-cased by get, so a new constant needs an all-lowercase name
         * or it can never be found.
         */
        private String fieldName;

        DiscoverDataField(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }

        /**
         * Receives the raw string value unchanged; the setters do no trimming or conversion here.
         */
        public abstract void parse(DiscoverData discover, String value);

        /**
         * Built once when the enum class loads, after every constant exists.
         */
        private static final Map<String, DiscoverDataField> lookup = new HashMap<String, DiscoverDataField>();
        static {
            // A second constant with the same field name would overwrite the first in the map.
            for (DiscoverDataField field : EnumSet.allOf(DiscoverDataField.class))
                lookup.put(field.getFieldName(), field);
        }

        /**
         * Lower-cases the name before the lookup, so "Artist" and "ARTIST" both give ARTIST_NAME,
         * while "albumId" finds no entry and gives DEFAULT.
         */
        public static DiscoverDataField get(String name) {
            DiscoverDataField field = lookup.get(name.toLowerCase());
            if (field == null)
                field = DEFAULT;
            return field;
        }
    }
}
