/**
 * Both visibility and selectability are always true, so each reset pass removes it.
 */
public final class WaitTask extends Widget {

    final boolean isVisible() {
        return true;
    }

    final boolean isSelectable() {
        return true;
    }
    
    public WaitTask() {
        enabled = true;
    }
    
}
