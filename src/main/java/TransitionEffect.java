/**
 * Counts frames from zero up to a duration and draws a full-screen effect whose strength follows
 * elapsed over duration. Type 1 is an alpha overlay, type 0 is horizontal bands repeating every 10
 * pixels that grow in height, and type 2 is a solid flash on even frames. Mode 1 runs the effect
 * in reverse. writeState and readState save and restore the whole timeline.
 */
public final class TransitionEffect extends Widget {
    int type;
    int mode;
    private int duration;
    private int color;
    private int elapsed;

    public TransitionEffect() {
        enabled = false;
    }

    final boolean update() {
        if (elapsed < duration) {
            ++elapsed;
        }

        return true;
    }

    final boolean isFinished() {
        return elapsed >= duration;
    }

    final void start(int type, int mode, int duration, int color) {
        // fall back to a default length so draw() never divides by zero
        if (duration <= 0) {
            duration = 10;
        }

        this.type = type;
        this.mode = mode;
        this.duration = duration;
        elapsed = 0;
        this.color = color;
    }

    final void draw() {
        if (type == 1) {
            // Percent of completion: duration 20 and elapsed 5 give 25, so the overlay alpha is
            // 25, or 75 in mode 1.
            int progress = elapsed * 100 / duration;
            if (mode == 1) {
                progress = 100 - progress;
            }

            BlendState saved = SpriteCanvas.setState(1, progress);
            UiRenderer.fillAlphaRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, color, progress);
            SpriteCanvas.applyState(saved);
        } else if (type == 0) {
            // Band height from 0 to 10: duration 20 and elapsed 5 give 2, so each 10-pixel stripe
            // gets a 2-pixel band (8 in mode 1); at 10 the bands cover the screen.
            int progress = elapsed * 10 / duration;
            if (mode == 1) {
                progress = 10 - progress;
            }

            UiRenderer.setDrawColor(color);

            for (int y = 0; y < GameCanvas.screenHeight; y += 10) {
                UiRenderer.fillScreenRect(0, y, GameCanvas.screenWidth, progress);
            }
        } else if (type == 2 && elapsed % 2 == 0) {
            UiRenderer.setDrawColor(color);
            UiRenderer.fillScreenRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // Only a reverse effect clears its type when done; update stops elapsed at duration, so a
        // forward effect keeps drawing full cover.
        if (mode == 1 && elapsed == duration) {
            type = -1;
        }
    }

    final void writeState(ByteWriter writer) {
        super.writeState(writer);
        writer.writeInt(type);
        writer.writeInt(mode);
        writer.writeInt(duration);
        writer.writeInt(color);
        writer.writeInt(elapsed);
    }

    /**
     * Fields are read in the same order writeState writes them, after the superclass data, so the
     * two methods must change together.
     */
    final void readState(ByteReader reader) {
        super.readState(reader);
        type = reader.readInt();
        mode = reader.readInt();
        duration = reader.readInt();
        color = reader.readInt();
        elapsed = reader.readInt();
    }
}
