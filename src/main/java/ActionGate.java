public final class ActionGate extends Widget {

  boolean finished;
  PlayerCharacter actor;

  public ActionGate() { this.enabled = true; }

  final boolean isFinished() { return this.finished; }

  final boolean update() {
    // Once the object manager is idle, this unlocks the actor, marks the gate finished and
    // clears map commands.
    if (ObjectManager.instance.isIdle()) {
      this.actor.locked = false;
      this.finished = true;
      MapRenderer.instance.resetCommands();
    }

    // Always true: only isFinished tells when the gate is done.
    return true;
  }
}
