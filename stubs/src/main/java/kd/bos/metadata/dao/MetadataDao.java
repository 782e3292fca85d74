// Stand-in for the host platform's metadata store: entities of the classpath metadata and those registered
// at run time.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;

public class MetadataDao {
    public static boolean checkNumber(String number) {
        return EntityMetadataCache.find(number) != null;
    }
}
