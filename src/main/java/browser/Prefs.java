/*
 * Keeps settings as a table of string keys and arbitrary objects, stored with Java object
 * serialization. The file holds an int count followed by that many key and value pairs. Load reads
 * this layout and save writes it again. Save writes to the file name remembered by the last load.
 */
package browser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Prefs {

	static Logger logger = LoggerFactory.getLogger(Prefs.class);

	Hashtable<String, Object> table = new Hashtable<String, Object>();
	String fileName = null;

	public Object get(String key) {
		return table.get(key);
	}

	/**
	 * A missing key and a key stored with a null value both give the default.
	 */
	public Object get(String key, Object defaultValue) {
		Object o = table.get(key);

		if (o == null)
			o = defaultValue;

		return o;
	}

	public void put(String key, Object value) {
		table.put(key, value);
	}

	public void load(String f) {
		fileName = f;
		// The table is replaced before reading, so a missing file leaves it empty. A read error
		// part way through keeps the pairs read up to that point.
		table = new Hashtable<String, Object>();
		try {
			FileInputStream fis = new FileInputStream(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);

			int count = ois.readInt();
			for (int i = 0; i < count; i++) {
				String key = (String) ois.readObject();
				Object value = ois.readObject();
				table.put(key, value);
			}
			
  		ois.close();
  		fis.close();
  		
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ex) {
			logger.error(ex.getMessage());
		} catch (ClassNotFoundException e) {
			logger.error(e.getMessage());
		}

	}

	public void save() {
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			Enumeration keys = table.keys();
			// The count is written first because load reads it to know how many pairs follow.
			oos.writeInt(table.size());

			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				Object value = table.get(key);
				
				oos.writeObject(key);
				oos.writeObject(value);
			}
			oos.close();
			fos.close();
		} catch (FileNotFoundException fnfe) {
			logger.error(fnfe.getMessage());
		} catch (IOException ex) {
			logger.error(ex.getMessage());
		}

	}

}
