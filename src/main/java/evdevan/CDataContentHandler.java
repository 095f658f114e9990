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
        boolean use_cdata = XML_CHARS.matcher(new String(ch, start, length)).find();
        if (use_cdata) {
            super.startCDATA();
        }
        super.characters(ch, start, length);
        if (use_cdata) {
            super.endCDATA();
        }
    }
}
