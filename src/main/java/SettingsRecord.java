/**
 * Bonus item slots start at -1, which marks them unset.
 */
final class SettingsRecord {
    int scriptId;
    int volume;
    byte clearState;
    byte version = 3;
    boolean isCallable;
    int speedSetting;
    boolean isDefined;
    boolean isStatic;
    byte updateRate;
    int[] bonusItems = new int[60];

    public SettingsRecord() {
        // Runs over all 60 slots, so no slot keeps the default 0.
        for (int i = 0; i < this.bonusItems.length; ++i) {
            this.bonusItems[i] = -1;
        }

    }
}
