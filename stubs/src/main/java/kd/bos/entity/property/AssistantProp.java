// Stand-in for the host platform's assistant-data field: a reference to bos_assistantdata_detail of one
// assistant type (the argument).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    public String getAsstTypeId() {
        return getArgument();
    }

    @Override
    public String getBaseEntityId() {
        return "bos_assistantdata_detail";
    }
}
