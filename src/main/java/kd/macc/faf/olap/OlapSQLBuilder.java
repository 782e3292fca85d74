package kd.macc.faf.olap;

import java.io.Serializable;

/**
 * 一次多维数据查询
 */
public class OlapSQLBuilder implements Serializable {

    private static final long serialVersionUID = 1L;
}
