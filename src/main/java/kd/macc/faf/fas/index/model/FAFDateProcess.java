/*
 * Lists the field names whose date values are truncated to days; with no fields, needProcess is
 * false.
 */
package kd.macc.faf.fas.index.model;

import java.io.Serializable;

/**
 * 时间处理：这些日期字段去掉时间部分，按日分组
 */
public class FAFDateProcess implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] fields;

    public FAFDateProcess(String... fields) {
        this.fields = fields;
    }

    public boolean needProcess() {
        return fields.length > 0;
    }

    public String[] getFields() {
        return fields;
    }
}
