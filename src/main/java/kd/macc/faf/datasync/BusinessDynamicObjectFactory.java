/*
 * Turns platform DynamicObject records into data-sync domain objects. Each factory method accepts
 * either an already loaded record or a Long primary key. loadDynamicObject normalizes that input,
 * and the other methods wrap the record. createDataSyncSchema reads the model and data source ids
 * from the schema record and builds those two objects first. It then picks the schema subclass
 * from the data source's type.
 */
package kd.macc.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasource.dynamic.BcmDataSource;
import kd.macc.faf.datasource.dynamic.DataSource;
import kd.macc.faf.datasource.dynamic.EntityDataSource;
import kd.macc.faf.datasource.dynamic.EpmDataSource;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.datasync.exec.data.DataSyncModel;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.impl.BcmSyncSchema;
import kd.macc.faf.datasync.exec.impl.EntitySyncSchema;
import kd.macc.faf.datasync.exec.impl.EpmSyncSchema;
import kd.macc.faf.datasync.exec.impl.GlBalanceSyncSchema;
import kd.macc.faf.datasync.exec.impl.InvSyncSchema;
import kd.macc.faf.enums.DataSourceTypeEnum;

public class BusinessDynamicObjectFactory {


    /**
     * Only a DynamicObject or a Long is accepted; an Integer id or null falls through to the
     * KDBizException. A DynamicObject is returned as is, without checking that it belongs to
     * entityName; only the Long branch uses entityName to load from cache.
     */
    public static DynamicObject loadDynamicObject(Object object, String entityName) {
        if (object instanceof DynamicObject) {
            return (DynamicObject) object;
        }

        if (object instanceof Long) {
            return BusinessDataServiceHelper.loadSingleFromCache(object, entityName);
        }

        throw new KDBizException("create BusinessDynamicObject fail. entityName is " + entityName);

    }

    public static DataSource createDataSource(Object object) {
        DynamicObject dynamic = loadDynamicObject(object, "pa_datasourceconfig");
        DataSourceTypeEnum sourceTypeEnum = DataSourceTypeEnum.getEnum(dynamic.getString("datasource_type"));
        // BCM yields BcmDataSource and EPM yields EpmDataSource. Every other type, including
        // GLBALANCE and INV_PERIODBALANCE, is wrapped as an EntityDataSource.
        if (sourceTypeEnum == DataSourceTypeEnum.BCM) {
            return new BcmDataSource(dynamic);
        }
        if (sourceTypeEnum == DataSourceTypeEnum.EPM) {
            return new EpmDataSource(dynamic);
        }
        return new EntityDataSource(dynamic);
    }

    public static DataSyncDimension createDataSyncDimension(Object object) {
        DynamicObject dynamic = loadDynamicObject(object, "pa_dimension");
        return new DataSyncDimension(dynamic);

    }

    public static DataSyncModel createDataSyncModel(Object object) {
        DynamicObject dynamic = loadDynamicObject(object, "pa_analysismodel");
        return new DataSyncModel(dynamic);
    }

    /**
     * T is inferred from the caller's assignment target, so the subclass built in the switch must
     * fit what the caller expects.
     */
    public static <T extends DataSyncSchema<? extends DataSource>> T createDataSyncSchema(Object object) {
        DynamicObject schemaDynamic = loadDynamicObject(object, "pa_syncdataschema");


        long modelPkvalue = schemaDynamic.getLong("analysismodel_id");
        long datasourcePkvalue = schemaDynamic.getLong("datasource_id");
        // A zero id means the reference field is empty. Both ids are checked before either record
        // is loaded, so nothing is loaded with id 0.
        if (modelPkvalue == 0L || datasourcePkvalue == 0L) {
            throw new KDBizException(ResManager.loadKDString("数据源或分析模型为空。", "BusinessDynamicObjectFactory_0", "macc-faf-business"));
        }

        // The long ids autobox to Long here, which sends them through the cache-loading branch of
        // loadDynamicObject.
        DataSyncModel dataSyncModel = createDataSyncModel(modelPkvalue);
        DataSource dataSource = createDataSource(datasourcePkvalue);
        // The schema class is chosen from the data source's own type, not from any field on the
        // schema record.
        DataSourceTypeEnum sourceType = dataSource.getType();
        switch (sourceType) {
            case VOUCHER:
            case BIZVOUCHER:
            case TEMPPORARY:
                return FAFUtils.cast(new EntitySyncSchema(schemaDynamic, dataSyncModel, dataSource));
            case EPM:
                return FAFUtils.cast(new EpmSyncSchema(schemaDynamic, dataSyncModel, dataSource));
            case BCM:
                return FAFUtils.cast(new BcmSyncSchema(schemaDynamic, dataSyncModel, dataSource));
            case GLBALANCE:
                return FAFUtils.cast(new GlBalanceSyncSchema(schemaDynamic, dataSyncModel, dataSource));
            case INV_PERIODBALANCE:
                return FAFUtils.cast(new InvSyncSchema(schemaDynamic, dataSyncModel, dataSource));
            // Enum values not listed above, such as a data source type with no schema
            // implementation, stop here with an error naming the type.
            default:
                throw new KDBizException("not support datasource type. sourceType: " + sourceType);
        }


    }
}
