/*
 * Keeps small persistent data in the MIDP record store and reads length-prefixed images from a
 * stream. loadTable and saveTable store a string table as one record of alternating UTF key and
 * value strings, and loadRecord returns that single record raw. A StoreReader instance wraps a
 * stream and reads one image per call, with a two-byte big-endian length or three bytes when built
 * with long lengths. Load methods print failures to standard error and return what they have,
 * while image reads rethrow any failure unchecked.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class StoreReader {
    private DataInputStream input;
    private boolean wideLength;

    public StoreReader() {
    }

    /**
     * Returns an empty table when the store cannot be opened or does not hold exactly one record.
     * A failure midway keeps the pairs read so far.
     */
    public static Hashtable loadTable(String storeName) {
	Hashtable retVal = new Hashtable();
	RecordStore store = null;
	try {
	    store = RecordStore.openRecordStore(storeName, false);
	    RecordEnumeration records = store.enumerateRecords(null, null, false);

	    if (records.numRecords() != 1) {
		store.closeRecordStore();
		return retVal;
	    }

	    byte[] data = records.nextRecord();
	    if (data == null)
		    throw new NullPointerException();

	    DataInputStream in =
		    new DataInputStream(new ByteArrayInputStream(data));
	    while (in.available() != 0) {
		String key = in.readUTF();
		retVal.put(key, in.readUTF());
	    }
	    in.close();
	    store.closeRecordStore();
	} catch (Exception e) {
	    System.err.println(new StringBuffer("Store name: ").append(storeName).toString());
	    e.printStackTrace();
	} finally {
	    try {
		store.closeRecordStore();
	    } catch (Exception e) { }
	}
	return retVal;
    }

    /**
     * Deletes the existing records first, so a later loadTable finds exactly one record. Keys and
     * values are written in pairs in the table's enumeration order.
     */
    public static void saveTable(String storeName, Hashtable newTable) {
	RecordStore store = null;
	ByteArrayOutputStream byteOut;
	DataOutputStream dataOut;
	try {
	    store = RecordStore.openRecordStore(storeName, true);
	    RecordEnumeration records = store.enumerateRecords(null, null, false);

	    for (int i = 0; i < records.numRecords(); ++i) {
		store.deleteRecord(records.nextRecordId());
	    }
	    byteOut = new ByteArrayOutputStream();
	    dataOut = new DataOutputStream(byteOut);
	    for (Enumeration e=newTable.keys(); e.hasMoreElements(); ) {
		String key = (String) e.nextElement();
		dataOut.writeUTF(key);
		dataOut.writeUTF((String) newTable.get(key));
	    }
	    byte data[] = byteOut.toByteArray();
	    store.addRecord(data, 0, data.length);
	    store.closeRecordStore();
	} catch (Exception e) {
	    e.printStackTrace();
	    try {
		store.closeRecordStore();
	    } catch (Exception ce) { }
	}
    }

    /**
     * Returns null when the store cannot be opened or does not hold exactly one record; the
     * finally block still closes the store.
     */
    public static byte[] loadRecord(String storeName) {
	byte[] data = null;
	RecordStore store = null;
	try {
	    store = RecordStore.openRecordStore(storeName, false);
	    RecordEnumeration records = store.enumerateRecords(null, null, false);

	    if (records.numRecords() != 1) {
		return null;
	    }

	    data = records.nextRecord();
	    if (data == null)
		    throw new NullPointerException();
	} catch (Exception e) {
	    System.err.println(new StringBuffer("Store name: ").append(storeName).toString());
	    e.printStackTrace();
	} finally {
	    try {
		store.closeRecordStore();
	    } catch (Exception e) { }
	}
	return data;
    }

    public StoreReader(InputStream in) {
	this(in, false);
    }

    public StoreReader(InputStream in, boolean useLongLengths) {
	input = new DataInputStream(in);
	this.wideLength = useLongLengths;
    }

    public Image readImage() {
	return readImageData(input, wideLength);
    }

    /**
     * Length is big-endian: in wide mode the bytes 0x00 0x01 0x02 give 258, and in normal mode
     * 0x01 0x02 give 258. A zero length yields null rather than an image.
     */
    private static Image readImageData(DataInputStream imgIn, boolean wideLength) {
	try {
	    int length = wideLength ? imgIn.read() << 16 : 0;
	    length += (imgIn.read() << 8);
	    length += imgIn.read();
	    byte[] data = new byte[length];
	    imgIn.readFully(data);
	    Image image = null;
	    if (length != 0) {
		image = Image.createImage(data, 0, length);
	    }
	    return image;
	} catch (Throwable t) {
	    throw StoreReader.<RuntimeException>sneakyThrow(t);
	}
    }

    /**
     * Skips index images, each preceded by a two-byte length, then reads the next image with a
     * two-byte length as well.
     */
    public static Image skipAndReadImage(InputStream in, int index, boolean wideIndex)
				throws IOException {
	DataInputStream dIn = new DataInputStream(in);
	for (int i = 0; i < index; ++i) {
	    int length = 0;
	    length += (dIn.read() << 8);
	    length += dIn.read();
	    dIn.skipBytes(length);
	}
	return readImageData(dIn, false);
    }

    // rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The generic cast is unchecked, so the original throwable propagates as it is; the declared
	// RuntimeException return only lets callers write throw.
	throw (T) thrown;
    }
}
