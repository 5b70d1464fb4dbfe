/*
 * Shows an exit screen in one of two layouts chosen by the constructor's mode. After onEnter,
 * update loads a logo and four soft-key images, then moves to state 1 for mode 0 or state 2 for
 * mode 1. onDraw and onInput act only in those two states. State 1 is a single page, while state 2
 * steps from a text prompt to a logo page, with choice holding which page is shown.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExitScreen extends State {

  /**
   * 0 means the images are not loaded yet; onEnter sets it back to 0, so the next update reloads
   * them.
   */
  private int state;
  private int mode ;
  private Image logoImage;
  private Image[] softKeyImages;
  /**
   * 0 is the text prompt and 1 the logo page; only key -7 on page 0 moves it forward, and onEnter
   * does not reset it.
   */
  private int choice;

  public ExitScreen() {}

  public ExitScreen(int initialMode) {
    this.mode = initialMode;
  }

  final void onEnter() { state = 0; }

  final void onPause() {}

  final boolean update() {
    switch (state) {
      case 0:
        try {
          logoImage = Image.createImage("/img/logo/exit.png");
          softKeyImages = new Image[4];

          if (softKeyImages[0] == null) {
            for (int i = 0; i < 4; i++)
              softKeyImages[i] = Image.createImage(new StringBuffer("/img/logo/0").append(i).append(".png").toString());
          }
        } catch (IOException ex) {}

        // A mode other than 0 or 1 leaves state at 0, so nothing is drawn and keys are ignored.
        if (mode == 0) state = 1;
        if (mode == 1) state = 2;
      break;
    }

    return true;
  }

  final void onInput(int key) {
    switch (state) {
      case 1:
        switch (key) {
          case -6:
            // Key -6 clears the GameCanvas running flag, while key -7 releases the images and pops
            // this screen.
            GameCanvas.instance.running = false;
            break;

          case -7:
            reset();
            pop();
            break;
        }
        break;

      case 2:
        switch (key) {
          case -6:
            switch (choice) {
              case 0:
                reset();
                pop();
                break;

              case 1:
                GameCanvas.instance.running = false;
                break;
            }
            break;

          case -7:
            switch (choice) {
              case 0:
                choice = 1;
                break;

              case 1:
                // notifyDestroyed is the MIDlet call that tells the platform the application has
                // ended.
                GameCanvas.instance.app.notifyDestroyed();
                break;
            }
            break;
        }

        break;
    }
  }

  final void onDraw() {
    switch (state) {
      case 1: {
        Graphics g = GameCanvas.graphics;
        g.setColor(0);
        g.fillRect(0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);
        g.setColor(16777215);
        g.drawImage(logoImage, UiRenderer.screenWidth / 2, UiRenderer.screenHeight / 2, 3);
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the two images sit in the lower
        // corners, while anchor 3 centres the logo.
        g.drawImage(softKeyImages[1], 0, UiRenderer.screenHeight, 36);
        g.drawImage(softKeyImages[0], UiRenderer.screenWidth, UiRenderer.screenHeight, 40);
        return;
      }

      case 2: {
        Graphics g = GameCanvas.graphics;
        g.setColor(0);
        g.fillRect(0, 0, UiRenderer.screenWidth, UiRenderer.screenHeight);

        switch (choice) {
          case 0:
            g.setColor(16777215);
            g.drawString("确认退出", UiRenderer.screenWidth / 2, UiRenderer.screenHeight / 2 - 10, 17);
            g.drawImage(softKeyImages[0], 0, UiRenderer.screenHeight, 36);
            g.drawImage(softKeyImages[1], UiRenderer.screenWidth, UiRenderer.screenHeight, 40);
            return;

          case 1:
            g.drawImage(logoImage, UiRenderer.screenWidth / 2, UiRenderer.screenHeight / 2, 3);
            g.drawImage(softKeyImages[3], 0, UiRenderer.screenHeight, 36);
            g.drawImage(softKeyImages[2], UiRenderer.screenWidth, UiRenderer.screenHeight, 40);
            return;
        }
        break;
      }
    }
  }

  private void reset() {
    logoImage = null;
    softKeyImages = null;
  }
}
