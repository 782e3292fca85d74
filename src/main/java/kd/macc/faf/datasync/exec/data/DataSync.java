/*
 * Base for fetched objects holding a code and, when built from an entity, that entity, whose
 * "number" property supplies the code. getPkValue needs the entity form, since the code-only
 * constructor leaves dynamic null.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取数对象基类：编码及其实体数据
 */
public abstract class DataSync implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String number;

    protected DynamicObject dynamic;

    protected DataSync(String number) {
        this.number = number;
    }

    protected DataSync(DynamicObject dynamic) {
        this.dynamic = dynamic;
        this.number = dynamic.getString("number");
    }

    public String getNumber() {
        return number;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public Object getPkValue() {
        return dynamic.getPkValue();
    }
}
