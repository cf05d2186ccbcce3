/*
 * Reads whole class-path resources into byte arrays and keeps record stores that hold one record
 * each, opening and closing a store on every read or write.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Class-path resources, and record stores that each hold one record.
 */
public class DataStore {

    public static byte[] loadResource(String path) throws IOException {
        InputStream stream = DataStore.class.getResourceAsStream(path);
        // getResourceAsStream gives null for a missing resource, and that is raised as an
        // IOException carrying the path.
        if (stream == null) {
            throw new IOException(path);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            for (int count = stream.read(buffer); count != -1; count = stream.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            stream.close();
        }
    }

    /**
     * Throws when there is no such store.
     */
    public static byte[] readRecord(String name) throws RecordStoreException {
        // Opened without create, so a missing store raises RecordStoreNotFoundException.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * The store's one record is its first, so it keeps id 1 when it is replaced.
     */
    public static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // An empty store takes the data as its first record, which readRecord then finds as id
            // 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
