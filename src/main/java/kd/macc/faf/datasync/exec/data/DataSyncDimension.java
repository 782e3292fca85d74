/*
 * Describes one analysis dimension and decides which source fields can feed it: a flex field, a
 * row's datatype code, or a base entity and assistant type pair. Most of the branching is driven
 * by the dimension type read from the backing dynamic object, which is UNDEFINED when there is
 * none. The setters record the source that was chosen (property, flex field, or a "field-ref"
 * string). createSyncTransfer then packs those choices, the select type and the default value into
 * a DataSyncTransfer. The two getQFilter methods build filters, one over the dimension's own
 * entity and one over date ranges of chosen periods.
 */
package kd.macc.faf.datasync.exec.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.datasource.dynamic.FlexSourceField;
import kd.macc.faf.datasync.DataSyncBusinessHelper;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.helper.BizVoucherHelper;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.util.EntityUtils;

/**
 * 分析维度字段属性
 *
 */
public class DataSyncDimension extends DataSync {

    private static final long serialVersionUID = -8086423195496204545L;
    /**
     * Fixed at construction and checked first by every match method: BigDecimalType dimensions
     * only ever pair with decimal properties, while AnyType accepts most non-decimal sources
     * without looking at the dimension type.
     */
    private final DataType dataType;
    private String sourceNumber;              // 来源的属性标识
    private IDataEntityProperty sourceProperty; // 来源的属性
    private String sourceRefField;               // 来源的参照属性标识
    /**
     * Set through setSourceFlexField; getFlexFieldJoinInfo dereferences it, so it must be set
     * before that call.
     */
    private FlexSourceField flexField;
    /**
     * Starts as "1" and becomes "6" when setDimensionfield receives a value containing "-";
     * createSyncTransfer passes it on as the transfer type.
     */
    private String selectType;
    /**
     * Kept as raw text; getDefaultValue converts it to Long only for LongType dimensions that have
     * a source entity.
     */
    private String defaultValue;

    /**
     * When true, both match methods also require the candidate's display name or flex name to
     * equal this dimension's name.
     */
    private boolean autoMatch = false;

    /**
     * Without a dynamic object the source number starts equal to the dimension number, and the
     * dimension type reads as UNDEFINED.
     */
    public DataSyncDimension(String number, DataType dataType) {
        super(number);
        this.dataType = dataType;
        this.sourceNumber = number;
        this.selectType = "1";
    }

    /**
     * The superclass constructor runs first, so sourceNumber copies the inherited number as it
     * stands after super(dynamic).
     */
    public DataSyncDimension(DynamicObject dynamic) {
        super(dynamic);
        this.dataType = FAFDimensionHelper.getDimensionAlgoDataType(dynamic);
        this.sourceNumber = number;
        this.selectType = "1";
    }

    public FAFDimensionTypeEnum getDimensiontype() {
        if (dynamic == null) {
            return FAFDimensionTypeEnum.UNDEFINED;
        }
        return FAFDimensionTypeEnum.getEnum(dynamic.getString("dimensiontype"));
    }

    /**
     * DATABASE dimensions use the configured entity id in dimensionsource_id, while assistant data
     * and period map to fixed entities; any other type yields null.
     */
    public String getSourceEntityname() {
        FAFDimensionTypeEnum dimensionTypeEnum = getDimensiontype();
        switch (dimensionTypeEnum) {
            case DATABASE:
                return dynamic.getString("dimensionsource_id");
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";
            case PERIOD:
                return "pa_analysisperiod";
        }
        return null;
    }

    public Long getAssistanttype() {
        return dynamic.getLong("assistantsource_id");
    }

    public String getDisplayName() {
        return dynamic.getString("name");
    }
        /**
         * Returns null when no restriction applies; callers should treat that as "no filter".
         */
        public QFilter getQFilter(){
            String dimensiontype = getDynamic().getString("dimensiontype");
            if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                String grouptype = getDynamic().getString("typefield");
                Object group_id = getDynamic().get("group_id");
                // A group filter needs both the group field name and a group value; bd_period then
                // also excludes adjusting periods.
                if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
                    QFilter qFilter = new QFilter(grouptype, "=", group_id);
                    if ("bd_period".equals(getDynamic().getString("dimensionsource_id"))){
                        qFilter = qFilter.and("isadjustperiod", "=", "0");
                    }
                    return qFilter;
                }
                // Reached only when no group filter was built, so pa_analysisperiod gets the
                // non-adjusting restriction only in that case.
                if ("pa_analysisperiod".equals(getDynamic().getString("dimensionsource_id"))){
                    return new QFilter("isadjust", "=", "0" );
                }

            }else  if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
                DynamicObject assistant = getDynamic().getDynamicObject("assistantsource");
                // Requires assistantsource to be set on assistant-data dimensions, since its
                // primary key is read directly.
                return new QFilter("group","=", assistant.getPkValue());
            }
            return  null;
        }

        /**
         * A property is usable only if its display name exists and both that name and its alias
         * are non-empty and do not start with "##".
         */
        public boolean isUsable(IDataEntityProperty property) {
            LocaleString displayName = property.getDisplayName();
            if (displayName == null) {
                return false;
            }

            return !unUsable(displayName.toString()) && !unUsable(property.getAlias());
        }

        private boolean unUsable (String propertyName) {
            return StringUtils.isEmpty(propertyName) || propertyName.startsWith("##");
        }

        /**
         * Checks run in a fixed order: usability, decimal type, name check when autoMatch is on,
         * AnyType, then the dimension type. A decimal dimension therefore matches any usable
         * DecimalProp even with autoMatch on.
         */
        public boolean match(IDataEntityProperty property) {
            if(!isUsable(property)){
                return false;
            }
            if(dataType == DataType.BigDecimalType){
                return property instanceof DecimalProp;
            }
            // getDisplayName() on the property is non-null here because isUsable already rejected
            // null names.
            if(autoMatch && !Objects.equals(getDisplayName(),property.getDisplayName().toString())){
                return false;
            }
            if (dataType == DataType.AnyType) {
                return property instanceof BasedataProp
                        || property instanceof TextProp
                        || property instanceof ComboProp
                        || property instanceof DateTimeProp;
            }

            FAFDimensionTypeEnum dimensiontype = getDimensiontype();
            switch (dimensiontype) {
                case ASSISTANTDATA:
                    // Example: an assistant dimension with assistantsource_id 123 matches an
                    // AssistantProp whose getAsstTypeId is "123". Any other property falls through
                    // to the DATABASE/PERIOD checks below.
                    if(property instanceof AssistantProp) {
                        return Objects.equals(((AssistantProp) property).getAsstTypeId(), String.valueOf(getAssistanttype()));
                    }
                case DATABASE:
                case PERIOD:
                    if(property instanceof ItemClassProp){
                        ItemClassTypeProp itemClassTypeProp = EntityUtils.getItemClassTypeProp((ItemClassProp) property);
                        if (itemClassTypeProp != null) {
                            List<String> baseEntityIds = itemClassTypeProp.getBaseEntityIds();
                            // An item class property matches when any base entity its type
                            // property allows equals the dimension's entity.
                            return baseEntityIds.contains(getSourceEntityname());
                        }
                    }else if (property instanceof BasedataProp) {
                        return Objects.equals(((BasedataProp) property).getBaseEntityId(), getSourceEntityname());
                    }
                    // Item class properties without a type property, and other property kinds, end
                    // here and return false.
                    break;
                case DENUMS:
                case OTHER:
                    return property instanceof TextProp || property instanceof ComboProp;
                case DATE:
                    return property instanceof DateTimeProp;
            }
            return false;
        }

        /**
         * Flex values are matched by type code: "1" with an equal value source for DATABASE, "2"
         * with an equal assistant type for ASSISTANTDATA, and "3" for DENUMS or OTHER. Decimal,
         * DATE, PERIOD and undefined dimensions never match.
         */
        public boolean match(FlexSourceField flexField) {
            if(dataType == DataType.BigDecimalType){
                return false;
            }
            if(autoMatch && !Objects.equals(getDisplayName(),flexField.getName())){
                return false;
            }
            if (dataType == DataType.AnyType) {
                return Objects.equals(flexField.getValuetype(), "1")
                        || Objects.equals(flexField.getValuetype(), "2")
                        || Objects.equals(flexField.getValuetype(), "3");
            }
            FAFDimensionTypeEnum dimensiontype = getDimensiontype();
            switch (dimensiontype) {
                case DATABASE:
                    // 如果是基础资料跟辅助资料才匹配
                    String entityname = this.getSourceEntityname();
                    return Objects.equals(flexField.getValuetype(), "1") && Objects.equals(flexField.getValuesource(), entityname);
                case ASSISTANTDATA:
                    return Objects.equals(flexField.getValuetype(), "2") && Objects.equals(flexField.getAssistanttype(), this.getAssistanttype());
                case DENUMS:
                case OTHER:
                    return Objects.equals(flexField.getValuetype(), "3");
                case DATE:
                    return false;
            }

            return false;
        }

        /**
         * Uses the same codes as the flex match, but reads them from the row's "datatype" column.
         * Any code other than "1" or "2" matches only OTHER dimensions. AnyType rows match without
         * reading the row.
         */
        public boolean matchAIasstacttype(Row row) {
            if(dataType == DataType.BigDecimalType){
                return false;
            }
            if (dataType == DataType.AnyType) {
                return true;
            }

            String datatype = row.getString("datatype");

            switch (datatype) {
                case "1":
                    if (FAFDimensionTypeEnum.DATABASE.eq(this.getDimensiontype())
                            && Objects.equals(this.getSourceEntityname(), row.get("valuesource"))) {
                        // 值来源相等
                        return true;
                    }
                    break;
                case "2":
                    if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(this.getDimensiontype())
                            && Objects.equals(this.getAssistanttype(), row.getLong("assistanttype"))) {
                        // 辅助资料类型相等
                        return true;
                    }
                    break;
                default:
                    if (FAFDimensionTypeEnum.OTHER.eq(this.getDimensiontype())) {
                        // 其他（成本要素）类型
                        return true;
                    }
            }

            return false;
        }

        /**
         * Example: ("bos_assistantdata_detail", 5L) matches only an assistant dimension of type 5.
         * With a null type it falls to the DATABASE comparison, so it matches a DATABASE dimension
         * whose source entity is bos_assistantdata_detail.
         */
        public boolean matchComassist(String baseEntityId, Long assistantTypeId) {
            if(dataType == DataType.BigDecimalType){
                return false;
            }
            if (dataType == DataType.AnyType) {
                return true;
            }
            if("bos_assistantdata_detail".equals(baseEntityId) && assistantTypeId != null){
                return FAFDimensionTypeEnum.ASSISTANTDATA == this.getDimensiontype() && Objects.equals(this.getAssistanttype(), assistantTypeId);
            }
            String entityname = this.getSourceEntityname();
            return FAFDimensionTypeEnum.DATABASE == this.getDimensiontype() && Objects.equals(baseEntityId, entityname);
        }

        /**
         * 设置SourceFieldName和参照字段
         *
         * @param dimensionField
         *            包含-的字符串
         */
        public void setDimensionfield(String dimensionField) {
            // A null or empty value is stored as-is and leaves sourceRefField untouched.
            if (StringUtils.isEmpty(dimensionField)) {
                this.sourceNumber = dimensionField;
                return;
            }
            // Example: "org-number" sets sourceNumber "org", sourceRefField "number" and select
            // type "6". A third part, as in "a-b-c", is ignored. "a-" splits to one element
            // because trailing empty strings are dropped, so the reference field keeps its
            // previous value.
            if (dimensionField.contains("-")) {
                setSelectType("6");
                String[] split = dimensionField.split("-");
                if (split.length > 0) {
                    this.sourceNumber = split[0];

                }
                if (split.length > 1) {
                    this.sourceRefField = split[1];
                }
            } else {
                this.sourceNumber = dimensionField;
            }
        }

        public String getSourceNumber() {
            return this.sourceNumber;
        }

        public void setSourceNumber(String sourceNumber) {
            this.sourceNumber = sourceNumber;
        }

        public IDataEntityProperty getSourceProperty() {
            return sourceProperty;
        }

        public void setSourceProperty(IDataEntityProperty sourceProperty) {
            this.sourceProperty = sourceProperty;
        }

        public FlexSourceField getFlexField() {
            return flexField;
        }

        public void setSourceFlexField(FlexSourceField flexField) {
            this.flexField = flexField;
        }

        /**
         * Builds a join from the flex field's form, linking this dimension's source number on the
         * left to "hg" on the right, and carries the flex field with its data type.
         */
        public FAFJoinLinkInfo getFlexFieldJoinInfo() {
            FAFJoinLinkInfo link = new FAFJoinLinkInfo();
            link.setEntityName(flexField.getFormNumber());
            link.setLeftField(getSourceNumber());
            link.setRightField("hg");
            link.addLinkField(flexField.getFlexfield(),flexField.getDataType());
            return link;
        }

        public String getSourceRefField() {
            return sourceRefField;
        }

        /**
         * Resolves the entity in this order: item class sources throw, a basedata source gives its
         * base entity, then a flex field's value source is used. Next, a source number that starts
         * with BizVoucherHelper.PREFIX is looked up with the prefix removed. Otherwise the empty
         * string is returned.
         */
        public String getSourceRefFieldEntityname() {
            if (getSourceProperty() instanceof ItemClassProp) {
                throw new KDBizException("not support source property is ItemClassProp.");
            } else if (getSourceProperty() instanceof BasedataProp) {
                return ((BasedataProp) getSourceProperty()).getBaseEntityId();
            }

            FlexSourceField flexField = getFlexField();
            if (flexField != null) {
                return flexField.getValuesource();
            }
            if (getSourceNumber() != null && getSourceNumber().startsWith(BizVoucherHelper.PREFIX)) {
                return DataSyncBusinessHelper.getAIasstacttypeBaseEntityId(getSourceNumber().substring(BizVoucherHelper.PREFIX.length()));
            }
            return "";
        }

        public String getSelectType() {
            return selectType;
        }

        public void setSelectType(String selectType) {
            this.selectType = selectType;
        }

        public DataType getDataType() {
            return dataType;
        }

        /**
         * Empty values (null or "") come back unchanged. Example: "100" on a LongType dimension
         * with a source entity becomes 100L, and non-numeric text would throw
         * NumberFormatException there. In all other cases the string is returned.
         */
        public Object getDefaultValue() {
            if (StringUtils.isEmpty(defaultValue)) {
                return defaultValue;
            }
            String sourceEntityname = this.getSourceEntityname();
            if(StringUtils.isNotEmpty(sourceEntityname)){
                return dataType == DataType.LongType ? Long.valueOf(defaultValue) : defaultValue;
            } else {
                return this.defaultValue;
            }
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        /**
         * First looks up "name" by id in the source entity, using the converted default value. If
         * there is no entity or no matching record, DENUMS dimensions map the value to the title
         * of the entryentityenums row with the same value. Otherwise the raw value is returned.
         */
        public String getDefaultValueText() {
            if (StringUtils.isEmpty(defaultValue)) {
                return null;
            }
            String sourceEntityname = this.getSourceEntityname();
            if(StringUtils.isNotEmpty(sourceEntityname)) {
                QFilter qFilter = new QFilter("id", "=", this.getDefaultValue());
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(sourceEntityname, "name", qFilter.toArray());
                if (dynamicObject != null) {
                    return dynamicObject.getString("name");
                }
            }
            FAFDimensionTypeEnum dimensiontype = getDimensiontype();
            if(dimensiontype == FAFDimensionTypeEnum.DENUMS) {
                // Falls back to the raw value when no enum entry carries it.
                return getDynamic().getDynamicObjectCollection("entryentityenums").stream().filter((dy) -> defaultValue.equals(dy.getString("value"))).findFirst().map(dy -> dy.getString("title")).orElse(defaultValue);
            }

            return defaultValue;
        }
        
        /**
         * Copies the current source choices into a new transfer, so setters called afterwards do
         * not affect a transfer that was already created.
         */
        public DataSyncTransfer createSyncTransfer() {
            DataSyncTransfer syncTransfer = new DataSyncTransfer(number, dataType);
            syncTransfer.setTransferType(getSelectType());
            syncTransfer.setValue(getDefaultValue());
            syncTransfer.setSourceFieldName(getSourceNumber());
            if(getFlexField() != null){
                syncTransfer.setFlexfield(getFlexField().getFlexfield());
            }

            IDataEntityProperty property = getSourceProperty();
            // For item class sources, the transfer also gets the name built by EntityProppertyPath
            // from the item class type property.
            if (property instanceof ItemClassProp) {
                ItemClassTypeProp itemClassTypeProp = EntityUtils.getItemClassTypeProp((ItemClassProp) property);
                if (itemClassTypeProp != null) {
                    EntityProppertyPath entityProppertyPath = new EntityProppertyPath(itemClassTypeProp);
                    syncTransfer.setSourceFieldTypePropName(entityProppertyPath.getName());
                }
            }
            syncTransfer.setTargetFieldEntityname(getSourceEntityname());
            return syncTransfer;
        }

        /**
         * Applies only when the chosen source property is a date field and the dimension entity is
         * bd_period or pa_analysisperiod. Otherwise, or when no periods load, it returns null.
         */
        public QFilter getQFilter(Set<Long> periodIdSet) {

            QFilter periodFilter = null;
            String dimensionEntityname = getSourceEntityname();
            String sourceField = getSourceNumber();
            if (getSourceProperty() instanceof DateTimeProp) {
                List<QFilter> periodQFilters = new ArrayList<>(periodIdSet.size());
                if ("bd_period".equals(dimensionEntityname)) {
                    // Periods are loaded by id, and each one yields an inclusive range from
                    // begindate to enddate on the source field.
                    Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period", "id, begindate, enddate", new QFilter[]{new QFilter("id", "in", periodIdSet)});
                    for (DynamicObject dyn : periodMap.values()) {
                        periodQFilters.add(new QFilter(sourceField, ">=", dyn.get("begindate")
                        ).and(sourceField, "<=", dyn.get("enddate")));
                    }
                } else if ("pa_analysisperiod".equals(dimensionEntityname)) {

                    // Analysis periods name their start column startdate instead of begindate.
                    Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("pa_analysisperiod", "id, startdate, enddate", new QFilter[]{new QFilter("id", "in", periodIdSet)});
                    for (DynamicObject dyn : periodMap.values()) {
                        periodQFilters.add(new QFilter(sourceField, ">=", dyn.get("startdate")
                        ).and(sourceField, "<=", dyn.get("enddate")));
                    }
                }
                // The first range becomes the result and each later one is passed to or() on it.
                // Example: two periods give (f >= b1 and f <= e1) or (f >= b2 and f <= e2).
                for (QFilter filter : periodQFilters) {
                    if (periodFilter == null) {
                        periodFilter = filter;
                    } else {
                        periodFilter.or(filter);
                    }
                }
            }
            return periodFilter;
        }

        public boolean isAutoMatch() {
            return autoMatch;
        }

        public void setAutoMatch(boolean autoMatch) {
            this.autoMatch = autoMatch;
        }

        /**
         * True only when systemsource is "1", "2" or "3"; a dimension without a dynamic object is
         * never an import.
         */
        public boolean isImport(){
            if (dynamic != null){
                String systemsource = dynamic.getString("systemsource");
                return Arrays.asList("1","2","3").contains(systemsource);
            }
            return false;
        }

    /**
     * Lists only the source number, select type, default value and number; the reference field,
     * flex field and data type are left out.
     */
    @Override
        public String toString() {
            return "{" +
                    "sourceNumber='" + sourceNumber + '\'' +
                    ", selectType='" + selectType + '\'' +
                    ", defaultValue='" + defaultValue + '\'' +
                    ", number='" + number + '\'' +
                    '}';
        }
    }
