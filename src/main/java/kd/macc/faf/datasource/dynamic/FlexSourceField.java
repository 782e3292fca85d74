/*
 * Describes one dimension inside a flex field property: its value entity, the flex column holding
 * it, its value type, and the data type for manual entry. It builds the AlgoX input that reads the
 * dimension from the value entity, and maps the dimension to the algo data type its values take.
 * Every field except the value entity is set after construction.
 */
package kd.macc.faf.datasource.dynamic;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.bos.algo.input.OrmInput;
import kd.bos.entity.property.FlexProp;

/**
 * 弹性域（核算维度）中的一个维度：值类型 1 基础资料、2 辅助资料、3 手工录入
 */
public class FlexSourceField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String formNumber;

    private String number;

    private String name;

    private String flexfield;

    private String valuetype;

    private String valuesource;

    private Long assistanttype;

    private String datatype;

    public FlexSourceField(FlexProp flexProp) {
        // Only the value entity comes from the property; the other fields stay null until set.
        this.formNumber = flexProp.getFlexEntityNumber();
    }

    /**
     * 弹性域值实体
     */
    public String getFormNumber() {
        return formNumber;
    }

    /**
     * 按值实体的 hg 关联取该维度的值
     */
    public OrmInput getOrmInput() {
        // Reads the hg column and this dimension's flex column from the value entity; the entity
        // number is part of the input name.
        return new OrmInput("faf.datasource.flex." + formNumber, formNumber, "hg," + flexfield, null);
    }

    /**
     * 基础资料、辅助资料为 ID；手工录入按录入类型（2 数值，3 日期，其余文本）
     */
    public DataType getDataType() {
        // For example, valuetype "1" gives LongType whatever datatype is. Valuetype "3" with
        // datatype "2" gives BigDecimalType, and with datatype "3" gives TimestampType. A null or
        // other datatype gives StringType.
        if ("1".equals(valuetype) || "2".equals(valuetype)) {
            return DataType.LongType;
        }
        if ("2".equals(datatype)) {
            return DataType.BigDecimalType;
        }
        return "3".equals(datatype) ? DataType.TimestampType : DataType.StringType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlexfield() {
        return flexfield;
    }

    public void setFlexfield(String flexfield) {
        this.flexfield = flexfield;
    }

    public String getValuetype() {
        return valuetype;
    }

    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    public String getValuesource() {
        return valuesource;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }

    public Long getAssistanttype() {
        return assistanttype;
    }

    public void setAssistanttype(Long assistanttype) {
        this.assistanttype = assistanttype;
    }

    /**
     * There is no getter; datatype is read only by getDataType.
     */
    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }
}
