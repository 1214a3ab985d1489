/*
 * Binds six fixed assistants to numeric ids and icon paths and offers static lookups by id.
 * getIconUrl(Long) scans values() for a matching id, and isPresetAssistant builds a list of every
 * constant's id and tests membership. Both read ids through getId, so a value changed with setId
 * on a constant is what later lookups compare against.
 */
package kd.bos.gptas.utils;

import java.util.Arrays;
import java.util.List;

public enum AssistantPreset {
    dev_qa(100000L,"/images/pc/other/assistant_dev_qa.png"),
    comment_gen(100001L,"/images/pc/other/assistant_comment_gen.png"),
    code_optimize(100002L,"/images/pc/other/assistant_code_optimize.png"),
    code_completion(100003L,"/images/pc/other/assistant_code_completion.png"),
    code_explain(100004L,"/images/pc/other/assistant_code_explain.png"),
    code_gen(100005L,"/images/pc/other/assistant_code_gen.png");

    private Long id;
    private String iconUrl;

    private AssistantPreset(Long id, String iconUrl) {
        this.id = id;
        this.iconUrl = iconUrl;
    }

    public Long getId() {
        return id;
    }

    /**
     * The constant is shared, so this change is seen by every caller and by both static lookups.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }


    /**
     * Linear scan comparing with Long.equals, so 100002L returns the code_optimize icon path.
     */
    public static String getIconUrl(Long id) {
        for (AssistantPreset assistant : values()) {
            if (assistant.getId().equals(id)) {
                return assistant.getIconUrl();
            }
        }
        // An id not held by any constant, such as 99999L, falls through to an empty string instead
        // of null.
        return "";
    }

    public static Boolean isPresetAssistant(Long id){
        // The list is rebuilt on each call from the current ids, and List.contains compares with
        // equals, so 100004L is true while 99999L is false.
        List<Long> presetAssistantIds = Arrays.asList(AssistantPreset.dev_qa.getId(),AssistantPreset.comment_gen.getId(),
                AssistantPreset.code_optimize.getId(),AssistantPreset.code_completion.getId(),AssistantPreset.code_explain.getId(),
                AssistantPreset.code_gen.getId());

        if (presetAssistantIds.contains(id)){
            return true;
        } else {
            return false;
        }
    }

}
