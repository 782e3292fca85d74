// Stand-in for the host platform's multi-language enum text.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String description, String key, String project) {
        this.description = description;
        this.key = key;
        this.project = project;
    }

    /**
     * This stub returns the description untranslated, ignoring key and project; the platform looks
     * the text up by key.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, key, project);
    }
}
