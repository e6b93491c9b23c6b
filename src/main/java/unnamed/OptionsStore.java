/*
 * Keeps the application's options and its list of methods in memory and mirrors them to two record
 * stores, each holding one record with ID 1. The constructor reads the methods from "UNnewMethods"
 * and sorts them by ID, then reads the options from "Options" and fills in defaults. save writes
 * both back in the same layouts. Options are string pairs in a Hashtable, with booleans held as
 * "1" or "0" through setFlag and getFlag. Each method is a StringMap of string pairs, and
 * getMethodNames serves a cached list of their names that addMethod and clearMethods drop.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class OptionsStore {
    /**
     * Method maps in list order; after loading they are sorted by ID, while addMethod appends at
     * the end.
     */
    private Vector methods;
    /**
     * Option key to value; every value put here is a String, which save and getValue cast back to.
     */
    private Hashtable options;

    private RecordStore optionsRecords;
    private RecordStore methodRecords;

    public static String countryKey = "Country";
    public static String translitKey = "Translit";

    public static String unIdKey = "UN_ID";
    public static String unPassKey = "UN_Pass";
    public static String defMethodKey = "UN_DefMethod";
    public static String unFromKey = "UN_From";
    public static String myPhoneKey = "UN_MyPhone";

    public static String symbolCounterKey = "SymbolCounter";

    public static String menuStartKey = "MenuStart";

    public static String lastUpdateKey = "LastUpdate";
    public static String firstRunKey = "FirstRun";

    public static String allErrorsKey = "AllErrors"; // показ всіх помилок
    public static String minimizeOnSendKey = "MinimizeOnSend"; // згортати при відправці
    public static String showBackOnSendFormKey = "ShowBackOnSendForm"; // показувати "Назад" на формі відправки

    // Початкова місткість таблиці одного методу
    public static int hashCapacity = 4;

    /**
     * Names of the methods in list order, or null when the list must be rebuilt; addMethod and
     * clearMethods reset it to null.
     */
    private Vector nameCache = null;

    /**
     * Points the default-method option at the first method's name when the stored name matches no
     * method, which includes a missing option since getValue then gives "". It needs at least one
     * method, because with an empty list elementAt(0) throws.
     */
    public final void ensureDefaultMethod() {
        String currentMethod = this.getValue(OptionsStore.defMethodKey);
        if (this.indexOfMethod(currentMethod) < 0) {
            StringMap firstMethod = (StringMap) this.methods.elementAt(0);
            String firstName = (String) firstMethod.get("Name");
            this.setValue(OptionsStore.defMethodKey, firstName);
        }
    }

    /**
     * Removes from the front until empty, then drops the name cache so getMethodNames does not
     * keep returning the old names.
     */
    public final void clearMethods() {
        while (this.methods.size() > 0)
            this.methods.removeElementAt(0);

        this.nameCache = null;
    }

    /**
     * Appends a method with exactly the keys ID, Name, sLat and sCyr; it is not sorted into place.
     * A duplicate Name becomes another entry, which findMethod and indexOfMethod never reach
     * because both stop at the first match.
     */
    public final void addMethod(String ID, String Name, String sLat, String sCyr) {
        StringMap m = new StringMap(hashCapacity);
        m.put("ID", ID);
        m.put("Name", Name);
        m.put("sLat", sLat);
        m.put("sCyr", sCyr);
        this.methods.addElement(m);

        this.nameCache = null;
    }

    /**
     * Linear search for the first method whose Name equals the argument. method is reset to null
     * on each miss, so running off the end returns null rather than the last method checked.
     */
    public final StringMap findMethod(String Name) {
        StringMap method = null;
        int i = 0;

        while (i < this.methods.size()) {
            method = (StringMap) this.methods.elementAt(i);
            if (method.getStringOrEmpty("Name").equals(Name)) break;
            method = null;
            i++;
        }
        return method;
    }

    // Знаходить індекс методу з Name == name, або повертає -1
    private int indexOfMethod(String name) {
        int idx = -1;
        for (int i = 0; i < methods.size(); i++) {
            StringMap m = (StringMap) methods.elementAt(i);
            String mName = (String) m.get("Name");
            if (mName.equals(name)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public OptionsStore() {
        // Спершу завантажуємо методи
        this.methods = new Vector();

        int i;
        Vector methodIds = new Vector();

        try {
            methodRecords = RecordStore.openRecordStore("UNnewMethods", true);
            // A next record ID of 1 means no record was ever added, so a record with a count of
            // "0" is written first; methods is still empty here, making size() 0. The loop adds
            // records until ID 1 exists, and setRecord then rewrites that record.
            if (methodRecords.getNextRecordID() <= 1) {
                ByteArrayOutputStream out1 = new ByteArrayOutputStream();
                DataOutputStream bytes1 = new DataOutputStream(out1);
                bytes1.writeUTF(Integer.toString(this.methods.size()));
                byte[] record1 = out1.toByteArray();

                while (methodRecords.getNextRecordID() <= 1)
                    methodRecords.addRecord(record1, 0, record1.length);

                methodRecords.setRecord(1, record1, 0, record1.length);
                bytes1.close();
                out1.close();
            }

            // читаємо
            byte[] record = methodRecords.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream bytes = new DataInputStream(bais);
            // The method count is stored as a decimal string, while each method's key count below
            // is a plain int; save writes the same mix.
            int size = Integer.parseInt(bytes.readUTF());

            for (i = 0; i < size; ++i) {
                try {
                    StringMap m = new StringMap(hashCapacity);
                    int numKeys = bytes.readInt();
                    // A method stored without an ID key sorts under " ". A space compares below
                    // digits and letters, so such a method ends up ahead of methods with ordinary
                    // IDs.
                    String methodID = " ";
                    for (int j = 0; j < numKeys; ++j) {
                        String key = bytes.readUTF();
                        String value = bytes.readUTF();
                        if (key.equals("ID"))
                            methodID = value;

                        // Every stored pair is kept, so loaded methods may hold keys beyond the
                        // four that addMethod sets.
                        m.put(key, value);
                    }

                    bytes.close();
                    // methodIds and methods are appended together only after all pairs of a method are
                    // read. A method that fails partway is left out of both, so the two stay
                    // aligned.
                    methodIds.addElement(methodID);
                    methods.addElement(m);
                } catch (Exception e) {
                    // ігнорувати невідновлені методи
                }
            }
        } catch (Exception e) {
            // залишаємо список методів порожнім
        }
        try {
            methodRecords.closeRecordStore();
        } catch (Exception e) {
            // the store was not opened
        }

        // Просте сортування методів за ID
        try {
            int i2;
            // This is an exchange sort on the ID string, so it is lexicographic: "10" sorts before
            // "9". Every swap is done in both vectors so that methodIds[i] stays the ID of methods[i].
            for (i = 0; i < methods.size(); ++i) {
                for (i2 = i; i2 < methods.size(); ++i2) {
                    if (((String) methodIds.elementAt(i)).compareTo((String) methodIds.elementAt(i2)) > 0) {
                        Object th = methods.elementAt(i);
                        methods.setElementAt(methods.elementAt(i2), i);
                        methods.setElementAt(th, i2);

                        th = methodIds.elementAt(i);
                        methodIds.setElementAt(methodIds.elementAt(i2), i);
                        methodIds.setElementAt(th, i2);
                    }
                }
            }
        } catch (Exception e) {
            // ігнорувати помилку сортування
        }
        System.gc();

        // Завантаження Options
        this.options = new Hashtable();
        try {
            // createIfNecessary is false, so a missing store throws and the catch below installs
            // the defaults. The same happens when reading fails partway, and pairs already read
            // then stay unless a default overwrites them.
            this.optionsRecords = RecordStore.openRecordStore("Options", false);
            byte[] record = this.optionsRecords.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream bytes = new DataInputStream(bais);
            int numKeys = bytes.readInt();
            for (i = 0; i < numKeys; ++i) {
                String key = bytes.readUTF();
                String value = bytes.readUTF();
                options.put(key, value);
            }
            bytes.close();
            optionsRecords.closeRecordStore();
        } catch (Exception e) {
            // Налаштування за замовчуванням
            this.setValue(countryKey, "+3");
            this.setFlag(translitKey, true);

            this.setValue(unIdKey, "");
            this.setValue(unPassKey, "");
            // This name may match no loaded method; ensureDefaultMethod replaces it with the first
            // method's name when called.
            this.setValue(defMethodKey, "sms777");
            this.setValue(unFromKey, "");
            this.setValue(myPhoneKey, "");

            this.setFlag(symbolCounterKey, false);
            this.setFlag(menuStartKey, true);

            this.setFlag(allErrorsKey, false);
            this.setFlag(minimizeOnSendKey, true);
            this.setFlag(showBackOnSendFormKey, false);
        }

        // A record read from the store may lack these three flags, so they get the same defaults
        // here. On the default path they are already set and these checks do nothing.
        if (!options.containsKey(allErrorsKey)) {
            this.setFlag(allErrorsKey, false);
        }
        if (!options.containsKey(minimizeOnSendKey)) {
            this.setFlag(minimizeOnSendKey, true);
        }
        if (!options.containsKey(showBackOnSendFormKey)) {
            this.setFlag(showBackOnSendFormKey, false);
        }

        System.gc();
    }

    /**
     * Writes the options, then the methods. A failure while writing the options is printed and the
     * methods are still saved, but if either store cannot be opened the rest of save is skipped.
     */
    public final void save() {
        try {
            this.optionsRecords = RecordStore.openRecordStore("Options", true);
        } catch (RecordStoreException rse2) {
            // пропустити збереження
            return;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream bytes = new DataOutputStream(out);

        byte[] record;
        String key;
        String value;

        // cfVersion becomes an ordinary option: it is counted in size(), written with the rest,
        // and read back as a plain key on the next load.
        this.options.put("cfVersion", "001");

        try {
            // Layout matches the constructor's reader: an int pair count, then key and value UTF
            // strings. They come in whatever order the Hashtable enumerates them, which does not
            // matter because each pair is put back by key.
            bytes.writeInt(options.size());
            Enumeration opkeys = options.keys();
            while (opkeys.hasMoreElements()) {
                key = (String) opkeys.nextElement();
                value = (String) options.get(key);
                bytes.writeUTF(key);
                bytes.writeUTF(value);
            }

            record = out.toByteArray();
            // A new store has no record 1 yet, so one is added before setRecord rewrites it; later
            // saves only replace that record.
            if (this.optionsRecords.getNextRecordID() <= 1)
                this.optionsRecords.addRecord(record, 0, record.length);
            
            this.optionsRecords.setRecord(1, record, 0, record.length);
            bytes.close();
            this.optionsRecords.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();

        // Зберігаємо методи
        try {
            methodRecords = RecordStore.openRecordStore("UNnewMethods", true);
        } catch (RecordStoreException rse2) {
            // пропустити збереження методів
            return;
        }

        try {
            ByteArrayOutputStream out3 = new ByteArrayOutputStream();
            DataOutputStream bytes3 = new DataOutputStream(out3);
            // The count goes out as a decimal string, then each method follows as an int pair
            // count and its pairs, the layout the constructor parses.
            bytes3.writeUTF(Integer.toString(this.methods.size()));

            for (int i = 0; i < this.methods.size(); ++i) {
                StringMap m = (StringMap) this.methods.elementAt(i);

                // The int written here must equal the number of pairs that follow, since the
                // reader uses it to know where the next method starts.
                bytes3.writeInt(m.size());
                Enumeration mkeys = m.keys();

                while (mkeys.hasMoreElements()) {
                    key = (String) mkeys.nextElement();
                    value = (String) m.get(key);
                    bytes3.writeUTF(key);
                    bytes3.writeUTF(value);
                }
            }

            record = out3.toByteArray();
            // As with the options, this makes sure record 1 exists so that setRecord can replace
            // it.
            while (methodRecords.getNextRecordID() <= 1)
                methodRecords.addRecord(record, 0, record.length);
            
            methodRecords.setRecord(1, record, 0, record.length);
            bytes3.close();
            out3.close();
            methodRecords.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Builds the list once from each method's Name in order, then returns that same Vector on
     * later calls. Callers therefore share one object, and it is replaced by a fresh Vector after
     * the next addMethod or clearMethods.
     */
    public final Vector getMethodNames() {
        if (this.nameCache == null) {
            this.nameCache = new Vector(this.methods.size());
            for (int i = 0; i < this.methods.size(); i++) {
                StringMap method = (StringMap) this.methods.elementAt(i);
                this.nameCache.addElement(method.getStringOrEmpty("Name"));
            }
        }
        return this.nameCache;
    }

    /**
     * Stores true as "1" and false as "0", the strings getFlag parses.
     */
    public final void setFlag(String key, boolean ourFlag) {
        int optFlag = 1;
        if (!ourFlag)
            optFlag = 0;

        this.options.put(key, Integer.toString(optFlag));
    }

    /**
     * Starts from 1, so a missing key (parseInt of null throws) or a non-number reads as true.
     * Only a stored number equal to 1 is true, so "0" and "2" both read false.
     */
    public final boolean getFlag(String key) {
        int optFlag = 1;
        try {
            optFlag = Integer.parseInt((String) this.options.get(key));
        } catch (Exception e) {
            // якщо помилка – прапорець залишається "1", тобто true
        }

        return optFlag == 1;
    }

    public final void setValue(String key, String ourValue) {
        this.options.put(key, ourValue);
    }

    /**
     * Never returns null: a missing key gives "", and a null key, on which Hashtable.get throws,
     * is caught and also gives "".
     */
    public final String getValue(String key) {
        String optValue = "";
        try {
            optValue = (String) this.options.get(key);
        } catch (Exception e) {
            // ігнорувати
        }

        if (optValue == null)
            optValue = "";

        return optValue;
    }
}
