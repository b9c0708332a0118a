/*
 * Runs the application's screen flow as a numbered state machine, driven by the thread loop in
 * run(). Each frame, updateFrame() applies stored input and advances the current state, and then
 * paint() draws it. Key and command callbacks only store the input and notify the shared lock.
 * This wakes the loop early, except in the poll state, where keys go straight to pollScreen. The
 * GameScreen and PollScreen built during loading receive this object and take over the update,
 * paint and input for states 10 and 9. The states are 0 (pass to nextState), 1 (splash), 2
 * (loading), 3 (press a key), 4 (menu), 6/7 (scrolling text), 9 (poll), 10 (game) and 11 (exit).
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.GameCanvas;
import ng.Election;

/**
 * Implements Runnable so that run() can serve as the loop thread's body, and CommandListener so
 * that the canvas, which the constructor registers it with, reports soft-key commands here.
 */
public class GameScreen2 implements Runnable, CommandListener {

    /**
     * Used for the frame-speed property and for exit() once the loop ends.
     */
    private final Election midlet;

    // ────── Objects ──────
    public final GameCanvas canvas;
    public final Letters letters;
    /**
     * gameScreen and pollScreen are created in initResources at load step 5, so they are null
     * before that, which is why onResume checks for null.
     */
    private GameScreen gameScreen;
    private PollScreen pollScreen;

    // ────── State ──────
    private byte state;
    /**
     * Read only by state 0, which switches to this value on the next updateFrame.
     */
    private byte nextState;
    /**
     * False right after resetScreen. While false, paint draws only a placeholder, and states 6/7
     * use it as the cue to wrap their text once.
     */
    private boolean painted;

    // ────── Timing ──────
    private int frameDelay;
    private int sleepTime;
    public boolean started;
    /**
     * Gates drawBackground. The menu and text states clear it after drawing their titles, so
     * static parts are not redrawn every frame.
     */
    public boolean needsRedraw;

    // ────── Input ──────
    private int pendingKey;        // 0 = no key
    /**
     * Each slot holds one pending input, so a second key or command arriving before the next frame
     * replaces the first.
     */
    private Command pendingCommand; // null = no command

    // ────── Timing ──────
    public long frameStart;

    // ────── Display ──────
    public Font font;
    public int fontHeight;
    /**
     * run() waits on this between frames, and the input callbacks notifyAll on it so input is
     * handled without waiting out the whole frame delay.
     */
    private Object lock = new Object();
    private Image splashImage;
    /**
     * Used as the progress bar's total. Loading runs steps 1 to 14, so loadIndex 7 fills 7*100/14
     * = 50 of the bar's 100 pixels.
     */
    private final int loadStepCount;

    // ────── Loading ──────
    public int loadIndex;

    // ────── Resources ──────
    public Image[] images;
    public int[][] frameData;

    // ────── Menu ──────
    private int selected;

    // ────── Scroll ──────
    private int scrollOffset;

    // ────── Content ──────
    private String[] textLines;
    private String[] menuItems;
    /**
     * Each value picks marker image 14+value: 1 marks a plain item and 3 the selected one, and 0
     * draws no marker.
     */
    private int[] itemStates;

    /**
     * All eight commands are created in initResources and are null until load step 5.
     */
    public Command backCommand, exitCommand, noCommand, selectCommand,
            cancelCommand, yesCommand, okCommand, useCommand;

    // ────── Constructor ──────
    public GameScreen2(Election midlet) {
        this.midlet = midlet;

        try {
            // A missing property makes getAppProperty return null and parseInt throw, so the frame
            // period falls back to 50 ms.
            frameDelay = Integer.parseInt(midlet.getAppProperty("Speed-factor"));
        } catch (Exception e) {
            frameDelay = 50;
        }

        canvas = new GameCanvas(this);
        canvas.setCommandListener(this);
        letters = new Letters(midlet);
        loadStepCount = 14;
        // Starts in state 0 with nextState 0, and run() replaces this before the loop begins.
        state = 0;
        Election.display.setCurrent(canvas);
    }

    // ────── Main Update ──────
    private final void updateFrame() {
        // Input goes first so that a state change it makes takes effect in this frame's per-state
        // step.
        processInput();

        switch (state) {
            case 0:
                // State 0 is a one-frame pass-through: the screen was already reset by whoever set
                // nextState.
                state = nextState;
                break;
            case 2:
                // One loading step per frame lets the progress bar repaint between steps.
                if (loadStep()) {
                    state = 3;
                }
                break;
            case 6:
            case 7:
                if (!painted) {
                    // Wraps the text to 116 pixels only once per entry. State 6 shows text 12 and
                    // state 7 shows text 11.
                    textLines = util.TextFormat.wrap(
                            letters.getText(state == 6 ? 12 : 11), font, 116);
                    updateCommands();
                    painted = true;
                }
                break;
            case 9:
                pollScreen.load();
                break;
            case 10:
                gameScreen.update();
                break;
            default:
                break;
        }
    }

    // ────── Process Input (called once per frame) ──────
    private final void processInput() {
        // Takes the inputs out of their slots under the lock, so that one arriving while these are
        // handled waits for the next frame instead of being cleared with them.
        int key;
        Command command;
        synchronized (lock) {
            key = pendingKey;
            command = pendingCommand;
            pendingKey = 0;
            pendingCommand = null;
        }
        if (key != 0) {
            int gameAction = canvas.getGameAction(key);
            // The 5 key is treated as FIRE even where the device maps it to no game action.
            if (key == Canvas.KEY_NUM5) {
                gameAction = Canvas.FIRE;
            }

            switch (state) {
                case 3:
                    // Any key on the press-a-key screen drops the splash image and opens the menu.
                    splashImage = null;
                    showMenu();
                    break;

                case 4:
                    int cur = selected;

                    if (gameAction == Canvas.UP) {
                        // Moving up wraps around: with 4 items, UP from 0 goes to 3, and DOWN from
                        // 3 goes to (3+1)%4 = 0.
                        if (cur == 0) {
                            cur = menuItems.length - 1;
                        } else {
                            cur--;
                        }
                        moveSelection(cur);
                    } else if (gameAction == Canvas.DOWN) {
                        moveSelection((cur + 1) % menuItems.length);
                    } else if (gameAction == Canvas.FIRE) {
                        // FIRE turns into the state's command, which the command block below
                        // handles in this same call.
                        command = getStateCommand();
                    }
                    break;

                case 10:
                    gameScreen.handleKey(gameAction);
                    break;

                default:
                    break;
            }
        }

        if (command != null) {
            // In the game this saves and returns to the menu. Anywhere else it sets state 11, which
            // ends run()'s loop and exits the application.
            if (command == backCommand) {
                if (state == 10) {
                    gameScreen.exitToMenu();
                } else {
                    state = 11;
                }
            } else if (command == selectCommand) {
                if (state == 4) {
                    // Items are matched by text, not position, because text 0 is the first entry
                    // only when GameLogic.active.
                    String item = menuItems[selected];
                    if (item.equals(letters.getText(0))) {
                        startGame();
                    } else if (item.equals(letters.getText(1))) {
                        showPoll();
                    } else if (item.equals(letters.getText(2))) {
                        showHelp();
                    } else if (item.equals(letters.getText(3))) {
                        showAbout();
                    }
                } else if (state == 10) {
                    gameScreen.advanceState();
                }
            } else if (command == exitCommand) {
                switch (state) {
                    case 6:
                    case 7:
                        showMenu();
                        break;
                    case 9:
                        pollScreen.previousStep();
                        break;
                    case 10:
                        gameScreen.goBack();
                        break;
                    default:
                        break;
                }
            } else if (command == cancelCommand
                    || command == okCommand) {
                switch (state) {
                    case 9:
                        pollScreen.nextStep();
                        break;
                    case 10:
                        gameScreen.advanceState();
                        break;
                    default:
                        break;
                }
            } else if (command == noCommand) {
                switch (state) {
                    case 9:
                        pollScreen.previousStep();
                        break;
                    case 10:
                        gameScreen.declineDeal();
                        break;
                    default:
                        break;
                }
            } else if (command == yesCommand) {
                switch (state) {
                    case 9:
                        pollScreen.nextStep();
                        break;
                    case 10:
                        gameScreen.takeDeal();
                        break;
                    default:
                        break;
                }
            } else if (command == useCommand && state == 10) {
                gameScreen.advanceState();
            }
        }
    }

    private void moveSelection(int next) {
        // This needs itemStates allocated and selected to be a valid index in it. The old item
        // goes back to state 1 and the new one becomes 3.
        itemStates[selected] = 1;
        selected = next;
        itemStates[selected] = 3;
    }

    // ────── Render ──────
    public final void paint(Graphics g) {
        // The background draws only when needsRedraw is set, so other frames paint over what is
        // already there.
        drawBackground(g);

        if (!painted) {
            // In state 0 nothing is drawn over the background, and in other states a heading and a
            // message are shown until the screen is set up.
            if (state != 0) {
                g.setColor(0x00FFFFFF);
                drawLeftTitle(letters.getText(13), g);
                drawShadowedText(letters.getText(32), -1, 80, 0xFFE45F, 0, g);
            }
            return;
        }

        switch (state) {
            case 2: // Loading
                drawProgressBar(10, 120, 100, loadIndex, loadStepCount, g);
                break;

            case 3: // Splash
                // Blinks with an 800 ms period, showing in the first half: frameStart 1234 gives
                // 434, so the text is hidden.
                if (frameStart % 800L < 400L) {
                    drawShadowedText(letters.getText(34), -1, 127 - (fontHeight), 0xFFE45F, 0, g);
                }
                break;

            case 4: {
                // The heading and panel image are drawn only after a reset or resume, while the
                // menu list is redrawn every frame.
                if (needsRedraw) {
                    g.setColor(0x00FFFFFF);
                    drawLeftTitle(letters.getText(13), g);
                    drawTitleById(14, g);
                    needsRedraw = false;
                    g.drawImage(images[1], 0, 34, Graphics.TOP | Graphics.LEFT);
                }
                drawTextBox(menuItems, selected, 6, 44, 96, 72, 5, g, null, itemStates, true);
                break;
            }

            case 6:
            case 7: {
                g.drawImage(images[1], 0, 34, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x00FFFFFF);
                // The returned offset is stored so the text keeps scrolling one pixel per frame.
                scrollOffset = drawAlignedLines(textLines, 6, 44, 116, 72, Graphics.HCENTER, g, scrollOffset);
                if (needsRedraw) {
                    g.setColor(0x00FFFFFF);
                    drawLeftTitle(letters.getText(13), g);
                    // Heading text 15 for state 6 and 16 for state 7.
                    drawTitleById(9 + state, g);
                    needsRedraw = false;
                }
                break;
            }

            case 9: // Poll
                pollScreen.paint(g);
                break;

            case 10: // Game
                gameScreen.paint(g);
                break;
        }
    }

    /**
     * Each Vector element is a String[] of wrapped lines for one item, and w serves as the list's
     * height. With fontHeight 12 and spacing 2, lineHeight is 14, and w 72 gives (72+2)/14 = 5
     * visible lines in a 5*12+4*2 = 68 pixel area.
     */
    public final void drawScrollableList(Vector lines, int selectedIndex,
            int x, int y, int totalWidth, int w, int spacing,
            Graphics g, int[] itemStates) {
        int lineHeight = fontHeight + spacing;
        int textX = x + images[15].getWidth() + 3;
        int width = textX + totalWidth - x;
        int visibleLines = (w + spacing) / lineHeight;
        int height = visibleLines * fontHeight + (visibleLines - 1) * spacing;
        // Candidate items run from selectedIndex-visibleLines to selectedIndex+visibleLines,
        // clamped to the Vector's bounds.
        int startIdx = selectedIndex - visibleLines;
        if (startIdx < 0) {
            startIdx = 0;
        }
        int endIdx = selectedIndex + visibleLines;
        if (endIdx > lines.size() - 1) {
            endIdx = lines.size() - 1;
        }
        int drawnCount = 0;
        int totalLinesInRange = 0;
        // Adds up the line counts. Once they pass the visible lines, endIdx is cut to the current
        // item, which also ends the loop. If that item is the selected one, the up-arrow image is
        // drawn.
        for (int i = startIdx; i <= endIdx; i++) {
            totalLinesInRange += ((String[]) lines.elementAt(i)).length;
            if (totalLinesInRange > visibleLines) {
                if (i == selectedIndex) {
                    endIdx = selectedIndex;
                    drawnCount = visibleLines;
                    g.drawImage(images[21], 121, 41, Graphics.TOP | Graphics.RIGHT);
                } else if (i > selectedIndex) {
                    endIdx = i;
                    drawnCount = totalLinesInRange;
                }
            }
        }
        // The down-arrow image appears while items remain past the last one considered.
        if (endIdx < lines.size() - 1) {
            g.drawImage(images[18], 121, 118, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Items are drawn bottom-up, starting below the last visible one
        int lineY = y + drawnCount * lineHeight;
        // The clip limits text to the list area and is restored to the full 128x127 screen
        // afterwards.
        g.setClip(x, y, width + 1, height + 1);
        for (; drawnCount > 0 && endIdx >= 0; drawnCount--, endIdx--) {
            String[] item = (String[]) lines.elementAt(endIdx);
            lineY -= item.length * lineHeight;
            g.setColor(endIdx == selectedIndex ? 0xFFE45F : 0x00FFFFFF);
            drawLines(item, textX, lineY, spacing, g);
            if (itemStates[endIdx] > 0) {
                g.drawImage(images[14 + itemStates[endIdx]], x, lineY + fontHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 128, 127);
    }

    public final void drawTextBox(String[] lines, int selectedIndex, int x, int y,
            int w, int h, int spacing, Graphics g,
            Image[] subIcons, int[] itemStates, boolean clip) {
        g.setFont(font);
        // endLine is the number of rows that fit. With h 72, spacing 5 and fontHeight 12, that is
        // 77/17 = 4 rows, so selection 5 starts the window at row 2, and the up arrow shows
        // because rows are hidden above.
        int endLine = (h + spacing) / (fontHeight + spacing);
        int startLine = selectedIndex - endLine + 1;
        if (startLine <= 0) {
            startLine = 0;
        } else {
            g.drawImage(images[21], 121, 41, Graphics.TOP | Graphics.RIGHT);
        }
        // The down arrow shows when there are more lines than rows and the selection is not the
        // last line.
        if (lines.length > endLine && selectedIndex < lines.length - 1) {
            g.drawImage(images[18], 121, 118, Graphics.BOTTOM | Graphics.RIGHT);
        }
        int textX = x + images[15].getWidth() + 3;
        if (subIcons != null) {
            // The sub-icon column width comes from subIcons[0], so that entry must be non-null
            // when the array is passed.
            textX += subIcons[0].getWidth() + 3;
        }
        int i, lineIdx = endLine + startLine;
        if (lineIdx > lines.length) {
            lineIdx = lines.length;
        }
        if (clip) {
            g.setClip(x, y, w, h);
        }
        for (i = startLine; i < lineIdx; i++) {
            // Markers and sub-icons are drawn only for rows whose state is positive.
            if (itemStates[i] > 0) {
                g.drawImage(images[14 + itemStates[i]], x, y + fontHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                if (subIcons != null && subIcons[i] != null) {
                    g.drawImage(subIcons[i], textX - 3 - subIcons[i].getWidth(), y + fontHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                }
            }
            g.setColor(i == selectedIndex ? 0xFFE45F : 0x00FFFFFF);
            g.drawString(lines[i], textX, y, Graphics.TOP | Graphics.LEFT);
            y += fontHeight + spacing;
        }
        if (clip) {
            g.setClip(0, 0, 128, 127);
        }
    }

    public final int drawLines(String[] lines, int x, int y, int spacing, Graphics g) {
        g.setFont(font);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += fontHeight + spacing;
        }
        // Returns the number of lines drawn so that callers can advance by that count.
        return lines.length;
    }

    public final int drawAlignedLines(String[] lines, int x, int y, int width, int maxHeight, int align, Graphics g, int scrollOffset) {
        g.setFont(font);
        // pad reaches 0 once scrollOffset is at least lines*fontHeight + maxHeight - 2*fontHeight.
        // For 10 lines of 12 pixels in 72, that is 168, after which scrolling restarts from 0.
        int pad = scrollOffset - lines.length * fontHeight + fontHeight + fontHeight - maxHeight;
        if (pad >= 0) {
            scrollOffset = 0;
        } else {
            scrollOffset++;
        }
        int textX = x;
        // Text starts at the bottom of the area and rises by scrollOffset pixels.
        int textY = y + maxHeight - fontHeight - scrollOffset;
        int bottomY = y + maxHeight - fontHeight;
        for (int i = 0; i < lines.length; ++i) {
            // Only lines strictly between the top edge and bottomY are drawn, which hides partial
            // lines at both edges.
            if (textY > y && textY < bottomY) {
                if (align == Graphics.RIGHT) {
                    textX = width - font.stringWidth(lines[i]);
                } else if (align == Graphics.HCENTER) {
                    textX = x + (width - font.stringWidth(lines[i])) / 2;
                }
                g.drawString(lines[i], textX, textY, Graphics.TOP | Graphics.LEFT);
            }
            textY += fontHeight;
        }
        return scrollOffset;
    }

    public final void drawTitleById(int letterId, Graphics g) {
        g.setColor(0x00FFFFFF);
        g.setFont(font);
        // Centres the text vertically in the 18-pixel band starting at y 13: fontHeight 12 gives y
        // = 13+3 = 16.
        g.drawString(letters.getText(letterId), 6, 13 + (18 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTitle(String title, Graphics g) {
        g.setColor(0x00FFFFFF);
        g.setFont(font);
        g.drawString(title, 6, 13 + (18 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawLeftTitle(String text, Graphics g) {
        g.setColor(0x00FFFFFF);
        g.setFont(font);
        // Centres the text vertically in the top 13-pixel strip.
        g.drawString(text, 2, (13 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }

    // ────── Initialization ──────
    private void initResources() {
        font = FontHolder.font;
        fontHeight = font.getHeight();
        canvas.init();
        gameScreen = new GameScreen(this);
        pollScreen = new PollScreen(this);
        // Slots 2 to 22 are filled at load step 11 and the background slots at step 13.
        images = new Image[28];
        // The OK-type commands have priority 1, and the back and exit types have priority 2, so
        // the device can place them on opposite soft keys.
        selectCommand = new Command(letters.getText(4), Command.OK, 1);
        cancelCommand = new Command(letters.getText(7), Command.OK, 1);
        yesCommand = new Command(letters.getText(8), Command.OK, 1);
        okCommand = new Command(letters.getText(10), Command.OK, 1);
        useCommand = new Command(letters.getText(65), Command.OK, 1);
        exitCommand = new Command(letters.getText(5), Command.BACK, 2);
        backCommand = new Command(letters.getText(6), Command.EXIT, 2);
        noCommand = new Command(letters.getText(9), Command.BACK, 2);
    }

    // ────── State Transitions ──────
    private boolean loadStep() {
        // loadIndex is incremented before the switch, so the first call runs step 1. Steps 4 to 14
        // without work still take a frame each, and the call after step 14 reports completion.
        boolean complete = false;
        switch (++loadIndex) {
            case 1:
                letters.load();
                break;

            case 2:
                frameData = letters.loadFrames();
                break;

            case 3:
                GameLogic.init(letters);
                break;

            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
                break;

            case 5:
                // This must precede steps 11 and 13, which write into the images array created
                // here.
                initResources();
                break;

            case 11:
                // Copies 21 icons into images[2] to images[22].
                System.arraycopy(letters.loadIcons(), 0, images, 2, 21);
                break;

            case 13:
                Image all[] = letters.loadBackgrounds();
                images[0] = all[0];
                images[1] = all[2];
                images[23] = all[1];
                images[24] = all[3];
                images[25] = all[4];
                images[26] = all[5];
                images[27] = all[6];
                // Drops the local reference to the temporary array, so the entries left unused
                // (none in this code) become collectable.
                all = null;
                break;

            default:
                complete = true;
                letters.finishLoading();
                break;
        }
        return complete;
    }

    public final void startGame() {
        // painted is set right after the reset because the game screen draws itself without a
        // placeholder frame.
        state = 10;
        gameScreen.reset();
        resetScreen();
        painted = true;
    }

    public final void showMenu() {
        state = 4;
        resetScreen();
        // With an active game there are 4 items (texts 0, 1, 2, 3). Without one there are 3, and
        // the count-3 indexing puts text 1 at slot 0.
        int count = 3;
        if (GameLogic.active) {
            count++;
        }
        menuItems = new String[count];
        if (GameLogic.active) {
            menuItems[0] = letters.getText(0);
        }
        menuItems[count - 3] = letters.getText(1);
        menuItems[count - 2] = letters.getText(2);
        menuItems[count - 1] = letters.getText(3);
        itemStates = new int[count];
        for (int i = 0; i < itemStates.length; i++) {
            itemStates[i] = 1;
        }
        // Marks item 0 as selected. This requires the previous selected value to still be a valid
        // index into the new itemStates.
        moveSelection(0);
        updateCommands();
        painted = true;
    }

    private void showPoll() {
        state = 9;
        resetScreen();
        removeAllCommands();
        painted = true;
    }

    private void showAbout() {
        // Going through state 0 leaves painted false, so on the next frames state 7 wraps its text
        // and sets up its commands.
        state = 0;
        nextState = 7;
        resetScreen();
    }

    private void showHelp() {
        state = 0;
        nextState = 6;
        resetScreen();
    }

    private void resetScreen() {
        // Clears per-screen data and removes every command, leaving the caller to set painted and
        // add commands again.
        textLines = null;
        scrollOffset = 0;
        needsRedraw = true;
        menuItems = null;
        itemStates = null;
        painted = false;
        removeAllCommands();
    }

    // ────── Input (non-blocking — store and signal) ──────
    public final void commandAction(Command command, Displayable displayable) {
        // Runs on the UI thread, which stores the command for the loop and wakes it.
        synchronized (lock) {
            pendingCommand = command;
            lock.notifyAll();
        }
    }

    public final void keyPressed(int key) {
        // In the poll state, keys reach pollScreen immediately on the calling thread instead of
        // waiting for the next frame.
        if (state == 9) {
            int gameAction = canvas.getGameAction(key);
            if (key == Canvas.KEY_NUM5) {
                gameAction = Canvas.FIRE;
            }
            pollScreen.handleKey(gameAction);
        } else {
            synchronized (lock) {
                pendingKey = key;
            }
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void keyReleased(int key) {
        if (state == 9) {
            // Releases are forwarded only in the poll state, and elsewhere they are ignored.
            pollScreen.keyReleased(canvas.getGameAction(key));
        }
    }

    public final void requestRedraw() {
        needsRedraw = true;
    }

    public final void onResume() {
        // Forces a full background and heading redraw on the next paint, including the game
        // screen's own flag.
        needsRedraw = true;
        if (gameScreen != null) {
            gameScreen.repaint = true;
        }
    }

    public final void onHide() {
    }

    // ────── Helpers ──────
    public final void drawShadowedText(String text, int x, int y, int color,
            int shadowColor, Graphics g) {
        if (x == -1) {
            // x == -1 centres the text across 128 pixels: a 60-pixel string starts at x 34.
            x = (128 - font.stringWidth(text)) / 2;
        }
        g.setFont(font);
        // Resets the clip, which earlier helpers such as drawProgressBar narrow.
        g.setClip(0, 0, 128, 127);
        g.clipRect(0, 0, 128, 127);
        // A negative shadowColor skips the shadow, and 0 gives a black shadow offset by one pixel.
        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ────── Game Loop ──────
    public void run() {
        // The splash sequence (3 s for the first image, then 1 s for the second) runs only on the
        // first call, because started is set here.
        if (!started) {
            needsRedraw = true;
            started = true;
            painted = true;
            state = 1;
            try {
                splashImage = letters.loadImage("dsp");
                canvas.repaint();
                canvas.serviceRepaints();
                Thread.sleep(3000L);
            } catch (Exception e) {
            }
            splashImage = letters.loadSplash();
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
            // Loading then draws over the "sp" image as its backdrop.
            state = 2;
            splashImage = letters.loadImage("sp");
        }
        while (state != 11) {
            frameStart = System.currentTimeMillis();
            // While the canvas is hidden, no update or repaint happens, but the loop keeps waiting
            // out each frame.
            if (canvas.isShown()) {
                updateFrame();
                canvas.repaint();
                canvas.serviceRepaints();
            }
            synchronized (lock) {
                try {
                    // Waits for the rest of the frame: with a 50 ms delay and 20 ms of work, it
                    // waits 30 ms, and when the work takes longer, it skips the wait. notifyAll
                    // from input ends the wait early.
                    sleepTime = frameDelay - (int) (System.currentTimeMillis() - frameStart);
                    if (sleepTime > 0) {
                        lock.wait(sleepTime);
                    }
                } catch (Exception e) {
                }
            }
        }
        midlet.exit();
    }

    // ────── Drawing Primitives ──────
    public final void drawProgressBar(int x, int y, int width, int current,
            int total, Graphics g) {
        g.setClip(x, y, width, 5);
        g.clipRect(x, y, width, 5);
        g.setColor(0x00FFFFFF);
        g.drawRect(x, y, width, 5);
        // The fill is proportional: current 7 of total 14 over width 100 fills 50 pixels.
        if (current > 0) {
            g.fillRect(x, y, current * width / total, 5);
        }
    }

    public final void drawBackground(Graphics g) {
        if (!needsRedraw) {
            return;
        }
        g.setClip(0, 0, 128, 127);
        g.clipRect(0, 0, 128, 127);
        // State 1 shows the image centred on white, states 2/3 show it full-screen, and the menu,
        // text, poll and game states draw black with the two background images.
        switch (state) {
            case 1:
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, 128, 127);
                if (splashImage != null) {
                    g.drawImage(splashImage, (128 - splashImage.getWidth()) / 2, 63, Graphics.VCENTER | Graphics.LEFT);
                }
                break;

            case 2:
            case 3:
                if (splashImage != null) {
                    g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, 128, 127);
                g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[23], 0, 13, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    // ────── Command Management ──────
    public final void updateCommands() {
        // The menu gets the back command, and the text and poll states get exit, plus whatever
        // getStateCommand returns.
        switch (state) {
            case 4:
                canvas.addCommand(backCommand);
                break;
            case 6:
            case 7:
            case 9:
                canvas.addCommand(exitCommand);
                break;
        }
        Command cmd = getStateCommand();
        if (cmd != null) {
            canvas.addCommand(cmd);
        }
    }

    /**
     * Also called when FIRE is pressed in the menu, so FIRE and the soft key take the same path.
     */
    public final Command getStateCommand() {
        Command cmd = null;
        switch (state) {
            case 4:
                cmd = selectCommand;
                break;
            case 9:
                cmd = cancelCommand;
                break;
        }
        return cmd;
    }

    /**
     * Removes every command so each screen can start from an empty set.
     */
    public final void removeAllCommands() {
        canvas.removeCommand(backCommand);
        canvas.removeCommand(exitCommand);
        canvas.removeCommand(noCommand);
        canvas.removeCommand(selectCommand);
        canvas.removeCommand(cancelCommand);
        canvas.removeCommand(yesCommand);
        canvas.removeCommand(okCommand);
        canvas.removeCommand(useCommand);
    }
}
