package app.protocol;

import java.util.List;

/**
 * Built only after every record has been read to its end.
 */
public class ReadingBatch {

	// The readings are not kept
	public ReadingBatch(List<Readings> list) {
	}

}
