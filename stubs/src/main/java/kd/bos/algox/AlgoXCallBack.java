// Stand-in for the host platform's AlgoX job callback.
package kd.bos.algox;

public interface AlgoXCallBack {
    void onFinished();

    void onFailed(Exception e);
}
