/*
 * Loads an analysis model by id and derives the entity names of its summary and detail data
 * tables. It throws a business exception when the model or its table number is missing, so every
 * constructed instance has a usable entity name.
 */
package kd.macc.faf.dataquery.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.util.AnalysisModelUtil;

import org.apache.commons.lang3.StringUtils;

public class ModelDynamicVO {

    private final DynamicObject dynObject;
    /**
     * 模型表单编码，由分析模型的tablenumber字段生成，明细编码为其加后缀_d
     */
    private final String entityname;

    public ModelDynamicVO(Long modelId) {
        dynObject = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        if (dynObject == null) {
            throw new KDBizException(
                    ResManager.loadKDString("分析模型不存在或被删除。", "ModelDynamicVO_0", "macc-faf-business"));
        }

        String tablenumber = dynObject.getString("tablenumber");
        // Checked before the name is built, so getEntityname and getEntityname_D never start from
        // an empty table number.
        if (StringUtils.isEmpty(tablenumber)) {
            throw new KDBizException(
                    ResManager.loadKDString("分析模型数据表不存在或被删除。", "ModelDynamicVO_1", "macc-faf-business"));
        }

        this.entityname = AnalysisModelUtil.buildEntityNumber(tablenumber);
    }

    public Object getPkvalue() {
        return this.dynObject.getPkValue();
    }

    public String getEntityname() {
        return entityname;
    }

    public String getEntityname_D() {
        return entityname + "_d";
    }
}
