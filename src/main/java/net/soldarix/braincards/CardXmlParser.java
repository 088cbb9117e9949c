package net.soldarix.braincards;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The fields are shared across calls, so one instance serves one parse or generate at a time.
 */
public class CardXmlParser {
    private StringBuilder txt_ = new StringBuilder();
    private CardRepo.SerializedCard card_;
    private String text_;
    private void throwUnsupported() throws XmlPullParserException {
        throw new XmlPullParserException("Unsupported format");
    }
    public List<CardRepo.SerializedCard> parse(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // This stays null until the cards tag is seen; any other start tag before it throws.
        List<CardRepo.SerializedCard> cardVector = null;
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = xpp.getName();
            switch(eventType) {
                case XmlPullParser.START_TAG:
                    text_ = "";  // an empty side has no text event
                    if (name.equalsIgnoreCase("cards")) {
                        String version = xpp.getAttributeValue(null, "version");
                        // Only version "1" is accepted, compared without case.
                        if (version == null || false == version.equalsIgnoreCase("1")) {
                            throwUnsupported();
                        }
                        cardVector = new ArrayList<CardRepo.SerializedCard>();
                    } else if (cardVector == null) {
                        throwUnsupported();  // content before the cards tag
                    } else if (name.equalsIgnoreCase("card")) {
                        card_ = new CardRepo.SerializedCard();
                        card_.id = -1; // indicated new card
                    }
                    break;
                case XmlPullParser.TEXT:
                    // text_ holds the text read since the latest start tag, so each closing flip
                    // or flop tag takes the text read just before it. The parser has already
                    // decoded the entities.
                    text_ = xpp.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("card")) {
                        if (cardVector == null) {
                            throwUnsupported();  // unsupported format version
                        }
                        if (card_.flip == null || card_.flop == null) {
                            throwUnsupported();  // a card needs both sides
                        }
                        cardVector.add(card_);
                    } else if (name.equalsIgnoreCase("flip")) {
                        card_.flip = new CardRepo.SerializedCardSide();
                        card_.flip.data = text_;
                        card_.flip.version = CardFactory.SIDE_VERSION_1;
                    } else if (name.equalsIgnoreCase("flop")) {
                        card_.flop = new CardRepo.SerializedCardSide();
                        card_.flop.data = text_;
                        card_.flop.version = CardFactory.SIDE_VERSION_1;
                    }
                    break;
            }
            eventType = xpp.next();
        }
        if (cardVector == null) {
            throwUnsupported();  // The cards tag was not found
        }
        return cardVector;
    }
    public void generateXml(Collection<CardRepo.SerializedCard> cards, OutputStream os) throws IOException {
        try {
            // Output is UTF-8 to match the declaration written below. The stream is not closed
            // here, so os stays open for the caller.
            PrintStream ps = new PrintStream(os, true, "UTF-8");
            ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            ps.print("<cards version=\"1\">\n");
            for (CardRepo.SerializedCard card : cards) {
                ps.print("  <card>\n");
                ps.print("    <flip>");
                txt_.setLength(0);
                txt_.append(card.flip.data);
                ps.print(escapeXMLChars(txt_));
                ps.print("</flip>\n");
                ps.print("    <flop>");
                txt_.setLength(0);
                txt_.append(card.flop.data);
                ps.print(escapeXMLChars(txt_));
                ps.print("</flop>\n");
                ps.print("  </card>\n");
            }
            ps.print("</cards>\n");
            // PrintStream keeps write errors to itself, so they are asked for here.
            if (ps.checkError()) {
                throw new IOException("Writing the cards failed");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    public static void replaceAll(StringBuilder sb, String find, String replace) {
        int i = sb.indexOf(find);
        while (i != -1) {
            sb.replace(i, i + find.length(), replace);
            // The search resumes after the replacement so it never matches its own output, e.g. in
            // "a&b" the search resumes at index 6, past "&amp;".
            i += replace.length();
            i = sb.indexOf(find, i);
        }
    }
    /**
     * sb is changed in place, and its final content is returned.
     */
    public static String escapeXMLChars(StringBuilder sb) {
        // & must be replaced first so the introduced entities are not escaped again
        replaceAll(sb,  "&", "&amp;");
        replaceAll(sb, "'", "&apos;");
        replaceAll(sb, "\"", "&quot;");
        replaceAll(sb, "<", "&lt;");
        replaceAll(sb, ">", "&gt;");
        return sb.toString();
    }
    public static String unescapeXMLChars(StringBuilder sb) {
        replaceAll(sb, "&amp;", "&");
        replaceAll(sb, "&apos;", "'");
        replaceAll(sb, "&quot;", "\"");
        replaceAll(sb, "&lt;", "<");
        replaceAll(sb, "&gt;", ">");
        return sb.toString();
    }
}
