package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Stand-in for the phone's JSR-75 PIM API, which no package serves: one contact list, "Contacts",
 * read from a text file of "name|number" lines. The file is the setting chatbox.phonebook
 * (default stubs/phonebook.txt).
 */
public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {"Contacts"} : new String[0];
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        Vector items = new Vector();
        String file = System.getProperty("chatbox.phonebook", "stubs/phonebook.txt");
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    int bar = line.indexOf('|');
                    if (bar > 0) {
                        items.addElement(new Contact(line.substring(0, bar).trim(), line.substring(bar + 1).trim()));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.getMessage());
        }
        return new PIMList(items);
    }
}
