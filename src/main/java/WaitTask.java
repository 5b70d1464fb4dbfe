/**
 * Its update and isFinished always return true, so the first widget pass removes it.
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
