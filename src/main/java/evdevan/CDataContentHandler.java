package evdevan;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

import com.sun.xml.txw2.output.XMLWriter;

// SAX handler used by Config.save: writes the marshalled XML, text holding XML special characters in CDATA sections
public class CDataContentHandler extends XMLWriter {

    private static final Pattern XML_CHARS = Pattern.compile("[<>&]");

    public CDataContentHandler(Writer writer, String encoding) throws IOException {
        super(writer, encoding);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        String text = new String(ch, start, length);
        if (!XML_CHARS.matcher(text).find()) {
            super.characters(ch, start, length);
            return;
        }
        // "]]>" cannot stand in one CDATA section: it is cut between two
        for (String part : text.split("(?<=\\]\\])(?=>)")) {
            super.startCDATA();
            super.characters(part.toCharArray(), 0, part.length());
            super.endCDATA();
        }
    }
}
