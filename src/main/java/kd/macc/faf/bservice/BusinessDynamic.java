/*
 * Base class for business objects that each wrap one DynamicObject record; subclasses read their
 * fields from that record, and the primary key is taken straight from it.
 */
package kd.macc.faf.bservice;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务对象：包装一个实体数据
 */
public abstract class BusinessDynamic implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject dynamic;

    protected BusinessDynamic(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public Object getPkValue() {
        return dynamic.getPkValue();
    }
}
