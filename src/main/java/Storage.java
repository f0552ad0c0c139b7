import javax.microedition.rms.RecordStore;

/**
 * Saved records: one RMS record store a name, holding the data as its one record.
 */
public final class Storage {

    public static void save(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record ids in a new RMS store start at 1, so the first save creates record 1 and
            // every later save overwrites it in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns null when there is no store of that name. */
    public static byte[] load(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // A store that exists but holds no record also yields null, as does any exception.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
