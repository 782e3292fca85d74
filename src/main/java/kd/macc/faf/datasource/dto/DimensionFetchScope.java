/*
 * Serializable holder of the fetch scope of one dimension: the dimension number plus a list of
 * member numbers, each with its scope code. The member list starts empty.
 */
package kd.macc.faf.datasource.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个维度的取数范围：{"members":[{"number":..,"scope":..}]}
 */
public class DimensionFetchScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;

    private List<MemberScope> members = new ArrayList<>();

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<MemberScope> getMembers() {
        return members;
    }

    public void setMembers(List<MemberScope> members) {
        this.members = members;
    }
}
