package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Data kept in the record store by RecordStorage.
 */
public interface Saveable {
	/**
	 * No IOException is declared, so implementations handle stream errors themselves.
	 */
	void write(DataOutputStream out);

	void read(DataInputStream in);
}
