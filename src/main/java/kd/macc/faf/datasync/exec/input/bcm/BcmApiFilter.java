/*
 * Serializable filter for one consolidation dimension, holding a scope code and a mutable member
 * collection filled through getVal.
 */
package kd.macc.faf.datasync.exec.input.bcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * 合并报表取数接口的维度过滤：维度、范围及成员；同一维度的过滤视为相同
 */
public class BcmApiFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;

    private final String scope;

    private final Collection<String> val = new ArrayList<>();

    public BcmApiFilter(String dimNumber, String scope) {
        this.dimNumber = dimNumber;
        this.scope = scope;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getScope() {
        return scope;
    }

    public Collection<String> getVal() {
        return val;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only dimNumber, so two filters on the same dimension with
        // different scopes or members are equal, and a set keeps only the first one added.
        return other instanceof BcmApiFilter && Objects.equals(((BcmApiFilter) other).dimNumber, dimNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dimNumber);
    }
}
