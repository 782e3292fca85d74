package kd.macc.faf.datasync.exec;

/**
 * 分批执行器：每次 exec 处理一批，hasNext 表示还有下一批
 * @param <S> 执行上下文（如 AlgoX 会话）
 * @param <R> 一批的结果
 */
public interface Exec<S, R> {

    /**
     * Defaults to a single batch, so no batch follows the current one.
     */
    default boolean hasNext() {
        return false;
    }

    R exec(S session);
}
