/*
 * Reads the fetch settings of a BCM data source out of its DynamicObject and turns them into query
 * inputs. When synctype is set, init parses each entry's JSON range: the Scenario entry fills the
 * scenario member list, and every other non-empty entry becomes a DimensionFetchScope. getFilters
 * later groups the members of those scopes into BcmApiFilter objects. The model number and system
 * id come from the JSON params setting, and the model number is looked up once and then cached.
 */
package kd.macc.faf.datasource.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.dto.DimensionFetchScope;
import kd.macc.faf.datasource.dto.MemberScope;
import kd.macc.faf.datasync.exec.input.bcm.BcmApiFilter;
import kd.macc.faf.enums.OlapFromServiceEnum;

public class BcmDataSource extends DataSource {

	private static final long serialVersionUID = -4879621848977277880L;
	/**
	 * Ranges of every non-Scenario dimension, filled only by init and read by generatorFilters.
	 */
	private final List<DimensionFetchScope> fetchScopes = new ArrayList<>();
	
	private String modelNum;
	private List<BcmApiFilter> filters;
	/**
	 * 情景维度的取数范围
	 */
	private List<MemberScope> scenarios;

	public BcmDataSource(final DynamicObject dynamicObject) {
		super(dynamicObject);
		init();
	}

	private void init() {
		// With synctype off, no entries are read, and both fetchScopes and scenarios stay empty.
		boolean synctype = getDynamic().getBoolean("synctype");
		if (synctype) {
			DynamicObjectCollection entryentity = getDynamic().getDynamicObjectCollection("entryentityfilterapi");

			for (DynamicObject dynamic : entryentity) {
				String textfilterTag = dynamic.getString("textfilter_tag"); // 选择范围
				String dimNumber = dynamic.getString("bcmdimension.number"); // BCM维度

				// The Scenario entry is kept apart from fetchScopes, so it never becomes an API
				// filter and only feeds getScenarioMembers; an empty text leaves no scenarios.
				if ("Scenario".equals(dimNumber)) {
					DimensionFetchScope scope = SerializationUtils.fromJsonString(textfilterTag,
							DimensionFetchScope.class);
					this.scenarios = scope == null ? null : scope.getMembers();
				} else if (StringUtils.isNotEmpty(textfilterTag)) {
					DimensionFetchScope scope = SerializationUtils.fromJsonString(textfilterTag,
							DimensionFetchScope.class);
					scope.setDimNumber(dimNumber);
					fetchScopes.add(scope);
				}
			}

			// A synced source must name at least one scenario member, otherwise construction fails
			// with a message that includes the source's number.
			if (scenarios == null || scenarios.isEmpty()) {
				throw new KDBizException(
						String.format(
								ResManager.loadKDString("数据源（%1$s）请输入情景维度的取数范围。", "BcmDataSource_0",
										"macc-faf-business"),
								getDynamic().getString("number")));
			}
		}
	}

	public String getModelNum() {
		// The first successful lookup is cached, so later calls make no query.
		if (modelNum == null) {
			Map<String, Object> settingMap = getParamsSettingMap();
			Object systemPkvalue = settingMap.get("system");
			QFilter qFilter = new QFilter("id", "=", systemPkvalue);

			// At most one bcm_model row is asked for, matched by the "system" id from the params
			// setting.
			try (DataSet dataSet = ORM.create().queryDataSet("BcmDataSource_orm", "bcm_model",
					"number", qFilter.toArray(), null, 1)) {

				for (Row row : dataSet) {
					modelNum = row.getString("number");
					return modelNum;
				}
			}
			// Reached only when no model row matches the system id.
			throw new KDBizException("BcmDataSource not find modelNum");
		} else {
			return modelNum;
		}
	}

	public Object getImportSystemId() {
		Map<String, Object> settingMap = getParamsSettingMap();
		return settingMap.get("system");
	}

	public List<String> getScenarioMembers() {
		// Returns the member numbers in the order they were stored in the Scenario range.
		return this.scenarios.stream().map(MemberScope::getNumber).collect(Collectors.toList());
	}

	public List<BcmApiFilter> getFilters() {
		// Built on first use and cached; fetchScopes is not changed after init, so the cached
		// filters stay valid.
		if (filters == null) {
			generatorFilters();
		}
		return filters;
	}

	private void generatorFilters() {

		Map<String, BcmApiFilter> filterMap = new HashMap<>();
		for (DimensionFetchScope fetchScope : fetchScopes) {
			String dimNumber = fetchScope.getDimNumber();
			List<MemberScope> members = fetchScope.getMembers();

			for (MemberScope member : members) {
				String scope = member.getScope();
				String number = member.getNumber();

				// Members of the same dimension and scope share one filter: two members in
				// dimension D with scope S both end up in the value list of the single filter
				// keyed "D_S".
				String key = dimNumber + '_' + scope;

				BcmApiFilter filter = filterMap.get(key);

				if (filter == null) {
					BcmApiFilter newFilter = new BcmApiFilter(dimNumber, scope);
					newFilter.getVal().add(number);
					filterMap.put(key, newFilter);
				} else {
					filter.getVal().add(number);
				}
			}
		}

		// HashMap values come in no fixed order, so the order of the filters is not defined.
		filters = new ArrayList<>(filterMap.values());
	}

	private Map<String, Object> getParamsSettingMap() {
		String setting = getDynamic().getString("paramsrc_tag");
		// Every caller of the params setting fails here when "paramsrc_tag" is empty.
		if (ObjectUtils.isEmpty(setting)) {
			throw new KDBizException("datasource setting params is empty.");
		}
		return SerializationUtils.fromJsonString(setting, Map.class);
	}

	@Override
	public String getEntityNumber() {
		return OlapFromServiceEnum.BCM.getCode();
	}

}
