import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class ConfigLoader {
    /**
     * Maps section name to String[] of its non-blank lines, with variables expanded.
     */
    public Hashtable sections = new Hashtable();

    /**
     * This buffer is shared and reused on each expandVariables call, so the class must not be used
     * from several threads at once.
     */
    public StringBuffer output = new StringBuffer();

    // The app locale, for example: en_US
    public String locale = null;

    // Creates an empty loader.
    public ConfigLoader() {
    }

    // Loads the contents of the file argument, with the given midlet
    // application for retrieving variables.
    // Throws IOException if it cant read the file.
    public ConfigLoader(MIDlet midlet, String filename) throws IOException {
        load(midlet, filename);
    }

    // Loads the contents of the file argument, with the given midlet
    // application for retrieving variables.
    // Throws IOException if it cant read the file.
    public void load(MIDlet midlet, String filename) throws IOException {
        int counter = 0;
        int startOfLine = 0;
        String workingSectionName = null;
        String line = null;
        String str = null;
        Vector lines = new Vector();

        str = readUtf8(filename);

        // Save the app locale, which is the file name
        locale = baseName(filename);

        // Build this into the hashtable
        for (;;) {
            counter = str.indexOf("\n", counter);
            // counter - 1 drops the carriage return of a CRLF line end; a bare LF ends the line at
            // counter.
            line = str.substring(startOfLine, (counter == -1) ? str
                    .length() : str.charAt(counter - 1) == '\r' ? counter - 1 : counter);

            // The final line has no newline, so it is added here before the section is flushed at
            // the end of the text.
            if (counter == -1 && workingSectionName != null && line != null
                    && line.trim().length() > 0) {
                // Skip blank lines
                lines.addElement(expandVariables(line, midlet));
            }

            // Reaching the end of text also flushes, so the last section is stored; a section with
            // no lines is never stored.
            if ((line.startsWith("[") && line.endsWith("]"))
                    || counter == -1) {
                if (workingSectionName != null && lines.size() > 0) {
                    String[] sectionLines = new String[lines.size()];
                    lines.copyInto(sectionLines);
                    sections.put(workingSectionName, sectionLines);
                    lines = new Vector();
                }

                if (counter == -1)
                    break;

                // Lines under [version] or [ignore] are dropped because workingSectionName is
                // null.
                if (line.equals("[version]") || line.equals("[ignore]")) {
                    workingSectionName = null;
                } else {
                    workingSectionName = line.substring(1,
                            line.length() - 1);
                    lines = new Vector();
                }
            } else {
                // Skip blank lines
                if (workingSectionName != null && line != null
                        && line.trim().length() > 0) {
                    lines.addElement(expandVariables(line, midlet));
                }
            }
            // This skips the newline; after the last line counter is -1 and the loop has already
            // ended.
            startOfLine = ++counter;
        }

    }

    // Returns the filename shorn of its path and extension.
    public String baseName(String filename) {
        if (filename.indexOf('/') != -1) {
            filename = filename.substring(filename.lastIndexOf('/') + 1,
                    filename.length());
        }
        if (filename.indexOf('.') != -1) {
            filename = filename.substring(0, filename.indexOf('.'));
        }
        return filename;
    }

    // Reads the contents of a single file and decodes it from UTF-8.
    // Returns the text starting at the first section header.
    public String readUtf8(String filename) throws IOException {
        byte[] bin = readResource(filename);

        // Make sure we got some data read
        if (bin == null)
            throw new IOException("resource not found: " + filename);

        // Decode the UTF-8 bytes into characters; on malformed input fall
        // back to the platform's default encoding
        int len = bin.length;
        char[] chin = new char[len];
        int s = 0;
        int c = 0;
        while (true) {
            if (c >= len)
                break;
            int b1 = bin[c++] & 0xFF;
            // Only 1 to 3 byte sequences are decoded; a stray continuation byte or 4 byte lead
            // falls back to decoding the whole file with the default encoding, header skip
            // included.
            switch (b1 >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // 0xxxxxxx
                chin[s++] = (char) b1;
                break;
            case 14:
                // 1110 xxxx
                // 10 xxxxxx
                // 10 xxxxxx
                c += 2;
                if (c > len)
                    return new String(bin, 0, len);
                // These bytes are not masked, but the 0xC0 test and 0x3F masks only look at the
                // low bits, so sign extension does no harm.
                int b2 = bin[c - 2];
                int b3 = bin[c - 1];
                if ((b2 & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80)
                    return new String(bin, 0, len);
                chin[s++] = (char) (((b1 & 0x0F) << 12) | ((b2 & 0x3F) << 6) | ((b3 & 0x3F) << 0));
                break;
            case 12:
            case 13:
                // 110x xxxx
                // 10 xxxxxx
                c += 1;
                if (c > len)
                    return new String(bin, 0, len);
                b2 = bin[c - 1];
                if ((b2 & 0xC0) != 0x80)
                    return new String(bin, 0, len);
                chin[s++] = (char) (((b1 & 0x1F) << 6) | ((b2 & 0x3F) << 0));
                break;
            default:
                return new String(bin, 0, len);
            }
        }

        // Skip everything before the first section header
        int charstart = 0;
        // Anything before the first '[', such as a byte order mark, is dropped; with no '[' the
        // result is empty.
        while (charstart < s && chin[charstart] != '[')
            charstart++;

        return new String(chin, charstart, s - charstart);

    }

    // Reads the data from a single file and returns it as a byte
    // array, or null if the data couldn't be read.
    public byte[] readResource(String filename) {
        InputStream is = null;
        ByteArrayOutputStream bytes = null;
        try {
            is = getClass().getResourceAsStream(filename);
            // Was the file found?
            if (is != null) {
                bytes = new ByteArrayOutputStream();
                // Reading one byte at a time is slow but needs no extra buffer; any exception
                // gives null, which readUtf8 reports as not found.
                int data = is.read();
                while (data >= 0) {
                    bytes.write(data);
                    data = is.read();
                }
                return bytes.toByteArray();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (bytes != null) {
                    bytes.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    // With ${<variable>} and the midlet app to retrieve the
    // variable value from, returns the variable contents
    // substituted into the given string. If not found, nothing
    // is inserted.
    public String expandVariables(String input, MIDlet application) {
        int counter = 0;
        int startVariable = -1;
        int endVariable = -1;
        String variable = null;
        String value = null;

        output.setLength(0);

        while (true) {
            // Keep advancing within the input until we run out of
            // variables. Then copy out the rest of it.
            startVariable = input.indexOf("${", counter);

            if (startVariable == -1) {
                output.append(input.substring(counter));
                break;
            }

            output.append(input.substring(counter, startVariable));

            endVariable = input.indexOf("}", startVariable);
            if (endVariable == -1) {
                // An unclosed ${ is copied through unchanged.
                output.append(input.substring(startVariable));
                break;
            }

            // Lookup the variable, and read the value
            variable = input.substring(startVariable + 2, endVariable);

            // An application property takes priority over the built-in app.locale; an unknown name
            // expands to nothing.
            if (application != null
                    && application.getAppProperty(variable) != null) {
                value = application.getAppProperty(variable);
                output.append(value);
            } else if (variable.equals("app.locale")) {
                // Since we didnt find that property and it matches our locale
                output.append(locale);
            }
            counter = endVariable + 1;
        }

        return output.toString();
    }

    // Returns the content of a given section, or a single "null: <name>"
    // entry if the section doesn't exist.
    public String[] getSection(String sectionName) {
        try {
            if (sectionName == null)
                throw (new NullPointerException("key is null"));
            // A missing section returns a placeholder array, never null, so callers can show it
            // directly.
            if (sections.get(sectionName) == null) {
                return new String[] { "null: " + sectionName };
            }
            return (String[]) sections.get(sectionName);
        } catch (Exception e) {
            return new String[] { "error: " + sectionName };
        }
    }
}
