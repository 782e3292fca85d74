// Stand-in for the host platform's id-set factory; the serialized form is the ids joined by commas.
package kd.bos.framework.gray;

import java.io.IOException;
import java.util.stream.Collectors;

public class LongIdSetFactory {
    public static LongIdSet createLong() {
        return new LongIdSet();
    }

    public static String seriablize(LongIdSet set) throws IOException {
        return set.ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    public static LongIdSet deSeriablize(String text) throws IOException {
        LongIdSet set = new LongIdSet();
        for (String id : text.split(",")) {
            if (!id.trim().isEmpty()) {
                try {
                    set.add(Long.valueOf(id.trim()));
                } catch (NumberFormatException e) {
                    throw new IOException("not an id set: " + text, e);
                }
            }
        }
        return set;
    }
}
