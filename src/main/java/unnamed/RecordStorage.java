/*
 * Keeps one record store whose record 1 holds the serialized state of every registered Saveable.
 * The constructor creates the store and an empty record 1 if they are absent, and each later call
 * opens the store, does its work and closes it again. save writes all items in registration order
 * into one byte stream, and restore reads them back in that same order, so items must be
 * registered identically before either call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
	public static RecordStorage instance = null;
	public RecordStore store;
	public Vector items;

	private RecordStorage() {
		this.items = new Vector();

		try {
			this.store = RecordStore.openRecordStore("RPS", true);
		} catch (Exception e) {
			this.store = null;
			e.printStackTrace();
			return;
		}

		try {
			// Record 1 must exist before save, because setRecord only replaces an existing record.
			if (this.store.getNumRecords() < 1) {
				this.store.addRecord(null, 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			this.store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static RecordStorage getInstance() {
		if (instance == null) {
			instance = new RecordStorage();
		}

		return instance;
	}

	/**
	 * Returns true only when record 1 exists and holds at least one byte; a store that cannot be
	 * opened or an empty record yields false.
	 */
	public final boolean hasSavedData() {
		try {
			this.store = RecordStore.openRecordStore("RPS", false);
		} catch (Exception e) {
			return false;
		}

		ByteArrayInputStream bais = null;

		try {
			byte[] data = this.store.getRecord(1);
			if (data != null) {
				bais = new ByteArrayInputStream(data);
			}
		} catch (Exception e) {
			;
		}

		boolean b = false;
		if (bais != null) {
			b = bais.read() != -1;

			try {
				bais.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			this.store.closeRecordStore();
		} catch (Exception e) {
			;
		}

		return b;
	}

	public final void register(Saveable saveable) {
		this.items.addElement(saveable);
	}

	public final void save() {
		try {
			this.store = RecordStore.openRecordStore("RPS", false);
		} catch (Exception e) {
			this.store = null;
			e.printStackTrace();
			return;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		for (int i = 0; i < this.items.size(); ++i) {
			// Every writer wraps the same buffer, so the items' bytes follow one another with no
			// separators or lengths.
			DataOutputStream dos = new DataOutputStream(baos);
			((Saveable) this.items.elementAt(i)).write(dos);
		}

		try {
			this.store.setRecord(1, baos.toByteArray(), 0, baos.size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			this.store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void restore() {
		try {
			this.store = RecordStore.openRecordStore("RPS", false);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		ByteArrayInputStream bais = null;

		try {
			byte[] data = this.store.getRecord(1);
			bais = new ByteArrayInputStream(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < this.items.size(); ++i) {
			DataInputStream dis = new DataInputStream(bais);
			((Saveable) this.items.elementAt(i)).read(dis);
		}

		try {
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			this.store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Drops the singleton, so the next getInstance reopens the store with an empty item list.
	 */
	public static void reset() {
		instance = null;
	}
}
