/*
 * For each source a dimension or measure can be imported from, holds its code plus the mapping
 * entity and select lists used to read the dimension and measure mappings. NEW carries no tables
 * at all, and ASSTACT only a dimension mapping, so the measure getters return null for those two.
 */
package kd.macc.faf.enums;

/**
 * 维度/度量的来源系统（systemsource）及其导入对应关系表
 */
public enum ImportSystemSourceTypeEnum {
    /**
     * 新建
     */
    NEW("0", null, null, null, null),
    /**
     * 核算维度导入：对应关系在维度自身
     */
    ASSTACT("1", "pa_dimension", "id as dimension,asstacttype.flexfiled,asstacttype.name", null, null),
    /**
     * 合并报表导入
     */
    BCM("2", "faf_cmdimmapping", "dimension,cmmodel as immodel,cmdimnumber as imdimnumber,cmdimnumber as imdimname",
        "faf_cmmeasuremapping", "measure,cmmodel as immodel"),
    /**
     * EPM 导入
     */
    EPM("3", "faf_cmdimmapping", "dimension,cmmodel as immodel,cmdimnumber as imdimnumber,cmdimnumber as imdimname",
        "faf_cmmeasuremapping", "measure,cmmodel as immodel");

    private final String code;
    /**
     * BCM and EPM point at the same mapping tables and the same field lists; only their codes
     * differ.
     */
    private final String dimmappingTable;
    /**
     * Comma-separated select list with aliases, so mapping rows come back under shared column
     * names; for example cmmodel is read as immodel.
     */
    private final String selectFields;
    private final String measureMappingTable;
    private final String measureMappingSelectFields;

    ImportSystemSourceTypeEnum(String code, String dimmappingTable, String selectFields, String measureMappingTable,
        String measureMappingSelectFields) {
        this.code = code;
        this.dimmappingTable = dimmappingTable;
        this.selectFields = selectFields;
        this.measureMappingTable = measureMappingTable;
        this.measureMappingSelectFields = measureMappingSelectFields;
    }

    /**
     * 空或未知编码为新建
     */
    public static ImportSystemSourceTypeEnum getEnumByCode(String code) {
        // value.code is never null, so a null argument does not throw and falls through to NEW
        // like any other unmatched code.
        for (ImportSystemSourceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        // Returning NEW rather than null means the table getters can yield null, which callers
        // have to handle.
        return NEW;
    }

    public String getDimmappingTable() {
        return dimmappingTable;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public String getMeasureMappingTable() {
        return measureMappingTable;
    }

    public String getMeasureMappingSelectFields() {
        return measureMappingSelectFields;
    }
}
