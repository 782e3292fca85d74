/*
 * Describes a data source backed by a platform entity. It turns the stored entity filter JSON into
 * QFilters and resolves entity metadata and fields by name. It also maps flex-field dimension
 * names to their flex property definitions, read from bos_flex_property. The entity type, the flex
 * prop map, the flex property definitions and the account assist map are each built lazily and
 * then cached on the instance, so later calls reuse the first result.
 */
package kd.macc.faf.datasource.dynamic;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFUtils;

public class EntityDataSource extends DataSource {

	private static final long serialVersionUID = 1L;
	/**
	 * Flex property definitions per flex type id, each keyed by its flexfield value; filled by
	 * getFlexPropertyMap.
	 */
	private final Map<Object, Map<String, FlexSourceField>> flexFieldMap = new HashMap<>(2);
	private Map<String, DynamicObject> comassistMap;
	private MainEntityType entityType;
	private Map<String, FlexProp> flexMap;


	public EntityDataSource(final DynamicObject dynamicObject) {
		super(dynamicObject);
	}


	@Override
	public List<QFilter> getQFilters() {
		ArrayList<QFilter> list = new ArrayList<>();
		String conditionJson = getDynamic().getString("entityfilter_tag");
		// No stored condition means no extra filter, so an empty list is returned.
		if (StringUtils.isEmpty(conditionJson)) {
			return list;
		}
		FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(getEntityNumber());
		FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
		// A filter that builds to null is left out of the list instead of being added.
		filterBuilder.buildFilter(false);
		QFilter qFilter = filterBuilder.getQFilter();
		if (qFilter != null) {
			list.add(qFilter);
		}
		return list;
	}

	@Override
	public String getEntityNumber() {
		return getDynamic().getString("entity_number_id");
	}

	public MainEntityType getMainEntityType() {
		String entityNumber = getEntityNumber();
		// Only a non-null type is cached, so a missing entity number leads to a new attempt on
		// every call.
		if (entityType == null && StringUtils.isNotEmpty(entityNumber)) {
			entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		}
		return entityType;
	}

	public IDataEntityProperty getFieldType(String sourceNumber) {
		if (sourceNumber == null) {
			return null;
		}
		// Only the last path segment is used to look up the field, so "a.b.c" looks up "c".
		String[] split = sourceNumber.split("\\.");

		MainEntityType mainEntityType = getMainEntityType();
		if (mainEntityType != null && split.length > 0) {
			return mainEntityType.getAllFields().get(split[split.length - 1]);
		}
		return null;
	}

	public Map<String, FlexProp> getFlexFieldSourceMap() {
		// Built once; an empty entity number leaves an empty map that stays cached.
		if (flexMap == null) {
			flexMap = new HashMap<>();
			String entityNumber = this.getEntityNumber();
			if (StringUtils.isNotEmpty(entityNumber)) {
				final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
				final Collection<IDataEntityProperty> properties = dataEntityType.getAllFields().values();
				for (final IDataEntityProperty property : properties) {
					if (property instanceof FlexProp) {
						final FlexProp prop = (FlexProp) property;
						AbstractMap.SimpleEntry<String, String> path = FAFUtils.getPathPropertyName(property);
						// Props whose path key is the same overwrite one another, so the last one
						// seen is kept.
						flexMap.put(path.getKey(), prop);
					}
				}
			}
		}

		return flexMap;
	}

	public Map<String, FlexSourceField> getFlexPropertyMap(FlexProp flexProp) {
		Map<String, FlexSourceField> sourceFieldMap = flexFieldMap.get(flexProp.getFlexTypeId());

		// One query per flex type id; an empty result is also cached, so that id is not queried
		// again.
		if (sourceFieldMap == null) {
			Map<String, FlexSourceField> map = new HashMap<>();
			long flexid = flexProp.getFlexTypeId();
			try (DataSet dataSet = ORM.create().queryDataSet("faf.datasource.flex_property", "bos_flex_property",
					"flexid,number,name,flexfield,valuetype,valuesource,assistanttype,manuallydatatype",
					new QFilter("flexid", "=", flexid).toArray())) {
				for (Row row : dataSet) {
					FlexSourceField field = new FlexSourceField(flexProp);
					field.setNumber(row.getString("number"));
					field.setName(row.getString("name"));
					field.setFlexfield(row.getString("flexfield"));
					field.setValuetype(row.getString("valuetype"));
					field.setValuesource(row.getString("valuesource"));
					field.setAssistanttype(row.getLong("assistanttype"));
					field.setDatatype(row.getString("manuallydatatype"));
					// Definitions are keyed by flexfield; rows with the same flexfield overwrite
					// one another.
					map.put(field.getFlexfield(), field);
				}
			}
			flexFieldMap.put(flexProp.getFlexTypeId(), map);
		}
		return flexFieldMap.get(flexProp.getFlexTypeId());
	}

	public Map<String, FlexSourceField> getFlexField(String dimensionfield) {

		if (StringUtils.isEmpty(dimensionfield)) {
			return Collections.emptyMap();
		}
		Map<String, FlexSourceField> map = new HashMap<>(1);
		Map<String, FlexProp> flexMap = this.getFlexFieldSourceMap();

		Set<Map.Entry<String, FlexProp>> entries = flexMap.entrySet();
		for (Map.Entry<String, FlexProp> entry : entries) {
			String flexKey = entry.getKey();
			// A dimension field name is the flex key, an underscore and the flexfield: with flex
			// key "k" and dimension field "k_f0001", the check passes.
			if (dimensionfield.startsWith(flexKey + "_f")) {

				// Skipping the key and the underscore leaves "f0001", the flexfield used to look
				// up the definition.
				String flexfield = dimensionfield.substring(flexKey.length() + 1);
				FlexProp flexProp = flexMap.get(flexKey);
				Map<String, FlexSourceField> flexPropertyMap = this.getFlexPropertyMap(flexProp);
				FlexSourceField field = flexPropertyMap.get(flexfield);
				if (field != null) {
					// The result is keyed by flex key, and a key whose flexfield has no definition
					// is left out.
					map.put(flexKey, field);
				}
			}
		}
		return map;
	}

	/**
	 * 科目辅助核算项目
	 */
	public Map<String, DynamicObject> getComassist(DynamicObject dimensionDyn) {
		// The map is built only on the first call, so later calls return it whatever dimension
		// they pass.
		if (this.comassistMap == null) {
			this.comassistMap = new LinkedHashMap<>();
			try {
				// Only an "accounttable" dimension fills the map; any other type leaves it empty,
				// and it stays empty from then on.
				if (Objects.equals("accounttable", dimensionDyn.getString("typefield"))) {
					DynamicObject accountDyn = BusinessDataServiceHelper
							.loadSingleFromCache(dimensionDyn.get("group_id"), "bd_accounttable");
					DynamicObjectCollection collection = accountDyn.getDynamicObjectCollection("comassistentry");
					if (!collection.isEmpty()) {
						// The first two assist entries are mapped to "comassist1" and "comassist2"
						// in that order; any further entries are not used.
						this.comassistMap.put("comassist1", collection.get(0));
					}
					if (collection.size() > 1) {
						this.comassistMap.put("comassist2", collection.get(1));
					}
				}
			} catch (Exception ex) {
				// Errors are logged and not thrown, and whatever was put in the map before the
				// error stays cached.
				logger.info("parse comassist dimension erro.", ex);
			}
		}

		return this.comassistMap;
	}

}
