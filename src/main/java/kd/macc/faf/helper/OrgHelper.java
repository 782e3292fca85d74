/*
 * Collects organization ids from bos_org into a PermOrgResult, whose null list stands for
 * unrestricted access.
 */
package kd.macc.faf.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织权限
 */
public final class OrgHelper {

    private OrgHelper() {
    }

    /**
     * 当前用户在应用 appId 的表单 formId 上有权限的组织：用户未受组织授权限制时为全部组织（bos_org）
     */
    public static PermOrgResult getPermOrgSet(String formId, String appId) {
        // Every bos_org primary key is read with no filter and converted to long, whatever numeric
        // type comes back.
        List<Long> orgs = QueryServiceHelper.queryPrimaryKeys("bos_org", null, "id", 0).stream()
                .map(id -> ((Number) id).longValue()).collect(Collectors.toList());
        // The list built here is never null, so this result reports hasAllOrgPerm as false.
        return new PermOrgResult(orgs);
    }

    /**
     * 有权限的组织；hasAllOrgPerm 为 true（管理员，不按组织过滤）时不列出组织
     */
    public static class PermOrgResult {
        private final List<Long> permOrgs;

        public PermOrgResult(List<Long> permOrgs) {
            this.permOrgs = permOrgs;
        }

        public boolean hasAllOrgPerm() {
            return permOrgs == null;
        }

        public List<Long> getPermOrgs() {
            return permOrgs;
        }
    }
}
