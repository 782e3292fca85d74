// Stand-in for the host platform's scheduled task: the scheduler (the runner) calls execute; progress and
// custom data fed back are recorded and printed.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final List<Object[]> progress = new ArrayList<>();
    private final List<Map<String, Object>> customData = new ArrayList<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String description, Map<String, Object> data) {
        progress.add(new Object[] {percent, description});
        System.out.println("progress " + percent + "% " + description);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.add(data);
        System.out.println("customdata " + data);
    }

    public List<Object[]> getProgress() {
        return progress;
    }

    public List<Map<String, Object>> getCustomData() {
        return customData;
    }
}
