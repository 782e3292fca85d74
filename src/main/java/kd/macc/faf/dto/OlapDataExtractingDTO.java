package kd.macc.faf.dto;

import java.io.Serializable;

/**
 * 多维数据（EPM、合并报表）取数参数
 */
public class OlapDataExtractingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    public void buildExtractingValues() {
        throw new UnsupportedOperationException("TODO(issue10-olap)");
    }
}
