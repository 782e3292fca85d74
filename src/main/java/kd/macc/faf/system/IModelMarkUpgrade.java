package kd.macc.faf.system;

/**
 * 分析模型标记升级
 */
public interface IModelMarkUpgrade {

    /**
     * 执行升级
     * @param modelId 分析模型ID
     * @return 升级成功后记录标记
     */
    boolean upgrade(Long modelId);
}
