// Battle level-up: a unit at 100 experience spends it and learns a skill picked from ListPage mode 2.
public final class LevelUpDialog extends State {
    private PlayerCharacter unit;
    private TextBuilder banner;
    private int stage;

    LevelUpDialog(PlayerCharacter unit, MapScreen screen) {
        this.unit = unit;
    }

    final void onEnter() {
        this.stage = 0;
        // Spent on entry, before the pick, so closing the list without a skill still costs the
        // 100.
        this.unit.stats.exp -= 100;
        this.banner = new TextBuilder(this.unit.getDisplayName().text + " \u5347\u7ea7\u4e86\uff01");
        MapScreen.markRedraw();
    }

    /**
     * The banner shows for a moment, then the skill list opens; once it closes the dialog pops
     * back to the battle.
     */
    final boolean update() {
        switch (this.stage) {
            case 0:
                if (this.tickCount > 15) {
                    // Set before the push; update then idles in the default case until resume sets
                    // stage 2.
                    this.stage = 1;
                    push(new ListPage(2, GameCanvas.viewCenterX, GameCanvas.viewCenterY, this.unit, -1));
                    return false;
                }
                return true;
            case 2:
                pop();
                return false;
            default:
                return true;
        }
    }

    /**
     * The skill list closed: a picked skill is learned, or raised by one level if known.
     */
    final void resume() {
        Object picked = ListPage.lastResult;
        // Any other result learns nothing but still ends the dialog.
        if (picked instanceof Skill) {
            EquipStatCalculator.getSkills(this.unit).addSkillLevels(((Skill) picked).typeId, 1);
            EquipStatCalculator.instance.recalculate(this.unit);
        }
        this.stage = 2;
    }

    final void paint() {
        redrawParents();
        FramePainter.INSTANCE.drawTextBox(GameCanvas.centerX, GameCanvas.centerY - 10, -1, this.banner, 1);
    }
}
