/*
 * Registers and removes entity metadata for model data tables through EntityMetadataCache, and
 * checks whether a field exists on an entity. publishEntity builds a JSON description holding the
 * name, the table name (t_ plus the entity number) and the field map, then parses and registers
 * it.
 */
package kd.macc.faf.util;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 动态实体构建：发布（注册）与删除模型数据表实体
 */
public final class CustomizedDynamicFormBuilderUtil {

    private CustomizedDynamicFormBuilderUtil() {
    }

    /**
     * 发布实体，表为 t_ + 实体编码
     * @param entityNumber 实体编码
     * @param fields 字段及其类型
     */
    public static void publishEntity(String entityNumber, Map<String, String> fields) {
        // The true argument keeps keys in insertion order, so the fields keep the order of the
        // given map.
        JSONObject meta = new JSONObject(true);
        meta.put("name", entityNumber);
        meta.put("table", "t_" + entityNumber);
        meta.put("fields", fields);
        EntityMetadataCache.register(MainEntityType.parse(meta.toJSONString()));
    }

    /**
     * 删除实体
     */
    public static void removeEntity(String entityNumber) {
        EntityMetadataCache.remove(entityNumber);
    }

    /**
     * 实体是否包含字段
     */
    public static boolean judgeExistField(String entityNumber, String fieldName) {
        // The number check runs first, so an unknown entity yields false without a metadata
        // lookup.
        return MetadataDao.checkNumber(entityNumber)
                && EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().containsKey(fieldName);
    }
}
