// Stand-in for the host platform's AlgoX entry.
package kd.bos.algox;

public class AlgoX {
    public static JobSession createSession(String name, String description) {
        return new JobSession(name);
    }
}
