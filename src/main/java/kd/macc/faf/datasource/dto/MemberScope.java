/*
 * One member number of a dimension together with the scope code applying to it; a plain
 * serializable holder.
 */
package kd.macc.faf.datasource.dto;

import java.io.Serializable;

/**
 * 维度成员及其取数范围（BCMMemberScopeEnum 编码）
 */
public class MemberScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String scope;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
