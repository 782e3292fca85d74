/*
 * A data source whose entity number is the EPM code of OlapFromServiceEnum instead of a value read
 * from its record.
 */
package kd.macc.faf.datasource.dynamic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.enums.OlapFromServiceEnum;

/**
 * EPM 多维数据源
 */
public class EpmDataSource extends DataSource {

    private static final long serialVersionUID = 1L;

    public EpmDataSource(DynamicObject dynamic) {
        super(dynamic);
    }

    @Override
    public String getEntityNumber() {
        return OlapFromServiceEnum.EPM.getCode();
    }
}
