/*
 * Immutable holder for a period's id, year, quarter and number, which the summary reduce uses to
 * fill in rows for periods that have none.
 */
package kd.macc.faf.summary;

import java.io.Serializable;

/**
 * 期间的年度、季度、期间号
 */
public class FAFBdPeriodInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final Integer periodyear;

    private final Integer periodquarter;

    private final Integer periodnumber;

    /**
     * The values are stored as given; the boxed types allow null and nothing is checked.
     */
    public FAFBdPeriodInfo(Long id, Integer periodyear, Integer periodquarter, Integer periodnumber) {
        this.id = id;
        this.periodyear = periodyear;
        this.periodquarter = periodquarter;
        this.periodnumber = periodnumber;
    }

    public Long getId() {
        return id;
    }

    public Integer getPeriodyear() {
        return periodyear;
    }

    public Integer getPeriodquarter() {
        return periodquarter;
    }

    public Integer getPeriodnumber() {
        return periodnumber;
    }
}
