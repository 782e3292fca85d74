// Stand-in for the host platform's report query parameter: the filter of a report form.
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
