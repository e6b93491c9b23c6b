/*
 * Talks to the SMS gateway over HTTP GET: it sends message text, fetches plain replies, and
 * rebuilds the method list kept in OptionsStore. sendSms takes translit mode, method and charset
 * limit from AppState presets or settings, and then sendParts splits the text. Each part gets its
 * own URL from buildSmsUrl and goes through processResponse, which parses the reply and reports
 * through StealthMSlite.AddDetails. Every request passes through httpRequest, which returns the
 * body as one char per byte for decodeUtf8. The instance fields hold per-call state and have no
 * synchronization.
 */
package unnamed;

import com.lorvanex.StealthMSlite;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Networking and protocol logic for sending SMS via the gateway server.
 */
public final class SmsClient {

    // Connection of the request in progress
    private HttpConnection connection;
    // State fields populated during sendSms() before calling sendParts()
    private int charsetCode;
    /**
     * Set anew by every sendSms call before it is read.
     */
    private boolean latinMode = true;
    /**
     * Shown in the per-part progress label built by sendParts.
     */
    private String methodName = "";

    private OptionsStore settings;
    private StealthMSlite app;

    public SmsClient(OptionsStore settings, StealthMSlite app) {
        this.settings = settings;
        this.app = app;
    }

    // --- Public API ---

    /**
     * Fetches text from a URL via HTTP GET.
     * A read error reported by httpRequest() is rethrown as an IOException.
     */
    public final String fetchText(String url, String lu) throws IOException {
        // Errors from opening the connection propagate directly. Only a read error that
        // httpRequest stored is rethrown, as a new IOException with its message, and any partial
        // body is dropped.
        String result;
        Object[] obj;
        obj = httpRequest(url, lu, false);
        result = (String)obj[0];
        if (obj[1] != null) {
            IOException exc = (IOException)obj[1];
            String msg = "";
            try { msg = exc.getMessage(); } catch (Exception e) { /* ignore */ }
            throw new IOException(msg);
        }
        return result;
    }

    /**
     * Sends an SMS via the gateway server.
     * Delegates to sendParts() after resolving methods and setting up state.
     */
    public final boolean sendSms(String msg, String phone, String prefix) {
        // Reset on each call so a previous send's charset cannot carry over.
        charsetCode = -1;
        // Check preset override for translit
        if (AppState.presetTranslit != null) {
            // A preset of "1" turns translit on; any other non-null preset turns it off.
            latinMode = AppState.presetTranslit.equals("1");
        }
        else {
            latinMode = settings.getFlag(OptionsStore.translitKey);
        }

        // Check preset override for method
        methodName = "";
        if (AppState.presetMethod != null) methodName = AppState.presetMethod;
        else {
            methodName = settings.getValue(OptionsStore.defMethodKey);
        }

        StringMap sm;
        sm = settings.findMethod(methodName);
        // An unknown method stops the send before any network access.
        if (sm == null) {
            StealthMSlite.AddDetails("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0432 \u0441\u043f\u0438\u0441\u043a\u0443 \u043c\u0435\u0442\u043e\u0434\u0456\u0432!\n\u041e\u043d\u043e\u0432\u0456\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u043c\u0435\u0442\u043e\u0434\u0456\u0432");
            return false;
        }

        // charsetCode is the capacity of one part, later given to splitMessage and used for the
        // leftlen value. An empty or non-numeric field makes parseInt throw NumberFormatException,
        // which is not caught here.
        if (AppState.presetCharset != null) charsetCode = Integer.parseInt(AppState.presetCharset);
        else charsetCode = latinMode?Integer.parseInt(sm.getStringOrEmpty("sLat")):Integer.parseInt(sm.getStringOrEmpty("sCyr"));

        // This step adds 20 and the next adds 10. sendParts adds 10 more plus exactly 50, so a
        // send that reaches sendParts adds 90 in total.
        AppState.addProgress(20);

        // Only %met% is filled now; the rest are filled per part in buildSmsUrl. Replacements for
        // placeholders absent from this template leave the URL unchanged.
        String url = replacePlaceholder(StealthMSlite.URLPrefix + "?id=%login%&log=%pass%&msg=%msg%&number=%phone%&from=%myphone%&lat=%itranslit%&met=%met%","%met%",sm.getStringOrEmpty("ID"));

        String id = settings.getValue(OptionsStore.unIdKey);
        String password = settings.getValue(OptionsStore.unPassKey);
        String fromPhone = settings.getValue(OptionsStore.unFromKey);

        AppState.addProgress(10);

        // Send!
        return sendParts(url, id, password, msg, fromPhone, phone, latinMode, charsetCode, prefix);
    }

    // --- UTF-8 decoding ---

    public static String decodeUtf8(String s) throws UTFDataFormatException {
        // Expects each char to carry one byte in its low 8 bits, as httpRequest builds the body,
        // and decodes one-, two- and three-byte UTF-8 sequences. Example: 0xD0 0x9F gives (0x10 <<
        // 6) | 0x1F = 0x41F. A sequence cut off at the end makes charAt throw an index exception
        // rather than UTFDataFormatException.
        StringBuffer utfIn = new StringBuffer(s);
        StringBuffer sb;
        int c, lowByte, char2, char3;

        sb = new StringBuffer();

        do {
            if (utfIn.length() < 1) {
                break;
            }
            c = utfIn.charAt(0);
            // The input is consumed from the front, so the loop ends once the buffer is empty.
            utfIn.deleteCharAt(0);
            // Each char holds one byte of the UTF-8 data
            lowByte = c & 0xff;
            // The high nibble of the lead byte selects the sequence length.
            switch (lowByte >> 4)
            {
            case 0: // 0xxx xxxx
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                sb.append((char) lowByte);
                break;
            case 12: // 110x xxxx 10xx xxxx
            case 13: // 110x xxxx 10xx xxxx
                char2 = utfIn.charAt(0);
                utfIn.deleteCharAt(0);
                if ((char2 & 0xc0) != 0x80)
                    throw new UTFDataFormatException();
                sb.append((char) (((lowByte & 0x1f) << 6) | (char2 & 0x3f)));
                break;
            case 14: // 1110 xxxx 10xx xxxx 10xx xxxx
                char2 = utfIn.charAt(0);
                utfIn.deleteCharAt(0);
                char3 = utfIn.charAt(0);
                utfIn.deleteCharAt(0);
                if (((char2 & 0xc0) != 0x80) || ((char3 & 0xc0) != 0x80))
                    throw new UTFDataFormatException();
                sb.append((char) (((lowByte & 0x0f) << 12) | ((char2 & 0x3f) << 6) | ((char3 & 0x3f) << 0)));
                break;
            // Covers nibbles 8 to 11 (stray continuation bytes) and 15 (four-byte leads), which
            // this decoder rejects.
            default: // 10xx xxxx, 1111 xxxx
                throw new UTFDataFormatException(String.valueOf(c));
            }
        } while (true);

        return sb.toString();
    }

    // --- Method list update from server ---

    public final void updateMethods(String lu) throws IOException {
        // Expects a reply such as count=2&0=A;70;160&1=B;60;140&update=X. Each numbered entry is
        // split on ';' into name, sLat and sCyr, so "A;70;160" gives A, 70 and 160.
        String s;
        String entry;
        String name, sLat, rest, sCyr;
        int totalmethods,i;
        Object[] obj;
        obj = httpRequest(StealthMSlite.URLPrefix + "?action=getmethods", lu, false);
        s = (String)obj[0];
        if (obj[1] != null) {
            IOException exc = (IOException)obj[1];
            String msg = "";
            try { msg = exc.getMessage(); } catch (Exception e) { /* ignore */ }
            throw new IOException(msg);
        }

        // The list is cleared only after a successful read, so a network error keeps the old list.
        // A non-numeric count then throws and leaves the list empty.
        settings.clearMethods();

        totalmethods = Integer.parseInt(getParam(s,"count"));
        for (i=0;i<totalmethods;i++) {
            entry = getParam(s,Integer.toString(i));
            name = entry.substring(0, entry.indexOf(";"));
            sLat = entry.substring(entry.indexOf(";") + 1);
            sLat = sLat.substring(0, sLat.indexOf(";"));
            rest = entry.substring(entry.indexOf(";") + 1);
            sCyr = rest.substring(rest.indexOf(";") + 1);
            settings.addMethod(Integer.toString(i), name, sLat, sCyr);
        }
        settings.ensureDefaultMethod();

        // Update timestamp
        s = getParam(s,"update");
        // Without an update value in the reply, the lu passed in is stored as the timestamp.
        if (!s.trim().equals("")) lu = s;
        settings.setValue(OptionsStore.lastUpdateKey, lu);

        // Save settings
        settings.save();
    }

    // --- HTTP ---

    /**
     * Performs an HTTP GET and returns the response text and the read error
     * (or null) as a two-element array.
     */
    private Object[] httpRequest(String url, String lu, boolean showDetails) throws IOException {
        // Connection and response-code errors are thrown. A failure while reading the body is
        // returned in element 1 next to whatever text was read.
        String sx;
        Object[] result = new Object[2];
        IOException error = null;
        url = url.trim();
        // Appends with '&', so the URL must already contain a query string; every caller's URL has
        // "?".
        url = url + "&lu=" + lu + "&sv=" + "1.26";

        connection = (HttpConnection)Connector.open(url);

        /* minimize canvas on sonyericsson */
        if (showDetails && StealthMSlite.platform == StealthMSlite.PLATFORM_SONYERICSSON && settings.getFlag(OptionsStore.minimizeOnSendKey)) {
            app.getDisplay().setCurrent(null);
        }

        connection.setRequestMethod(HttpConnection.GET);
        connection.setRequestProperty("User-Agent", "LorvaNex-lite 1.26 (" + System.getProperty("microedition.platform") + "; " + System.getProperty("microedition.encoding") + "; " + System.getProperty("microedition.locale") + ")");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // Forces the request to be sent. The status code is not checked, and the body is read
        // whatever it is.
        connection.getResponseCode();

        /* minimize again once the response has arrived */
        if (showDetails && StealthMSlite.platform == StealthMSlite.PLATFORM_SONYERICSSON && settings.getFlag(OptionsStore.minimizeOnSendKey)) {
            app.getDisplay().setCurrent(null);
        }

        InputStream inputStream = connection.openInputStream();

        // getLength may be -1 when the length is unknown; the value is only logged.
        int responseLength = (int)connection.getLength();
        if (settings.getFlag(OptionsStore.allErrorsKey)) StealthMSlite.AddDetails("\u0414\u043e\u0432\u0436\u0438\u043d\u0430 \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0456: " + Integer.toString(responseLength));

        int c;
        StringBuffer sb = new StringBuffer();
        if (settings.getFlag(OptionsStore.allErrorsKey)) StealthMSlite.AddDetails("\u0427\u0438\u0442\u0430\u044e \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u044c \u0441\u0435\u0440\u0432\u0435\u0440\u0443...");
        int totalbytes = 0;
        try {
            while ((c = inputStream.read()) != -1) {
                // Each byte becomes one char of value 0 to 255, the form decodeUtf8 expects.
                sb.append((char)c);
                totalbytes += 1;
                }
        }
        catch (IOException e) {
            // The error is kept, not thrown, so the stream and connection are still closed below.
            error = e;
            StealthMSlite.AddDetails("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0437\u0432'\u044f\u0437\u043a\u0443");
        }
        if (settings.getFlag(OptionsStore.allErrorsKey)) StealthMSlite.AddDetails("\u041f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043e " + Integer.toString(totalbytes) + " \u0431\u0430\u0439\u0442");
        sx = sb.toString();
        System.out.println(sx);
        inputStream.close();

        connection.close();
        // Cleared so the field never keeps a closed connection.
        connection = null;

        result[0] = sx;
        result[1] = error;
        return result;
    }

    // --- Parameter extraction ---

    public static String getParam(String data, String param) {
        // Example: getParam("sent=1&money=5", "money") returns "5". The value runs to the next '&'
        // or the end, and a missing key gives "".
        int pos;
        String valueToReturn;
        pos=data.indexOf(param + "=");
        if(pos<0) return "";
        data=data.substring(pos+param.length()+1);
        pos=data.indexOf("&");
        if(pos<0) pos=data.length();
        valueToReturn=data.substring(0, pos);
        return valueToReturn;
    }

    // --- Private helpers ---

    private boolean sendParts (String url, String id, String pass, String message, String from, String to, boolean translit, int charset, String prefix) {
        // The send stage adds exactly 50 to progress. Parts share it equally, and a top-up after
        // the loop covers any rounding or an early stop.
        boolean result = false;
        int sendProgress = 50;
        int prepareProgress = 10;
        String uselen;
        String uselen_ost;
        String useml;
        String usetranslit_int;
        String usetranslit_rus;
        String usetranslit_bool;
        String usetranslit_btrue;
        String mphone;

        mphone = settings.getValue(OptionsStore.myPhoneKey);

        // The translit flag is given in four forms, so the template can use whichever placeholder
        // style it needs.
        if (translit) {
            usetranslit_int = "1";	// int: 1 yes, 0 no
            usetranslit_rus = "0";	// int: 1 yes, 0 no
            usetranslit_bool = "yes";	// bool: yes/no
            usetranslit_btrue = "true";	// bool: true/false
        }
        else {
            usetranslit_int = "0";
            usetranslit_rus = "1";
            usetranslit_bool = "no";
            usetranslit_btrue = "false";
        }

        AppState.addProgress(prepareProgress);
        SmsSplitter ss = new SmsSplitter();

        // from.length() + 1 reserves room for the sender text and the newline added to each part.
        // The parts are read from AppState.parts[packs] down to parts[1].
        int packs = AppState.splitMessage(ss.convert(message, false, translit), from.length() + 1, charset);
        int progressPerPart = sendProgress/packs;
        int added = 0;

        String pn = StealthMSlite.getProgressNumber();
        for (int i = packs; i > 0; i--) {
            useml = from + "\n" + AppState.parts[i];
            // Example: charset 160 and a 45-char part give len 45 and leftlen 115.
            uselen_ost = Integer.toString(charset - useml.length());
            uselen = Integer.toString(useml.length());
            useml = buildSmsUrl(id, pass, to, mphone, useml, uselen, uselen_ost,
                                usetranslit_int, usetranslit_rus, usetranslit_bool,
                                usetranslit_btrue, url);
            // Appended after substitution, so the action is never URL-encoded.
            useml = useml + "&action=send";
            StringBuffer appBuffer = new StringBuffer("");
            appBuffer.append("(");
            appBuffer.append(i);
            appBuffer.append("/");
            appBuffer.append(packs);
            appBuffer.append("): ");
            appBuffer.append(methodName);
            // The label reads like "(2/3): " followed by the method name.
            StealthMSlite.setProgressNumber(pn, appBuffer.toString());
            // Reset before each attempt, so an exception leaves the part marked as failed.
            result = false;
            try {
                result = processResponse(useml, prefix);
            } catch (SecurityException e) {
                e.printStackTrace();
                StealthMSlite.AddDetails(prefix + ": \u041d\u0435\u043c\u0430\u0454 \u0434\u043e\u0441\u0442\u0443\u043f\u0443 \u0434\u043e \u0456\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443");
            } catch (IOException e) {
                e.printStackTrace();
                StealthMSlite.AddDetails(prefix + ": \u041f\u0440\u043e\u0431\u043b\u0435\u043c\u0438 \u0437 \u0456\u043d\u0442\u0435\u0440\u043d\u0435\u0442-\u0437'\u0454\u0434\u043d\u0430\u043d\u043d\u044f\u043c");
            } catch (Exception e) {
                StealthMSlite.AddDetails(prefix + ": \u041d\u0435\u0432\u0456\u0434\u043e\u043c\u0430 \u043f\u043e\u043c\u0438\u043b\u043a\u0430!");
                StealthMSlite.AddDetails(e.getMessage());
                e.printStackTrace();
            }
            // Sending stops at the first failed part, so lower-numbered parts are not sent.
            if (!result) break;
            AppState.addProgress(progressPerPart);
            added += progressPerPart;
        }
        // Example: with 3 parts, each adds 50/3 = 16, a total of 48, so 2 is added here; after an
        // early stop the whole remainder is added.
        if (added < sendProgress) AppState.addProgress(sendProgress-added);
        return result;
    }

    private String buildSmsUrl (
        String id, String pass, String to, String mphone,
        String useml, String uselen, String uselen_ost,
        String usetranslit_int, String usetranslit_rus,
        String usetranslit_bool, String usetranslit_btrue,
        String url
       ) {

        // Each value is URL-encoded before insertion, and only the first occurrence of each
        // placeholder is replaced.
        url = replacePlaceholder(url,"%len%",AppState.urlEncode(uselen));
        url = replacePlaceholder(url,"%leftlen%",AppState.urlEncode(uselen_ost));
        url = replacePlaceholder(url,"%itranslit%",AppState.urlEncode(usetranslit_int));
        url = replacePlaceholder(url,"%icyr%",AppState.urlEncode(usetranslit_rus));
        url = replacePlaceholder(url,"%ytranslit%",AppState.urlEncode(usetranslit_bool));
        url = replacePlaceholder(url,"%btranslit%",AppState.urlEncode(usetranslit_btrue));
        if (to.startsWith("+")) {
            // A leading '+' is removed from the recipient number.
            to = to.substring(1);
        }
        url = replacePlaceholder(url,"%phone%", AppState.urlEncode(to));
        url = replacePlaceholder(url,"%msg%", AppState.urlEncode(useml));
        url = replacePlaceholder(url,"%login%",AppState.urlEncode(id));
        url = replacePlaceholder(url,"%pass%", AppState.urlEncode(pass));
        url = replacePlaceholder(url,"%myphone%", AppState.urlEncode(mphone));

        return url;
    }

    /**
     * Replaces the first occurrence of pattern in p with r.
     */
    private static String replacePlaceholder(String p, String pattern, String r) {
        String newStr;
        int ins = p.indexOf(pattern);
        // A missing pattern returns the input unchanged. Example: ("a%x%b", "%x%", "1") gives
        // "a1b".
        if (ins < 0) return p;
        int lent = ins + pattern.length();
        String str1 = p.substring(0, ins);
        newStr = str1 + r + p.substring(lent, p.length());
        return newStr;
    }

    private boolean processResponse (String url, String prefix) throws Exception {
        Object[] obj;
        String s;
        boolean result = true;
        String lu = settings.getValue(OptionsStore.lastUpdateKey);
        if (lu.trim().equals("")) lu = "0000000";
        prefix = prefix.trim();
        // Newlines in the prefix are replaced by the NUL char, so each report stays on one line.
        prefix = prefix.replace('\n', '\0');

        obj = httpRequest(url, lu, true);
        // Only the text is checked. A stored read error shows up only as a short or empty body.
        s = (String)obj[0];

        // An empty body, including a read that failed before any byte arrived, counts as no answer
        // and a failed send.
        if (s.length() < 1) {
            StealthMSlite.AddDetails(prefix + ": \u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0430\u0454");
            result = false;
        }
        else if (!s.startsWith("?\n")) {
            StealthMSlite.AddDetails(prefix + ": \u041d\u0435\u0432\u0456\u0440\u043d\u0438\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0456");
            StealthMSlite.AddDetails(s);
            result = false;
        }
        else {
            s = s.substring(2);

            /* Check update */
            if (s.indexOf("update")>=0) {
                String newlu = getParam(s, "update");
                updateMethods(newlu);
                StealthMSlite.AddDetails(prefix + ": \u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u0443 \u0443\u0441\u043f\u0456\u0448\u043d\u043e \u043e\u043d\u043e\u0432\u043b\u0435\u043d\u043e");
                StealthMSlite.AddDetails(" \u041f\u043e\u0432\u0442\u043e\u0440\u0456\u0442\u044c \u0437\u0430\u043f\u0438\u0442, \u0431\u0443\u0434\u044c \u043b\u0430\u0441\u043a\u0430");
                result = false;
            } else {
                // Success depends only on "sent=1" appearing somewhere in the reply.
                result = s.indexOf("sent=1") >= 0;
                String res = getParam(s, "res");

                try {
                    // res arrives as byte-chars and is decoded here. If decoding fails, a fixed
                    // text is put in front of the raw value, which is still shown.
                    res = decodeUtf8(res);
                    System.out.println(res);
                } catch (Exception e) {
                    res = "\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0434\u0435\u043a\u043e\u0434\u0443\u0432\u0430\u043d\u043d\u044f UTF8!\n" + res;
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }

                String money = getParam(s,"money");
                String tsent = getParam(s,"tsent");
                if (res.trim().length() > 0) StealthMSlite.AddDetails(res);
                if (!result) {
                    // An explicit sent=0 gets a different message from a reply that has no sent
                    // value.
                    if (s.indexOf("sent=0") >= 0) {
                        StealthMSlite.AddDetails(prefix + ": \u041d\u0435 \u0432\u0456\u0434\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e");
                    }
                    else {
                        StealthMSlite.AddDetails(prefix + ": \u041f\u0440\u043e\u0431\u043b\u0435\u043c\u0438 \u0437\u0456 \u0437\u0432\u2019\u044f\u0437\u043a\u043e\u043c");
                    }
                } else {
                    StealthMSlite.AddDetails("\u0421\u044c\u043e\u0433\u043e\u0434\u043d\u0456 \u0432\u0456\u0434\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e: " + tsent + " SMS");
                    StealthMSlite.AddDetails("\u0417\u0430\u043b\u0438\u0448\u043e\u043a \u043d\u0430 \u0440\u0430\u0445\u0443\u043d\u043a\u0443: " + money);
                    StealthMSlite.AddDetails(prefix + ": \u0423\u0441\u043f\u0456\u0448\u043d\u043e");
                }
            }
        }

        return result;
    }
}
