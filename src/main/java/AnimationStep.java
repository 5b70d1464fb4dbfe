/**
 * Data for one animation step: offset, repeat, frame and Rect commands.
 */
final class AnimationStep {
    int offsetX;
    int offsetY;
    int repeatInfo;
    int frameIndex;
    int commandCount;
    Rect[] commands = new Rect[1];

    AnimationStep() {
    }
}
