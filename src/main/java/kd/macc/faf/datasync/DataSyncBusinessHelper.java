/*
 * Looks up account dimension type records to find the entity a dimension's values come from.
 */
package kd.macc.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取数业务查询
 */
public final class DataSyncBusinessHelper {

    private DataSyncBusinessHelper() {
    }

    /**
     * 核算维度类型（ai_asstacttype）的值来源实体：基础资料为值来源，辅助资料为辅助资料明细，其余为空
     * @param flexfiled 核算维度类型弹性域标识
     */
    public static String getAIasstacttypeBaseEntityId(String flexfiled) {
        DynamicObject type = QueryServiceHelper.queryOne("ai_asstacttype", "datatype, valuesource",
            new QFilter("flexfiled", "=", flexfiled).toArray());
        // A flex field with no type record gives an empty string, and so do types whose datatype
        // is neither "1" nor "2". Datatype "1" gives the record's valuesource, and "2" gives the
        // fixed assistant data detail entity.
        if (type == null) {
            return "";
        }
        if ("1".equals(type.getString("datatype"))) {
            return type.getString("valuesource");
        }
        return "2".equals(type.getString("datatype")) ? "bos_assistantdata_detail" : "";
    }
}
