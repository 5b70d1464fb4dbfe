/**
 * Both visibility and selectability are always true, so each reset pass removes it.
 */
public final class WaitTask extends Widget {

    final boolean update() {
        return true;
    }

    final boolean isFinished() {
        return true;
    }
    
    public WaitTask() {
        enabled = true;
    }
    
}
