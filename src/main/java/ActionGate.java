public final class ActionGate extends Widget {

  boolean finished;
  PlayerCharacter actor;

  public ActionGate() { this.enabled = true; }

  final boolean isFinished() { return this.finished; }

  final boolean update() {
    // Once the object manager is idle, this releases the stage lock, marks the gate finished and
    // clears map commands.
    if (ObjectManager.instance.isIdle()) {
      this.actor.locked = false;
      this.finished = true;
      MapRenderer.instance.resetCommands();
    }

    // Always returns true, so the check above runs whenever visibility is queried.
    return true;
  }
}
