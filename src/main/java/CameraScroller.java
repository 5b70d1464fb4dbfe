/**
 * Each update call scrolls the map by the previous offsets, then shifts all active sprites by
 * the map's new offsets.
 */
public final class CameraScroller extends Widget {
    /**
     * Delta applied by the next update: each call scrolls by the saved delta, then saves the map
     * state's current delta and shifts the sprites by it.
     */
    int offsetX, offsetY;
    int targetX, targetY;

    public CameraScroller() {
        this.enabled = true;
    }

    final boolean update() {
        MapRenderer.instance.scroll(this.offsetX, this.offsetY);

        this.offsetX = MapRenderer.state.deltaX;
        this.offsetY = MapRenderer.state.deltaY;

        // Casts the global state to ScriptScene, so this runs only while that scene is the current
        // state.
        for (int i = 0; i < ((ScriptScene) Gamestate.instance).activeSpriteCount; ++i) {
            final Animator animator = ScriptScene.sprites[i];
            final AnimatedSprite animation = animator.animation;

            final int x = animation.offsetX;
            final int y = animation.offsetY;

            // A delta of 4 moves a sprite at x 100, and its target, to 96.
            animator.targetX -= this.offsetX;
            animator.targetY -= this.offsetY;
            animation.setPosition(x - this.offsetX, y - this.offsetY);
        }

        return true;
    }

    final boolean isFinished() {
        // Both axes must equal the target exactly.
        if (MapRenderer.state.scrollX == this.targetX) {
            if (MapRenderer.state.scrollY == this.targetY) {
                return true;
            }
        }
        return false;
    }
}
