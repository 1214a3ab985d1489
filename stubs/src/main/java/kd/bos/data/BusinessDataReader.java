// Stand-in of the host platform's BusinessDataReader: loads copies of saved objects from the in-memory DataStore.
package kd.bos.data;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {

    /** Copies of the saved objects with those primary keys, in the keys' order; missing ones are left out. */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        return Arrays.stream(pks).map(pk -> DataStore.load(type.getName(), pk)).filter(Objects::nonNull).toArray();
    }
}
