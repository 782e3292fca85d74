/*
 * Checks the multidimensional extraction schemes of an analysis model.
 * validateSyncSchemaInTypeOfEpmOrBcm and checkValidateOlapQuery build an extraction DTO through
 * FAFSyncDataSchemeHelper for each scheme. A KDBizException while building is treated as a
 * configuration error. The other two methods read a DTO that is already built, and its unrelated
 * organisation-period list and its extracting values decide the tips and whether data is
 * extracted.
 */
package kd.macc.faf.olap;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;

/**
 * 多维数据（EPM、合并报表）取数校验
 */
public final class KdOlapServerHelper {

    private KdOlapServerHelper() {
    }

    /**
     * 模型的 EPM、合并报表取数方案校验，通过为空串：启用的多维数据方案都有多维模型，组织、期间及度量都有对应
     */
    public static String validateSyncSchemaInTypeOfEpmOrBcm(long modelId) {
        QFilter filter = new QFilter("analysismodel", "=", modelId).and("enable", "=", EnableStatusEnum.enable.getCodeString());
        try {
            for (DynamicObject scheme : QueryServiceHelper.query("pa_syncdataschema", "id", filter.toArray())) {
                // The org and period sets are empty because building runs only for the exception
                // it throws on a bad scheme; the built result is discarded.
                FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(scheme.getLong("id"), Set.of(), Set.of());
            }
        } catch (KDBizException e) {
            // The first failing scheme's message is returned and later schemes are not checked;
            // exceptions of other types propagate.
            return e.getMessage();
        }
        return "";
    }

    /**
     * 多维数据取数的提示信息，没有时为 null
     */
    public static String checkValidateOlapQuery(DataExtractingDTO dto, DynamicObjectCollection schemas) {
        StringBuilder tips = new StringBuilder();
        for (DynamicObject scheme : schemas) {
            OlapDataExtractingDTO olapDTO = FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(scheme.getLong("id"),
                    dto.getOrgIdSet(), dto.getPeriodIdSet());
            // A scheme that yields no DTO adds no tip, and tips from several schemes are appended
            // with no separator.
            if (olapDTO != null) {
                olapDTO.buildExtractingValues();
                tips.append(checkUnRelationParamTips(olapDTO, dto));
            }
        }
        return tips.length() == 0 ? null : tips.toString();
    }

    /**
     * 取数前校验多维数据取数参数，不取数时为 false：按期间取数，且有要取的组织、期间成员及度量
     */
    public static boolean checkExtractingOlapData(OlapDataExtractingDTO olapDTO, DataExtractingDTO dto) {
        return TimeTypeEnum.PERIOD.getCode().equals(dto.getTimeType()) && olapDTO.hasExtractingValues();
    }

    /**
     * 所选组织、期间中未对应多维成员的提示，没有时为空；按日期取数时提示不取多维数据
     */
    public static String checkUnRelationParamTips(OlapDataExtractingDTO olapDTO, DataExtractingDTO dto) {
        // A date-based request gets this tip whatever the unrelated list holds.
        if (!TimeTypeEnum.PERIOD.getCode().equals(dto.getTimeType())) {
            return ResManager.loadKDString("取数方案（%s）的多维数据按期间取数，按日期时不取。", "KdOlapServerHelper_0",
                    "macc-faf-business", olapDTO.getSchemeName());
        }
        if (olapDTO.getUnrelated().isEmpty()) {
            return "";
        }
        // The unrelated entries are joined with the ideographic comma into one message that names
        // the scheme and the cube.
        return ResManager.loadKDString("取数方案（%1$s）：组织、期间（%2$s）在多维模型（%3$s）中没有成员，不取其数据。", "KdOlapServerHelper_1",
                "macc-faf-business", olapDTO.getSchemeName(), String.join("、", olapDTO.getUnrelated()), olapDTO.getCube());
    }
}
