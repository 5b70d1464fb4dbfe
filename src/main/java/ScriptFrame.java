/**
 * Label slots start at -1, which marks them unset.
 */
final class ScriptFrame {
    int scriptId;
    int returnPc;
    byte type;
    byte version = 3;
    boolean isCallable;
    int argCount;
    boolean isDefined;
    boolean isStatic;
    byte level;
    int[] labels = new int[60];

    public ScriptFrame() {
        for (int i = 0; i < this.labels.length; ++i) {
            this.labels[i] = -1;
        }

    }
}
