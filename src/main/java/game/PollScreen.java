/*
 * Runs a numbered sequence of setup steps: load() prepares the current step, paint() draws it,
 * handleKey() and keyReleased() edit its on-screen state, and nextStep() and previousStep() write
 * that state into GameLogic.left and GameLogic.right before moving on. Step 0 means "between
 * steps": the next load() copies pending into step, and the loaded flag makes each step's setup
 * run once, so load() is expected to be called repeatedly, with paint() showing a loading screen
 * until loaded is set. The arrays labels, values, icons and letterIndex are shared by whichever
 * step is active and cleared by reset(). Step 16 marks the game active, saves it and starts it.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.TextFormat;

public class PollScreen
{
  public final GameScreen2 app;
  /**
   * Current step number; 0 is a transient state that load() replaces with pending.
   */
  private byte step;
  private byte pending;
  private int cursor;
  private int scrollOffset;
  private String[] labels;
  /**
   * Per-entry state passed to the draw helpers: 3 marks a chosen entry, 2 the focused unchosen
   * entry in step 12, 1 any other entry, 0 a step-12 header; in step 14 it holds percentages
   * instead.
   */
  private int[] values;
  private Image[] icons;
  /**
   * Seven indices into app.letters.letters, one per name slot in steps 4 and 7.
   */
  private int[] letterIndex;
  private final int maxWidth;
  private final int startX;
  private Vector options;
  /**
   * In step 12, the next build stage of buildOptions(); it also drives the progress bar against
   * stepCount.
   */
  public int optionIndex;
  private int stepCount;
  private int selectedCount;
  /**
   * Canvas.LEFT or RIGHT while held in step 14, 0 otherwise; load() applies it on every call.
   */
  private int pendingKey;
  private int total;
  /**
   * Set by any key press so paint() redraws the step body only after input.
   */
  private boolean dirty;
  private boolean loaded;

  public PollScreen(final GameScreen2 app) {
    this.app = app;
    int widest = 0;
    for (int i = 0; i < app.letters.letters.length; ++i) {
      if (app.font.stringWidth(app.letters.letters[i]) > widest) {
        widest = app.font.stringWidth(app.letters.letters[i]);
      }
    }
    maxWidth = widest;
    // Centers seven slots, each maxWidth + 6 pixels apart, on a 128-pixel-wide screen: 7 *
    // (maxWidth + 6) = 7 * maxWidth + 42, e.g. maxWidth 8 gives (128 - 56 - 42) / 2 = 15.
    startX = (128 - maxWidth * 7 - 42) / 2;
    resetStep();
  }
  
  public final void load() {
    switch (step) {
      case 0: {
        step = pending;
        // For step 12, labels and stepCount are set here, before loading starts, so paint() can
        // draw the progress bar from the first frame.
        if (pending == 12) {
          labels = app.letters.getItemTexts();
          // Two extra stages cover the allocation and marking passes in buildOptions() that run
          // before the wrapping passes.
          stepCount = labels.length + 2;
        }
        break;
      }
      case 1: {
        if (loaded) {
          break;
        }
        labels = TextFormat.wrap(app.letters.getText(30), app.font, 116);
        app.canvas.addCommand(app.yesCommand);
        app.canvas.addCommand(app.noCommand);
        loaded = true;
        break;
      }
      case 2:
      case 5:
      case 9:
      case 11:
      case 13:
      case 15: {
        if (!loaded) {
          String label = null;
          switch (step) {
            case 2: {
              label = app.letters.getLabel(0);
              break;
            }
            case 5: {
              label = app.letters.getLabel(1);
              break;
            }
            case 9: {
              label = app.letters.getLabel(2);
              break;
            }
            case 11: {
              label = app.letters.getLabel(3);
              break;
            }
            case 13: {
              label = app.letters.getLabel(4);
              break;
            }
            default: {
              label = app.letters.getLabel(5);
              break;
            }
          }
          labels = TextFormat.wrap(label, app.font, 116);
          app.updateCommands();
          loaded = true;
        }
        break;
      }
      case 3:
      case 6: {
        if (!loaded) {
          icons = app.letters.getFaceImages();
          cursor = ((step == 3) ? GameLogic.left.selected : GameLogic.right.selected);
          app.updateCommands();
          loaded = true;
        }
        break;
      }
      case 4:
      case 7: {
        if (!loaded) {
          letterIndex = new int[7];
          parseLetters(((step == 4) ? GameLogic.left.name : GameLogic.right.name));
          app.updateCommands();
          loaded = true;
        }
        break;
      }
      case 8: {
        if (!loaded) {
          labels = new String[2];
          labels[0] = "Republican";
          labels[1] = "Democrate";
          // Uses the stored party to mark the matching row with 3 and put the cursor on it.
          selectIcon(GameLogic.left.party);
          icons = new Image[2];
          icons[0] = app.images[11];
          icons[1] = app.images[2];
          app.updateCommands();
          loaded = true;
        }
        break;
      }
      case 10: {
        if (!loaded) {
          labels = app.letters.getSlotNames();
          selectIcon(GameLogic.left.favorite);
          app.updateCommands();
          loaded = true;
        }
        break;
      }
      case 12: {
        if (!loaded) {
          // Only becomes true on the final buildOptions() stage, so each load() call adds one
          // option until then.
          loaded = buildOptions();
        }
        break;
      }
      case 14: {
        if (!loaded) {
          labels = app.letters.getGroupTexts();
          values = new int[labels.length];
          // The cursor ends on the last group with a non-zero value.
          for (int i = 0; i < GameLogic.left.groupValues.length; ++i) {
            values[i] = GameLogic.left.groupValues[i];
            total += values[i];
            if (values[i] > 0) {
              cursor = i;
            }
          }
          // The cancel command is shown only when the percentages sum to exactly 100;
          // keyReleased() keeps this in step after edits.
          if (total == 100) {
            app.canvas.addCommand(app.cancelCommand);
          }
          app.canvas.addCommand(app.exitCommand);
          loaded = true;
          break;
        }
        // After setup, each load() call repeats the held left/right adjustment, so holding a key
        // keeps changing the value.
        if (pendingKey == Canvas.LEFT) {
          adjustCounts(cursor, -1);
          break;
        }
        if (pendingKey == Canvas.RIGHT) {
          adjustCounts(cursor, 1);
          break;
        }
        break;
      }
      case 16: {
        GameLogic.active = true;
        GameLogic.rebuildTables();
        GameLogic.saveFirst();
        GameLogic.saveSecond();
        // GameLogic.active is already true here, so resetStep() leaves pending at 1 for the next
        // run.
        resetStep();
        app.startGame();
        break;
      }
    }
  }
  
  private final void resetStep() {
    // Once a game has been set up, setup starts at the step 1 confirmation; otherwise it starts at
    // step 2.
    if (GameLogic.active) {
      pending = 1;
    }
    else {
      pending = 2;
    }
    step = 0;
  }
  
  /**
   * Applies delta only if the group stays within 0..19 and the sum within 0..100; e.g. total 95
   * with values[index] 19 and delta +1 gives 20 and is rejected.
   */
  private final void adjustCounts(final int index, final int delta) {
    final int newTotal = total + delta;
    final int newValue = values[index] + delta;
    if (newValue >= 0 && newValue <= 19 && newTotal >= 0 && newTotal <= 100) {
      values[index] = newValue;
      total = newTotal;
    }
  }
  
  // Builds the option list one entry per call so the progress bar can advance
  private boolean buildOptions() {
    boolean done = false;
    // Stage 0 only allocates; one list entry per label, headers included.
    if (optionIndex == 0) {
      options = new Vector(labels.length);
      values = new int[labels.length];
    }
    else if (optionIndex == 1) {
      // The cursor defaults to 1, the first non-header row, and moves to the last previously
      // chosen row.
      cursor = 1;
      final byte[] bytes = buildBytes();
      for (int i = 0; i < values.length; ++i) {
        values[i] = 1;
        // Indices 0, 6, 12, ... are group headers and get value 0; the rest are compared against
        // the list positions of the stored picks.
        if (i % 6 != 0) {
          for (int j = 0; j < bytes.length; ++j) {
            if (i == bytes[j]) {
              values[i] = 3;
              cursor = i;
              ++selectedCount;
            }
          }
        }
        else {
          values[i] = 0;
        }
      }
    }
    else if (optionIndex == stepCount) {
      labels = null;
      app.canvas.addCommand(app.exitCommand);
      if (selectedCount == 5) {
        app.canvas.addCommand(app.cancelCommand);
      }
      done = true;
    }
    else {
      // Stages 2 to stepCount - 1 wrap labels[0] to labels[labels.length - 1] in order.
      options.addElement(TextFormat.wrap(labels[optionIndex - 2], app.font, 96));
    }
    ++optionIndex;
    return done;
  }
  
  /**
   * Maps each stored pick to its list index by skipping one header per five items: pick + pick / 5
   * + 1, so pick 0 gives 1, pick 4 gives 5, pick 5 gives 7 and pick 9 gives 11. saveValues()
   * applies the inverse.
   */
  private byte[] buildBytes() {
    final byte[] array = new byte[GameLogic.left.picks.length];
    for (int i = 0; i < array.length; ++i) {
      array[i] = (byte)(GameLogic.left.picks[i] + GameLogic.left.picks[i] / 5 + 1);
    }
    return array;
  }
  
  private final void selectIcon(final int selected) {
    values = new int[labels.length];
    for (int i = 0; i < values.length; ++i) {
      if (i == selected) {
        values[i] = 3;
        cursor = i;
      }
      else {
        values[i] = 1;
      }
    }
  }
  
  public final void paint(final Graphics graphics) {
    // Loading screen: text 31 on the final step, text 32 otherwise, plus a progress bar only when
    // stepCount is set, which happens for step 12 alone.
    if (!loaded) {
      app.drawLeftTitle(app.letters.getText(13), graphics);
      if (step == 16) {
    	  app.drawShadowedText(app.letters.getText(31), -1, 80, 16770143, 0, graphics);
      }
      else {
    	  app.drawShadowedText(app.letters.getText(32), -1, 80, 16770143, 0, graphics);
      }
      if (stepCount > 0) {
        app.drawProgressBar(10, 120, 100, optionIndex, stepCount, graphics);
      }
    }
    else {
      switch (step) {
        case 1: {
          if (app.needsRedraw) {
            app.drawTitleById(23, graphics);
            graphics.drawImage(app.images[1], 0, 34, Graphics.TOP | Graphics.LEFT);
            
            app.drawLines(labels, 6, 44, app.fontHeight / 2, graphics);
            break;
          }
          break;
        }
        case 2:
        case 5:
        case 9:
        case 11:
        case 13:
        case 15: {
          if (app.needsRedraw) {
            app.drawTitleById(14, graphics);
          }
          graphics.drawImage(app.images[1], 0, 34, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(16777215);
          // The helper returns the updated scroll position, which is kept for the next paint.
          scrollOffset = app.drawAlignedLines(labels, 6, 44, 116, 72, Graphics.HCENTER, graphics, scrollOffset);
          break;
        }
        case 3:
        case 6: {
          if (dirty) {
            graphics.drawImage(app.images[1], 0, 34, Graphics.TOP | Graphics.LEFT);
            drawSelectors(graphics);
            dirty = false;
          }
          if (app.needsRedraw) {
            app.drawTitleById((step == 3) ? 22 : 28, graphics);
            break;
          }
          break;
        }
        case 4:
        case 7: {
          if (dirty) {
            graphics.drawImage(app.images[1], 0, 34, Graphics.TOP | Graphics.LEFT);
            drawLetterSlots(graphics);
            dirty = false;
          }
          if (app.needsRedraw) {
            app.drawTitleById((step == 4) ? 17 : 29, graphics);
            break;
          }
          break;
        }
        case 8: {
          if (app.needsRedraw) {
            app.drawTitleById(18, graphics);
            graphics.drawImage(app.images[1], 0, 34, Graphics.TOP | Graphics.LEFT);
          }
          if (dirty) {
            app.drawTextBox(labels, cursor, 22, 61, 96, 72, 10, graphics, icons, values, false);
            dirty = false;
            break;
          }
          break;
        }
        case 10: {
          if (dirty) {
            graphics.drawImage(app.images[1], 0, 34, Graphics.TOP | Graphics.LEFT);
            app.drawTextBox(labels, cursor, 6, 44, 116, 72, 5, graphics, icons, values, true);
            dirty = false;
          }
          if (app.needsRedraw) {
            app.drawTitleById(19, graphics);
            break;
          }
          break;
        }
        case 12: {
          if (dirty) {
            graphics.drawImage(app.images[1], 0, 34, Graphics.TOP | Graphics.LEFT);
            app.drawScrollableList(options, cursor, 6, 44, 96, 72, 5, graphics, values);
            dirty = false;
          }
          if (app.needsRedraw) {
            app.drawTitleById(20, graphics);
            break;
          }
          break;
        }
        case 14: {
          graphics.drawImage(app.images[1], 0, 34, Graphics.TOP | Graphics.LEFT);
          drawWeights(graphics);
          if (app.needsRedraw) {
            app.drawTitleById(21, graphics);
            break;
          }
          break;
        }
      }
      // The left title is drawn after the step body and needsRedraw is cleared, so titles are
      // repainted only after reset() or an external request.
      if (app.needsRedraw) {
        app.drawLeftTitle(app.letters.getText(13), graphics);
        app.needsRedraw = false;
      }
    }
  }
  
  /**
   * Saves the step first, then queues step + 1 and clears the step through reset(); the following
   * load() then switches to it.
   */
  public final void nextStep() {
    saveValues();
    if (step == 1) {
      // Leaving the step 1 confirmation forward resets GameLogic before a new setup.
      GameLogic.reset();
    }
    if (step != 16) {
      pending = (byte)(step + 1);
      app.removeAllCommands();
    }
    reset();
  }
  
  public final void previousStep() {
    saveValues();
    // From step 3 upward, go back one step; step 1 restarts at the confirmation and shows the
    // menu; step 2 or 0 resets GameLogic and shows the menu with step 2 queued.
    if (step > 2) {
      pending = (byte)(step - 1);
      app.removeAllCommands();
    }
    else if (step == 1) {
      resetStep();
      app.showMenu();
    }
    else {
      GameLogic.reset();
      pending = 2;
      app.showMenu();
    }
    reset();
  }

  private final void drawSelectors(final Graphics graphics) {
    // icons[6] is drawn first, then the face at cursor is drawn over it at the same spot.
    graphics.drawImage(icons[6], 64, 60, Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(icons[cursor], 64, 60, Graphics.TOP | Graphics.HCENTER);
    int minIndex = 0;
    int maxIndex = 5;
    // On step 6 the arrows reflect the face skipped because the left side took it: 0 taken means
    // the lowest reachable is 1, and 5 taken means the highest is 4.
    if (step == 6) {
      if (GameLogic.left.selected == 0) {
        minIndex = 1;
      }
      else if (GameLogic.left.selected == 5) {
        --maxIndex;
      }
    }
    if (cursor > minIndex) {
      graphics.drawImage(app.images[19], 41, 80, Graphics.VCENTER | Graphics.RIGHT);
    }
    if (cursor < maxIndex) {
      graphics.drawImage(app.images[20], 87, 80, Graphics.VCENTER | Graphics.LEFT);
    }
  }

  private final void drawWeights(final Graphics graphics) {
    graphics.setFont(app.font);
    // Each row is a text line plus a bar line; e.g. fontHeight 12 gives rowHeight 27 and 75 / 27 =
    // 2 visible rows.
    final int rowHeight = app.fontHeight * 2 + 3;
    final int visibleRows = 75 / rowHeight;
    // The view scrolls so the cursor sits on the last visible row; the up arrow appears once the
    // first row is hidden.
    int i = cursor - visibleRows + 1;
    if (i <= 0) {
      i = 0;
    }
    else {
      graphics.drawImage(app.images[21], 121, 41, Graphics.TOP | Graphics.RIGHT);
    }
    if (labels.length > visibleRows && cursor < labels.length - 1) {
      graphics.drawImage(app.images[18], 121, 118, Graphics.BOTTOM | Graphics.RIGHT);
    }
    int y = 46;
    final int valueX = 122;
    int end = i + visibleRows;
    if (end > labels.length) {
      end = labels.length;
    }
    graphics.setClip(6, 44, 116, 72);
    while (i < end) {
      graphics.setColor((i == cursor) ? 16770143 : 16777215);
      graphics.drawString(labels[i], 6, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(values[i] + "%", valueX, y, Graphics.TOP | Graphics.RIGHT);
      graphics.drawImage(app.images[26], 6, y + app.fontHeight, Graphics.TOP | Graphics.LEFT);
      if (i == cursor) {
        if (pendingKey == Canvas.LEFT) {
          graphics.drawImage(app.images[19], 6, y + app.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        else if (pendingKey == Canvas.RIGHT) {
          graphics.drawImage(app.images[20], 118, y + app.fontHeight, Graphics.TOP | Graphics.RIGHT);
        }
      }
      // The bar is as many pixels wide as the percentage.
      final int barWidth = values[i] * 100 / 100;
      graphics.setColor(511760);
      graphics.fillRect(12, y + app.fontHeight + 2, barWidth, 3);
      y += rowHeight;
      ++i;
    }
    // Restores the full-screen clip so later drawing is not confined to the list area.
    graphics.setClip(0, 0, 128, 127);
  }
  
  private void saveValues() {
    switch (step) {
      case 3: {
        GameLogic.left.selected = (byte)cursor;
        // The two sides may not share a face, so the right side moves to the next one, wrapping
        // from 5 to 0.
        if (cursor == GameLogic.right.selected) {
          if (cursor < 5) {
            GameLogic.right.selected = (byte)(cursor + 1);
            break;
          }
          GameLogic.right.selected = 0;
          break;
        }
        break;
      }
      case 6: {
        GameLogic.right.selected = (byte)cursor;
        break;
      }
      case 4: {
        GameLogic.left.name = lettersString();
        break;
      }
      case 7: {
        GameLogic.right.name = lettersString();
        break;
      }
      case 8: {
        GameLogic.left.party = (byte)cursor;
        break;
      }
      case 10: {
        GameLogic.left.favorite = (byte)cursor;
        break;
      }
      case 12: {
        int count = 0;
        for (int i = 0; i < values.length; ++i) {
          if (values[i] == 3) {
            // Inverse of buildBytes(): list index 7 gives 7 - (1 + 1) = 5, and index 11 gives 9.
            final int pick = i - (1 + i / 6);
            GameLogic.left.picks[count++] = (byte)pick;
          }
        }
        break;
      }
      case 14: {
        for (int j = 0; j < GameLogic.left.groupValues.length; ++j) {
          GameLogic.left.groupValues[j] = (byte)values[j];
        }
        break;
      }
    }
  }

  public final void handleKey(final int key) {
    switch (step) {
      case 3: {
        // Step 3 moves freely within faces 0..5; step 6 has its own handling that skips the left
        // side's face.
        if (key == Canvas.LEFT) {
          if (cursor > 0) {
            --cursor;
          }
        }
        else if (key == Canvas.RIGHT && cursor < 5) {
          ++cursor;
        }
        break;
      }
      case 4:
      case 7: {
        switch (key) {
          case Canvas.LEFT: {
            if (cursor > 0) {
              --cursor;
            }
            break;
          }
          case Canvas.RIGHT: {
            if (cursor < letterIndex.length - 1) {
              ++cursor;
              break;
            }
            break;
          }
          case Canvas.DOWN: {
            // Down cycles forward through the letter set and up backward, both wrapping; e.g. with
            // 26 letters, up from 0 gives 25.
            letterIndex[cursor] = (letterIndex[cursor] + 1) % app.letters.letters.length;
            break;
          }
          case Canvas.UP: {
            if (letterIndex[cursor] == 0) {
              letterIndex[cursor] = app.letters.letters.length - 1;
              break;
            }
            --letterIndex[cursor];
            break;
          }
        }
        break;
      }
      case 6: {
        // The right side skips the entry already taken by the left side
        if (key == Canvas.LEFT && cursor > 0) {
          --cursor;
          if (cursor == GameLogic.left.selected) {
            if (cursor > 0) {
              --cursor;
              break;
            }
            ++cursor;
          }
          break;
        }
        if (key == Canvas.RIGHT && cursor < 5) {
          ++cursor;
          if (cursor == GameLogic.left.selected) {
            if (cursor < 5) {
              ++cursor;
              break;
            }
            --cursor;
          }
        }
        break;
      }
      case 8:
      case 10: {
        // Clears the old highlight, moves with wrap-around in both directions, then marks the new
        // row.
        values[cursor] = 1;
        if (key == Canvas.UP) {
          if (cursor == 0) {
            cursor = labels.length - 1;
          }
          else {
            --cursor;
          }
        }
        else if (key == Canvas.DOWN) {
          cursor = (cursor + 1) % labels.length;
        }
        values[cursor] = 3;
        break;
      }
      case 12: {
        // Every sixth entry is a group header and is skipped
        int next = cursor;
        if (key == Canvas.UP) {
          --next;
          if (next % 6 == 0) {
            --next;
          }
          if (next <= 1) {
            next = 1;
          }
        }
        else if (key == Canvas.DOWN) {
          ++next;
          if (next % 6 == 0) {
            ++next;
          }
          if (next >= options.size()) {
            next = options.size() - 1;
          }
        }
        else if (key == Canvas.FIRE) {
          // FIRE toggles the focused entry; at most five entries can be chosen, and the cancel
          // command is shown exactly when five are chosen.
          if (values[cursor] == 3) {
            values[cursor] = 2;
            --selectedCount;
            app.canvas.removeCommand(app.cancelCommand);
          }
          else if (selectedCount < 5) {
            values[cursor] = 3;
            ++selectedCount;
            if (selectedCount == 5) {
              app.canvas.addCommand(app.cancelCommand);
            }
          }
        }
        // Before moving, the old row loses its focus mark unless chosen, and the new row gains it.
        // For FIRE, next equals cursor, so a row just unchosen ends back at 2.
        if (values[cursor] != 3) {
          values[cursor] = 1;
        }
        cursor = next;
        if (values[cursor] != 3) {
          values[cursor] = 2;
          break;
        }
        break;
      }
      case 14: {
        if (key == Canvas.UP) {
          --cursor;
          if (cursor <= 0) {
            cursor = 0;
          }
        }
        else if (key == Canvas.DOWN) {
          ++cursor;
          if (cursor >= labels.length - 1) {
            cursor = labels.length - 1;
          }
        }
        else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
          // Left and right are only recorded here; load() applies them on each call until
          // keyReleased() clears them.
          pendingKey = key;
        }
        break;
      }
    }
    dirty = true;
  }
  
  public final void keyReleased(final int key) {
    if (step == 14) {
      pendingKey = 0;
      app.canvas.removeCommand(app.cancelCommand);
      // adjustCounts() caps total at 100, so this shows the cancel command only at exactly 100;
      // removing it first keeps it from being left in place after the sum drops.
      if (total >= 100) {
        app.canvas.addCommand(app.cancelCommand);
      }
    }
  }
  
  /**
   * Leaves step at 0 so the next load() switches to pending, and sets both redraw flags so the new
   * step is painted in full.
   */
  private final void reset() {
    step = 0;
    loaded = false;
    labels = null;
    values = null;
    cursor = 0;
    letterIndex = null;
    icons = null;
    app.needsRedraw = true;
    dirty = true;
    options = null;
    optionIndex = 0;
    stepCount = 0;
    selectedCount = 0;
    pendingKey = 0;
    total = 0;
    scrollOffset = 0;
  }
  
  private final void drawLetterSlots(final Graphics graphics) {
    graphics.setFont(app.font);
    graphics.setColor(16777215);
    // Slots are drawn at y 72; the selected slot gets a white border and up/down arrows, the
    // others a black border.
    final int slotHeight = app.fontHeight + 4;
    int x = startX;
    final int arrowY = 72 + slotHeight / 2;
    if (cursor > 0) {
      graphics.drawImage(app.images[19], x - 3, arrowY, Graphics.VCENTER | Graphics.RIGHT);
    }
    for (int i = 0; i < letterIndex.length; ++i) {
      final int letterWidth = app.font.stringWidth(app.letters.letters[letterIndex[i]]);
      if (i == cursor) {
        graphics.setColor(16777215);
        graphics.drawImage(app.images[21], x + 3, 69, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(app.images[18], x + 3, 72 + slotHeight + 3 + 1, Graphics.TOP | Graphics.LEFT);
      }
      else {
        graphics.setColor(0);
      }
      graphics.drawRect(x, 72, maxWidth + 3, slotHeight);
      graphics.setColor(16777215);
      // Each letter is centered in a box maxWidth + 3 wide, and slots are maxWidth + 6 apart to
      // match startX.
      graphics.drawString(app.letters.letters[letterIndex[i]], x + 3 + (maxWidth - letterWidth) / 2, 75, Graphics.TOP | Graphics.LEFT);
      x += maxWidth + 6;
    }
    if (cursor < letterIndex.length - 1) {
      graphics.drawImage(app.images[20], x + 3, arrowY, Graphics.VCENTER | Graphics.LEFT);
    }
  }
  
  private String lettersString() {
    final StringBuffer sb = new StringBuffer(7);
    for (int i = 0; i < letterIndex.length; ++i) {
      sb.append(app.letters.letters[letterIndex[i]]);
    }
    return sb.toString();
  }
  
  /**
   * Each character is matched to the letter whose first character equals it, and the last match
   * wins. Characters with no match, and slots past the end of s, keep index 0 from the freshly
   * allocated array.
   */
  private void parseLetters(final String s) {
    final int length = s.length();
    if (length > 0) {
      for (int i = 0; i < length; ++i) {
        final char ch = s.charAt(i);
        for (int j = 0; j < app.letters.letters.length; ++j) {
          if (app.letters.letters[j].charAt(0) == ch) {
            letterIndex[i] = j;
          }
        }
      }
    }
  }
}
