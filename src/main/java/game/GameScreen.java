/*
 * Runs one turn of a two-sided contest as a byte-coded state machine on a 128-pixel-wide canvas. A
 * transition always passes through state -1. advanceState, goBack or a key handler picks
 * nextState, and clearState wipes the per-state data and sets state to -1. The next update()
 * copies nextState into state, and later update() calls build that state's labels, marks, images
 * and commands once, guarded by initialized. handleKey moves the cursor and the row marks, and
 * paint() draws only when initialized is set, using midlet.needsRedraw for the full background and
 * repaint for the parts that change. savedState lets the map and the random event screens return
 * to where they were called from.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.TextFormat;

public class GameScreen {
	
	/**
	 * Holds the shared font, images, text source, commands, canvas and the frameData map tables
	 * used by every state.
	 */
	private final GameScreen2 midlet;

	/**
	 * -1 means a transition is pending; any other value selects the branch in update, handleKey,
	 * paint, advanceState and goBack.
	 */
	private byte state;
	/**
	 * Survives clearState, so a value set just before or after clearState is the state entered on
	 * the next update.
	 */
	private byte nextState;
	/**
	 * State to resume after a detour into the slot screen or an event screen; -1 when there is
	 * none.
	 */
	private byte savedState;
	/**
	 * Scroll offset returned by midlet.drawAlignedLines and passed back on the next frame;
	 * clearState sets it to 0.
	 */
	private int scrollPos;
	/**
	 * Selected row, or a cell index into the current frameData table while on the map states 2 to
	 * 4.
	 */
	private int cursor;
	/**
	 * Map cell remembered when FIRE leaves the map, because clearState zeroes cursor; loadSlot
	 * restores it once and sets it back to -1.
	 */
	private int pendingRow;
	/**
	 * Cells per map row; LEFT and RIGHT stop at multiples of it, and UP and DOWN move by it.
	 */
	private int stepSize;
	private int tableIndex;
	/**
	 * Slot index unpacked from the selected map cell; states 5, 6, 7 and 11 act on this slot.
	 */
	private byte slot;
	private int iconY;
	private int iconX;
	private int labelY;
	private int labelWidth;
	/**
	 * Left edge of the scrolling status row; it drops by one each frame and restarts at 128.
	 */
	private int scrollX; 
	/**
	 * X position of the scrolling copy of an option label that is too wide for its row.
	 */
	private int marqueeX;
	/**
	 * Funds left if the current choice is committed, so a negative value blocks the commit in
	 * advanceState.
	 */
	private int remaining;
	/**
	 * Build counter for state 10: 0 sets up, 1 to stepCount-1 add one row each, and stepCount
	 * finishes.
	 */
	public int step;
	private int stepCount;
	/**
	 * Finished draw rounds; the fifth sets maxed.
	 */
	private int drawCount;
	/**
	 * Option detours (state 15) taken this turn, capped at 3 by queueTransition.
	 */
	private int retryCount;
	/**
	 * Set after five draw rounds; it disables row 4 of state 6 and stops state 8 from leading to
	 * state 13, until reset().
	 */
	private boolean maxed;
	/**
	 * The reward roll in queueTransition is tried at most once per turn, even when it fails.
	 */
	private boolean checked;
	/**
	 * Set once the state 10 purchase commits; state 8 then marks its second row 0 so moveCursor
	 * cannot select it.
	 */
	private boolean advertised;
	/**
	 * Set when the current state's content has been built; paint shows a waiting message while it
	 * is false.
	 */
	private boolean initialized;
	
	/**
	 * Wrapped text drawn by drawAlignedLines in states 11, 13 and 15 to 18, or the slot/leader
	 * pairs of state 22.
	 */
	private String[] hintLines;
	
	/**
	 * Asks paint to redraw only the changing part, such as selected rows, the marquee or the
	 * detail panel.
	 */
	public boolean repaint;
	
	/**
	 * Per-row look: 0 grey without a marker, 1 plain, 2 highlighted, 3 chosen in yellow; lists
	 * moved by moveCursor use 3 for the cursor row.
	 */
	private int[] marks;
	/**
	 * values[0] is the amount or price being chosen; in state 6 values[1] holds the tier price.
	 */
	private int[] values;
	private String[] labels;
	private Image banner;
	private Image[] icons;
	private String title;
	/**
	 * Reward or event index used by states 16 and 17; -1 after it is applied.
	 */
	private int pendingIndex;
	/**
	 * Two-line entries for state 10: the wrapped name followed by a dotted price line.
	 */
	private Vector rows;	
	
	/**
	 * reset() runs first, so the first update enters the state chosen from GameLogic.turn.
	 */
	public GameScreen(GameScreen2 app){
		midlet = app;
		reset();
		// baseline offset that centres text in the 13 pixel status row
		labelY = 13 - (13 - midlet.font.getBaselinePosition()) / 2;
	}

	/**
	 * Starts a turn: turn 0 enters state 0, turns 1 to 29 enter state 1, and turn 30 and later
	 * enter the final tally in state 22.
	 */
	public final void reset() {
		if (GameLogic.turn == 0)
			nextState = 0;
		else if (GameLogic.turn < 30)
			nextState = 1;
		else
			nextState = 22;
		// state -1 makes the next update() switch to nextState.
		state = -1;
		pendingRow = -1;
		maxed = false;
		savedState = -1;
		// Per-turn limits on the random detours are cleared here, and so is the draw limit.
		checked = false;
		advertised = false;
		repaint = true;
		retryCount = 0;
		GameLogic.left.reset();
		GameLogic.right.reset();
	}

	/**
	 * Call repeatedly; each call does at most one piece of work: a transition, a one-time build,
	 * or one row in state 10.
	 */
	public final void update() {
		String[] temp;
		
		switch (state) {
			case -1: // a state is being transitioned in

				state = nextState;

				// stepCount is the number of option names plus one. For example, 4 names give
				// steps 0 (setup), 1 to 4 (rows) and 5 (finish).
				if (state == 10) {
					labels = midlet.letters.getOptionNames();
					stepCount = labels.length + 1;
				}

				// Returning here makes the content build start on the following call, so paint
				// shows the waiting message for at least one frame.
				return;

			case 0:
			case 20:
				
				// Every build case below follows this pattern and then idles until clearState
				// clears the flag.
				if (initialized)
					return;

				title = midlet.letters.getText(13);

				icons = midlet.letters.getFaceImages();

				labels = new String[5];
				marks = new int[labels.length];

				for (int i = 0; i < labels.length; i++) {
					labels[i] = midlet.letters.getText(60 + i);
					// All five rows start selectable; moveCursor sets 3 on a row only when it is
					// reached.
					marks[i] = 1;
				}

				// State 20 closes a turn: it advances and saves before showing the same score
				// screen.
				if (state == 20) {

					GameLogic.advanceTurn();
					
					GameLogic.saveSecond();

					// From turn 30 on, no back command is offered on this screen.
					if (GameLogic.turn < 30)
						midlet.canvas.addCommand(midlet.backCommand);
				}

				midlet.canvas.addCommand(midlet.okCommand);

				initialized = true;
				return;

			case 1:

				if (initialized)
					return;

				title = GameLogic.left.formatBudget() + midlet.letters.getText(33);

				// The reward text is wrapped to 116 pixels, and one extra line is added for its
				// price.
				temp = TextFormat.wrap(midlet.letters.getRewardTexts()[GameLogic.index],
						midlet.font, 116);

				labels = new String[temp.length + 1];

				System.arraycopy(temp, 0, labels, 0, temp.length);

				// rewardTable stores pairs and this reads the first of each; for example, index 3
				// reads rewardTable[6]. The name and the price are joined by dots to 116 pixels.
				labels[temp.length] = 
					TextFormat.pad(
							midlet.letters.getText(43),
							TextFormat.formatNumber(GameLogic.rewardTable[GameLogic.index << 1], ',') + "$",
							116,
							midlet.font,
							'.');

				midlet.canvas.addCommand(midlet.yesCommand);
				midlet.canvas.addCommand(midlet.noCommand);

				initialized = true;
				return;

			case 2:

				if (initialized)
					return;

				banner = midlet.letters.loadImage("cl");
				// loadSlot picks its table from nextState, which still equals state right after
				// the transition.
				loadSlot();
				midlet.canvas.addCommand(midlet.okCommand);

				initialized = true;
				return;

			case 3:

				if (initialized)
					return;

				banner = midlet.letters.loadImage("cm");
				loadSlot();
				midlet.canvas.addCommand(midlet.okCommand);
				midlet.canvas.addCommand(midlet.exitCommand);

				initialized = true;
				return;

			case 4:

				if (initialized)
					return;

				banner = midlet.letters.loadImage("cr");
				loadSlot();
				midlet.canvas.addCommand(midlet.useCommand);
				midlet.canvas.addCommand(midlet.exitCommand);

				initialized = true;
				return;

			case 5:

				if (initialized)
					return;

				title = GameLogic.left.formatBudget() + midlet.letters.getText(33);

				labels = new String[2];
				labels[0] = midlet.letters.getText(36);
				labels[1] = midlet.letters.getText(35);

				icons = new Image[1];
				icons[0] = midlet.letters.loadImage("mbh");

				marks = new int[2];
				// The first row starts as the cursor row in yellow; FIRE on row 1 leads to state 7
				// and any other row to state 6.
				marks[0] = 3;
				marks[1] = 1;

				midlet.canvas.addCommand(midlet.exitCommand);
				midlet.canvas.addCommand(midlet.cancelCommand);

				initialized = true;
				return;

			case 6:

				if (initialized)
					return;

				title = GameLogic.left.formatBudget() + midlet.letters.getText(33);

				// Nothing is spent yet, so the full funds remain available.
				remaining = GameLogic.left.funds;
				values = new int[2];

				marks = new int[5];
				// Row 0 is the amount slider and has no marker; rows 1 to 3 are tiers, and row 4
				// is the option that leads to the draw rounds.
				marks[0] = 0;
				for (int i = 1; i < marks.length; i++)
					marks[i] = 1;

				if (maxed)
					marks[4] = 0;

				midlet.canvas.addCommand(midlet.useCommand);
				midlet.canvas.addCommand(midlet.exitCommand);

				initialized = true;
				return;

			case 7:

				if (initialized)
					return;

				title = GameLogic.left.formatBudget() + midlet.letters.getText(33);

				midlet.canvas.addCommand(midlet.exitCommand);

				initialized = true;
				return;

			case 8:

				if (initialized)
					return;

				title = midlet.letters.getText(13);
				banner = midlet.letters.loadImage("bi");

				labels = new String[2];
				labels[0] = midlet.letters.getText(40);
				labels[1] = midlet.letters.getText(41);

				marks = new int[2];
				marks[0] = 3;
				// The second option is shown disabled once the state 10 purchase has been made
				// this turn.
				marks[1] = advertised ? 0 : 1;

				midlet.canvas.addCommand(midlet.useCommand);

				initialized = true;
				return;

			case 9:

				if (initialized)
					return;

				title = GameLogic.left.formatBudget() + midlet.letters.getText(33);

				remaining = GameLogic.left.funds;
				values = new int[1];

				marks = new int[3];
				marks[0] = 2;
				for (int i = 1; i < marks.length; i++)
					marks[i] = 1;

				midlet.canvas.addCommand(midlet.useCommand);
				midlet.canvas.addCommand(midlet.exitCommand);

				initialized = true;
				return;

			case 10:

				// one row is prepared per update
				if (!initialized)
					initialized = addRowsDone();

				return;

			case 11:
			case 13:
				if (initialized)
					return;

				// clearState keeps the banner when moving between draw rounds, so it is loaded
				// only for the first round or when it is missing.
				if (drawCount == 0 || banner == null)
					banner = midlet.letters.loadImage("bd");

				title = midlet.letters.getText(13);

				hintLines = TextFormat.wrap(GameLogic.describeOption(),
						midlet.font, 79);

				labels = GameLogic.getThreeOptions();

				marks = new int[3];
				marks[0] = 3;
				for (int i = 1; i < marks.length; i++)
					marks[i] = 1;

				midlet.canvas.addCommand(midlet.selectCommand);

				initialized = true;
				return;

			case 12:
			case 14: {
				if (initialized)
					return;

				title = midlet.letters.getText(13);

				temp = new String[2];
				temp[0] = midlet.letters.getText(53);

				final StringBuffer sb = new StringBuffer();

				// The sign of balance picks the text. A negative value already carries its minus
				// sign, so -4 appears as "-4%".
				if (GameLogic.balance > 0) {
					temp[1] = midlet.letters.getText(54);
					sb.append(midlet.letters.getText(57)).append(" ")
					.append(GameLogic.balance).append("%");
				} else if (GameLogic.balance < 0) {
					temp[1] = midlet.letters.getText(55);
					sb.append(midlet.letters.getText(58)).append(" ")
					.append(GameLogic.balance).append("%");
				} else {
					temp[1] = midlet.letters.getText(56);
					sb.append(midlet.letters.getText(59));
				}

				final String[] temp2 = TextFormat.wrap(sb.toString(),
						midlet.font,
						116);

				// drawHelp reads labels[0] and [1] for the top frame and labels[2] and [3] for the
				// bottom frame.
				labels = new String[temp.length + temp2.length];

				System.arraycopy(temp, 0, labels, 0, temp.length);
				System.arraycopy(temp2, 0, labels, temp.length, temp2.length);

				midlet.canvas.addCommand(midlet.okCommand);

				initialized = true;
				return;
			}

			case 15:
				if (initialized)
					return;

				banner = midlet.letters.loadImage("bn");
				title = midlet.letters.getText(13);				

				temp = GameLogic.rotateOptions();

				// first entry is the description, the rest are the choices
				hintLines = TextFormat.wrap(temp[0], midlet.font, 55);

				labels = new String[3];
				System.arraycopy(temp, 1, labels, 0, labels.length);

				marks = new int[3];
				marks[0] = 3;
				for (int i = 1; i < marks.length; i++)
					marks[i] = 1;

				midlet.canvas.addCommand(midlet.selectCommand);

				initialized = true;
				return;

			case 16:
			case 17:
				
				// The pause happens inside update before anything is built, so paint keeps showing
				// the waiting message for these states until it ends.
				if (!initialized) {

					try {
						Thread.sleep(2000);
					} catch (final Exception ex) {}
					
					banner = midlet.letters.loadImage("bn");
					title = midlet.letters.getText(13);

					final String text;
					if (state == 16)
						text = midlet.letters.getRewardTexts()[pendingIndex];
					else
						text = midlet.letters.getEventTexts()[pendingIndex];

					hintLines = TextFormat.wrap(text, midlet.font, 55);

					labels = new String[3];

					// The three choices are fixed texts; only the description changes between
					// rewards (16) and events (17).
					labels[0] = midlet.letters.getText(49);
					labels[1] = midlet.letters.getText(50);
					labels[2] = midlet.letters.getText(51);

					marks = new int[3];
					marks[0] = 3;
					for (int i = 1; i < marks.length; i++)
						marks[i] = 1;

					midlet.canvas.addCommand(midlet.selectCommand);

					initialized = true;
				}

				return;

			case 18:

				if (!initialized) {
					
					try {
						Thread.sleep(1500);
					} catch (final Exception ex) {}

					title = midlet.letters.getText(13);

					// Layout: intro text, a blank line, the first option in quotes, a blank line,
					// then a sentence built around the second option.
					final StringBuffer message = new StringBuffer(midlet.letters.getText(46));

					temp = GameLogic.pickTwoOptions();

					message.append("\n").append("\n'").append(temp[0]).append("'\n").append("\n");
					message.append(midlet.letters.getText(47)).append(" ").
					append(temp[1]).append(" ").
					append(midlet.letters.getText(48));

					hintLines = TextFormat.wrap(message.toString(),
							midlet.font,
							116);

					midlet.canvas.addCommand(midlet.okCommand);

					initialized = true;
				}

				return;

			case 21:

				// Saves and resets before showing the menu, so the screen is ready to start a turn
				// when it is next shown.
				GameLogic.saveSecond();
				reset();
				midlet.showMenu();

				return;

			case 22: {
				if (initialized)
					return;

				title = midlet.letters.getText(13);
				banner = midlet.letters.loadImage("bn");

				labels = TextFormat.wrap(midlet.letters.getText(72), midlet.font, 55);

				temp = midlet.letters.getSlotNames();

				// Even entries are slot names; each odd entry is the leader line for the slot
				// before it.
				hintLines = new String[temp.length * 2];

				final StringBuffer line = new StringBuffer(midlet.letters.getText(71));
				line.append(" ");

				final int prefixLength = line.length();

				// each slot is followed by the name of the side holding more of it
				for (int i = 0; i < temp.length; i++) {
					hintLines[i * 2] = temp[i];

					// A tie in shares credits the left side.
					if (GameLogic.left.shares[i] >= GameLogic.right.shares[i])
						line.append(GameLogic.left.name.trim());
					else
						line.append(GameLogic.right.name.trim());

					hintLines[i * 2 + 1] = line.toString();
					// The buffer is cut back to the shared prefix so the next slot reuses it.
					line.delete(prefixLength, line.length());
				}

				midlet.canvas.addCommand(midlet.okCommand);

				initialized = true;
				return;
			}

			case 23: {

				if (initialized)
					return;

				// Equal scores count as a win for the left side.
				final boolean leftWins = GameLogic.left.getScore() >= GameLogic.right.getScore();

				title = leftWins ? midlet.letters.getText(70) : midlet.letters.getText(69);

				icons = new Image[2];

				icons[0] = midlet.letters.getFaceImages()[leftWins ? GameLogic.left.selected : GameLogic.right.selected];
				icons[1] = midlet.letters.loadImage("fin");

				labels = new String[2];

				labels[0] = midlet.letters.getText(68);
				labels[1] = leftWins ? GameLogic.left.name : GameLogic.right.name;
				
				midlet.canvas.addCommand(midlet.backCommand);

				initialized = true;
				return;
			}

			default:
				return;
		}
	}

	/**
	 * Builds one step of the state 10 list per call and returns true on the finishing step; the
	 * caller stores this in initialized.
	 */
	private boolean addRowsDone() {
		boolean done = false;
		if (step == 0) {
			
			rows = new Vector(labels.length);
			marks = new int[labels.length];
			title = GameLogic.left.formatBudget() + midlet.letters.getText(33);
		} else if (step == stepCount) {

			labels = null;

			values = new int[1];
			remaining = GameLogic.left.funds;
			// bonusTable stores pairs; cursor << 1 reads the first value of pair cursor, so cursor
			// 2 reads index 4.
			values[0] = GameLogic.bonusTable[cursor << 1];
			remaining = (GameLogic.left.funds - values[0]);

			midlet.canvas.addCommand(midlet.exitCommand);
			done = true;
		} else {
			final int i = step - 1;

			// The first row starts highlighted, matching the cursor at 0.
			if (i == 0)
				marks[i] = 2;
			else
				marks[i] = 1;

			final String[] temp = TextFormat.wrap(labels[i], midlet.font, 96);
			
			// the wrapped text gets one more line holding the price
			final String[] temp2 = new String[temp.length + 1];
			
			System.arraycopy(temp, 0, temp2, 0, temp.length);
			
			final String fmtAmount = TextFormat.formatNumber(GameLogic.bonusTable[i << 1], ',');

			temp2[temp2.length - 1] = TextFormat.pad(
					".", 
					fmtAmount + '$', 
					96, 
					midlet.font, 
					'.');

			rows.addElement(temp2);
		}
		
		step++;
		return done;
	}

	// step back over empty cells of the table
	private int skipEmpty(int i) {
		while (i > 0 && midlet.frameData[tableIndex][i] == 0xFFFFFF) i--;
		return i;
	}

	/**
	 * Unpacks the selected map cell and rebuilds the four status texts and the total width that
	 * drawStatusRow needs.
	 */
	private void loadSlot() {

		// Tables 1 and 2 have 5 and 8 cells per row; any other state uses table 0 with 4 cells per
		// row.
		if (nextState == 3) {
			tableIndex = 1;
			stepSize = 5;
		} else if (nextState == 4) {
			tableIndex = 2;
			stepSize = 8;
		} else {
			tableIndex = 0;
			stepSize = 4;
		}
		
		// After returning from the slot screen, the cursor goes back to the cell that was
		// selected.
		if (pendingRow >= 0) {
			cursor = pendingRow;
			pendingRow = -1;
		}

		// Bits 16 to 23 hold the slot, bits 8 to 15 the marker x plus one, and the low byte the
		// marker y less ten. For example, 0x032A40 gives slot 3, iconX 41 and iconY 74, with the
		// result wrapped to a byte.
		final int d = midlet.frameData[tableIndex][cursor];

		// a cell packs the slot index and the marker position
		slot = (byte) ((d >>> 16) & 0xFF);

		iconX = ((d >>> 8) & 0xFF) - 1;
		iconY = (10 + d) & 0xFF; 

		labelWidth = 0;

		// The array is reused while moving over the map; clearState nulls it on every transition.
		if (labels == null)
			labels = new String[4];

		labels[0] = midlet.letters.getSlotNames()[slot];

		// Each step adds the same gaps and image widths as drawStatusRow, so labelWidth matches
		// the drawn row.
		labelWidth = midlet.font.stringWidth(labels[0]);
		labelWidth += 10;
		labelWidth += midlet.images[14].getWidth();
		labelWidth += 2;

		labels[1] = GameLogic.left.shares[slot] + "%";
		labelWidth += midlet.font.stringWidth(labels[1]);

		// The start position makes the name and share part end at the right edge, but it is never
		// less than 5. For example, a 60-pixel part starts at x 68.
		scrollX = 128 - labelWidth;
		if (scrollX < 5) scrollX = 5;

		labelWidth += 5;
		labelWidth += midlet.images[5].getWidth();
		labelWidth += 2;

		labels[2] = GameLogic.left.levels[slot] + "";
		labelWidth += midlet.font.stringWidth(labels[2]);
		labelWidth += 5;
		labelWidth += midlet.images[13].getWidth();
		labelWidth += 2;

		labels[3] = TextFormat.formatNumber(GameLogic.left.holdings[slot], ',') + "$";

		labelWidth += midlet.font.stringWidth(labels[3]);
	}

	/**
	 * Commits the current state's choice, picks nextState, may divert it into a random event
	 * through queueTransition, and then clears the screen data.
	 */
	public final void advanceState() {
		int chance = 0;
		switch (state) {
		
		case 0:
			nextState = 1;
			break;
			
		case 1:
			// chance is the percentage allowed for the option detour in queueTransition; 0
			// disables every detour.
			chance = 50;
			nextState = 2;
			break;

		case 2:
			chance = 5;
			nextState = 3;
			break;

		case 3:
			chance = 5;
			nextState = 4;
			break;

		case 4:
			chance = 50;
			nextState = 8;
			break;

		case 5:
			if (cursor == 1) {
				nextState = 7;
				break;
			}
			nextState = 6;
			break;

		case 6:
			// Choosing row 4 leads to the draw rounds; otherwise the screen returns to the slot
			// screen.
			if (marks[4] == 3)
				nextState = 11;
			else
				nextState = 5;

			// Nothing is spent when the choice costs more than the funds, but the state still
			// changes.
			if (remaining >= 0) {

				GameLogic.left.funds = remaining;

				if (values[0] > 0)
					GameLogic.left.fundSlot(slot, values[0]);

				// A chosen tier row i invests the first value of tier pair i-1; for example, row 2
				// uses tierLimits[2].
				for (int i = 1; i < 4; i++)
					if (marks[i] == 3)
						GameLogic.left.investIn(slot,
								GameLogic.tierLimits[((i - 1) << 1)]);
			}

			break; 

		case 8:

			chance = 35;

			// Every fourth turn, and only until five draws have been made, the turn leads to the
			// draw rounds instead of ending.
			if (GameLogic.turn % 4 == 0 && !maxed) {
				nextState = 13;
				break;
			}
			nextState = 20;

			break;

		case 9:
			chance = 5;
				
			nextState = 8;

			if (remaining >= 0) {
				GameLogic.left.funds = remaining;

				// Only the chosen threshold (mark 3) is applied; values[0] already holds its
				// price.
				for (int i = 0; i < marks.length; i++)
					if (marks[i] == 3)
						GameLogic.applyRoll(i);
			}
			
			break;

		case 10:

			chance = 5;

			nextState = 8;

			if (remaining >= 0) {
				GameLogic.left.funds = remaining;
				GameLogic.applyBonus(cursor);
				// This disables the second option in state 8 for the rest of the turn.
				advertised = true;
			}

			break;
			
		case 11:
		case 13:
			// Each FIRE settles one round. The state re-enters itself until the fifth round, then
			// moves to its summary state (12 or 14) and clears the counter.
			recordDraw();
			if (maxed) {				
				nextState = (state == 11 ? (byte) 12 : (byte) 14);				
				drawCount = 0;
				break;
			}
			nextState = state; 
			
			break;
			
		case 12:
			nextState = 5; 

			break;

		case 14:
			chance = 35;
			nextState = 20;
			break;

		case 15:

			nextState = savedState;
			savedState = -1;

			// The detour applies the chosen side and then resumes the interrupted state.
			GameLogic.chooseSide(cursor);

			break;
			
		case 16:

			nextState = savedState;
			savedState = -1;
			
			GameLogic.applyTableDelta(cursor, false, pendingIndex);
			
			pendingIndex = -1;

			break;
		case 17:
			
			// An event from state 1 had no savedState set, so it continues to state 2, the normal
			// successor of state 1.
			nextState = 2;
			
			GameLogic.applyTableDelta(cursor, true, pendingIndex);
			
			pendingIndex = -1;
			
			break;
		case 18:

			nextState = savedState;
			savedState = -1;
			break;

		case 20:
			reset();
			break;

		case 22:
			nextState = 23;
			break;
		}

		// This must run before clearState, because queueTransition still reads the current state.
		queueTransition((byte) chance);

		clearState();
	}

	/**
	 * Steps back one screen. States not listed keep nextState, so they are rebuilt in place.
	 */
	public final void goBack() {
		int chance = 0;
		switch (state) {
		case 3:
			nextState = 2;
			break;
		case 4:
			nextState = 3;
			break;
		case 5:
			chance = 5;
			// Returns to the map state that opened the slot screen; pendingRow puts the cursor
			// back on the same cell.
			nextState = savedState;
			savedState = -1;
			break;
		case 6:
		case 7:
			nextState = 5;
			break;
		case 9:
		case 10:
			nextState = 8;
			break;
		}

		queueTransition((byte) chance);

		clearState();
	}
	
	// may replace the next state by one of the random event states
	private void queueTransition(byte chanceAllowed){
		// Only the first matching branch below is taken, so at most one detour is queued per
		// transition.
		if (chanceAllowed <= 0) return;
		
		// Only a transition that ends the turn can become the state 18 message, and that message
		// later resumes state 20.
		if (nextState == 20 && GameLogic.rollChance()){

			savedState = nextState;
			nextState = 18;

		} else if (state == 1
				&&  GameLogic.left.hasEventOn(GameLogic.turn)) {

			// An event due this turn interrupts the move from state 1 without saving a state,
			// because state 17 continues to state 2 itself.
			nextState = 17;
			pendingIndex = GameLogic.left.takeEvent();

		} else if (chanceAllowed >= GameLogic.randomInRange(0, 100) && retryCount < 3) {

			// Taken when randomInRange(0, 100) returns a value no greater than chanceAllowed. For
			// example, chance 5 needs a roll of 5 or less, and at most three such detours happen
			// per turn.
			savedState = nextState;
			nextState = 15;
			retryCount++;
		} else if (!checked) { 
			checked = true;

			if (GameLogic.left.getChance() >= GameLogic.randomInRange(0, 100)) {

				savedState = nextState;
				nextState = 16;
				pendingIndex = GameLogic.left.takeReward();
			}
		}
	}

	/**
	 * clearState leaves nextState alone, so state 21 is entered on the next update.
	 */
	public final void exitToMenu() {
		clearState();
		nextState = 21;
	}

	/**
	 * Applies the weight for GameLogic.index to the left side before the usual advance; declining
	 * only advances.
	 */
	public final void takeDeal() {
		GameLogic.applyWeight(GameLogic.left, GameLogic.index);
		advanceState();
	}

	public final void declineDeal() {
		advanceState();
	}
	
	/**
	 * Resets all per-state data so the next state builds from scratch, and requests a full redraw
	 * with all commands removed.
	 */
	private final void clearState(){
		initialized = false;
		labels = null;
		// Consecutive draw rounds keep the loaded banner; update reuses it.
		if (nextState != 13 && nextState != 11)
			banner = null;
		
		rows = null;
		cursor = 0;
		marqueeX = 0;
		stepSize = 0;
		icons = null;
		title = null;
		marks = null;
		values = null;
		remaining = 0;
		midlet.needsRedraw = true;
		repaint = true;
		midlet.removeAllCommands();
		hintLines = null;
		state = -1;
		step = 0;
		scrollPos = 0;
	}

	/**
	 * Dispatches a key by state: plain vertical lists, the map grid (2 to 4), the amount-and-tier
	 * screen (6), the threshold row (9) and the bonus list (10).
	 */
	public final void handleKey(int key) {
		int cursor2;
		switch (state) {
		case 0:
		case 5:
		case 8:
		case 11:
		case 13:
		case 15:
		case 16:
		case 17:
		case 20: {
			
			cursor2 = cursor;
			if (key == Canvas.UP) {
				// UP and DOWN clamp to the list bounds; moveCursor then refuses rows marked 0.
				if (--cursor2 <= 0) cursor2 = 0;
			} else if (key == Canvas.DOWN) {
				cursor2++;
				if (cursor2 >= labels.length - 1) 
					cursor2 = labels.length - 1;
			} else if (key == Canvas.FIRE) {
				switch (state) {
				case 5:
				case 15:
				case 16:
				case 17:
					advanceState();
					return;
				case 8:
					// Row 0 leads to state 9 and row 1 to state 10, without any random detour.
					nextState = (byte) (9 + cursor);
					clearState();
					return;
				case 11:
				case 13:
					advanceState();
					return;
				default:
					return;
				}
			}

			// Reached for UP, DOWN and unhandled keys; FIRE has already returned.
			moveCursor(cursor2); 

			repaint = true;

			break;
		}

		case 2:
		case 3:
		case 4: {
			switch (key) {
			case Canvas.UP:
				// Vertical moves change the index by stepSize and stay inside the table. For
				// example, with 4 columns, cursor 6 moves UP to 2.
				if (cursor - stepSize >= 0) {
					cursor = skipEmpty(cursor - stepSize);
					loadSlot();
				}
				break;
			case Canvas.LEFT:
				// Column 0 cannot move further left. For example, with 4 columns, cursor 6 (column
				// 2) moves to 5.
				if (cursor % stepSize != 0) {
					cursor--;
					loadSlot();
				}
				break;
			case Canvas.RIGHT:
				// The last column stops here. For example, with 4 columns, cursor 7 is blocked
				// because 8 % 4 == 0.
				if ((cursor + 1) % stepSize == 0 && cursor != 0)
					break;
				cursor = skipEmpty(cursor + 1);
				loadSlot();
				break;
			case Canvas.DOWN:
				if (cursor + stepSize < midlet.frameData[tableIndex].length) {
					cursor = skipEmpty(cursor + stepSize);
					loadSlot();
				}
				break;
			case Canvas.FIRE:
				// Opens the slot screen and remembers both the map state and the cell, so goBack
				// can return to the same place.
				savedState = state;
				pendingRow = cursor;
				clearState();
				nextState = 5;
				break;
			}

			// The map and the marker move with the cursor, so the whole screen is redrawn.
			midlet.needsRedraw = true;
			break;
		}

		case 6: {

			cursor2 = cursor;

			switch (key) {

			case Canvas.UP:

				// Layout: row 0 is the slider, rows 1 to 3 sit side by side, and row 4 is below
				// them. UP from row 4 lands on row 1, and UP from a tier row lands on row 0.
				if (cursor2 == 4) {
					cursor2 = 1;
					break;
				}

				if (cursor2 > 0) {
					cursor2 = 0;
				}
				break;

			case Canvas.LEFT:
				if (cursor2 == 0) {
					// On the slider, LEFT and RIGHT change the amount in steps of 10000 instead of
					// moving the cursor.
					adjustValue(-10000);
					break;
				}
				if (cursor2 > 1 && cursor2 < 4) {
					cursor2--;
				}
				break;

			case Canvas.RIGHT:
				if (cursor2 == 0) {
					adjustValue(10000);
					break;
				}
				if (cursor2 < 3) {
					cursor2++;
				}
				break;

			case Canvas.DOWN:
				if (cursor2 == 0) {
					cursor2 = 1;
					break;
				}
				// Row 4 cannot be reached once maxed.
				if (cursor2 < 4 && !maxed) {
					cursor2 = 4;
				}
				break;

			// The use command is removed and added again below only when the new choice is
			// allowed.
			case Canvas.FIRE: {

				midlet.canvas.removeCommand(midlet.useCommand);

				if (cursor2 < 1)
					break;

				final int begin;
				final int end;

				if (cursor2 < 4) {
					begin = 1;
					end = 4;
				} else {
					begin = 4;
					end = 5;
				}

				// Rows 1 to 3 form one group and row 4 its own group. FIRE toggles the cursor row
				// between chosen (3) and highlighted (2) and resets the rest of its group to 1.
				for (int i = begin; i < end; i++) {
					if (cursor2 == i) {
						if (marks[i] == 3) {
							marks[i] = 2;
							if (i < 4)
								values[1] = 0;
						} else {
							marks[i] = 3;
							if (i < 4)
								values[1] = 
									GameLogic.tierLimits[((i - 1) << 1)];
						}
					} else {
						marks[i] = 1;
					}
				}

				repaint = true;

				break;
			}
			}

			// Recomputed after every key, so the slider and the tier price are always both
			// counted.
			remaining = (GameLogic.left.funds - values[0] - values[1]);

			// Rows 0 to 3 need enough funds; row 4 is allowed while not maxed or while it is not
			// chosen.
			if (remaining >= 0 && cursor2 < 4 ||
					cursor2 == 4 && !maxed ||
					cursor2 == 4 && marks[4] != 3) {
				midlet.canvas.addCommand(midlet.useCommand);
			}

			// Moving the cursor leaves chosen rows yellow and never marks the slider row 0.
			if (cursor2 != cursor) {
				if (cursor != 0 && marks[cursor] != 3) 
					marks[cursor] = 1;
				cursor = cursor2;
				if (cursor != 0 && marks[cursor] != 3)
					marks[cursor] = 2;
				repaint = true;
			}
			
			if (cursor2 == 0) 
				repaint = true;

			break;
		}

		case 9: {
			cursor2 = cursor;
			switch (key) {
			case Canvas.LEFT:
				if (cursor2 > 0)
					cursor2--;
				break;

			case Canvas.RIGHT:
				if (cursor2 < 2)
					cursor2++;
				break;
				
			case Canvas.FIRE:

				midlet.canvas.removeCommand(midlet.useCommand);

				// Only one threshold can be chosen; its price comes from capThresholds, and a
				// second FIRE clears it.
				for (int i = 0; i < 3; i++) {
					if (cursor2 == i) {
						if (marks[i] == 3) {
							marks[i] = 2;
							values[0] = 0;
						} else {
							marks[i] = 3;
							values[0] = GameLogic.capThresholds[i];
						}
					} else {
						marks[i] = 1;
					}
				}

				// The use command returns only when the chosen price fits the funds.
				remaining = (GameLogic.left.funds - values[0]);

				if (remaining >= 0)
					midlet.canvas.addCommand(midlet.useCommand);

				repaint = true;

				break;
			}

			if (cursor2 != cursor) {

				if (marks[cursor] != 3) 
					marks[cursor] = 1;
				cursor = cursor2;
				if (marks[cursor] != 3) 
					marks[cursor] = 2;

				repaint = true;
			}

			break;
		}

		case 10: {
			
			cursor2 = cursor;

			switch (key) {
			case Canvas.UP:
				if (--cursor2 <= 0) cursor2 = 0;
				break;
			case Canvas.DOWN:
				cursor2++;
				if (cursor2 >= rows.size() - 1) 
					cursor2 = rows.size() - 1; 
				break;
			case Canvas.FIRE:
				
				boolean picked = false;

				midlet.canvas.removeCommand(midlet.useCommand);

				// FIRE on an unchosen row makes it the only chosen row and prices it; FIRE on the
				// chosen row only unchooses it, and values[0] keeps the old price.
				if (marks[cursor2] != 3) {

					for (int i = 0; i < marks.length; i++) {
						if (i == cursor2) {
							marks[cursor2] = 3;
							values[0] = GameLogic.bonusTable[cursor2 << 1];
							remaining = (GameLogic.left.funds - values[0]);
							picked = true;
						} else {
							marks[i] = 1;
						}
					}
				} else {
					marks[cursor2] = 2;
				}

				// The purchase can be confirmed only once per turn and only when it is affordable.
				if (picked && remaining >= 0 && !advertised) {
					midlet.canvas.addCommand(midlet.useCommand);					
				}

				break;
			}

			if (marks[cursor] != 3)
				marks[cursor] = 1;

			cursor = cursor2;

			if (marks[cursor] != 3)
				marks[cursor] = 2;

			repaint = true;

			break;

		}
		}
	}

	/**
	 * Accepts the change only if the amount stays within 0 to 100000 and the funds cover it. For
	 * example, with funds 25000, RIGHT gives 10000 and then 20000, and a third RIGHT is refused
	 * because 5000 - 10000 < 0.
	 */
	private void adjustValue(int i) {
		final int d = values[0] + i;

		if (d >= 0 && remaining - i >= 0 && d <= 100000)
			values[0] = d;
	}

	/**
	 * Settles the current round with the cursor choice; only state 11 passes the map slot, and
	 * state 13 passes -1.
	 */
	private void recordDraw() {
		GameLogic.resolveOutcome(cursor, state == 11 ? slot : -1);
		
		drawCount++;
		if (drawCount >= 5)
			maxed = true;
	}

	/**
	 * Rows marked 0 are skipped silently. The old row returns to 1 and the new row shows as chosen
	 * (3).
	 */
	private void moveCursor(int cursor2) {
		if (marks[cursor2] != 0) {
			marks[cursor] = 1;
			cursor = cursor2;
			marks[cursor] = 3;
		}
	}

	/**
	 * Until the state is built, only a waiting title and a message are drawn. State 21 and the
	 * event states 16 to 18 have their own message texts.
	 */
	public final void paint(Graphics g) {
		if (!initialized) {
			midlet.drawLeftTitle(midlet.letters.getText(13), g);
			
			final String disclaimer;
			
			switch(state){
				case 16:
				case 17:
				case 18:
					disclaimer = midlet.letters.getText(45);
				break;
				case 21:
					disclaimer = midlet.letters.getText(31);
					break;
				default:
					disclaimer = midlet.letters.getText(32);
					break;
			}
			
			midlet.drawShadowedText(disclaimer, -1, 80, 0xFFE45F, 0x000000, g);
			
			return;
		} 
		
		switch (state) {
		case 0:
		case 20: {
			if (midlet.needsRedraw)
				drawScores(g);
			if (repaint) {
				drawPickDetail(g);
				repaint = false;
			}

			break;
		}

		case 1: {
			if (midlet.needsRedraw) {
				midlet.drawTitleById(24, g);
				g.drawImage(midlet.images[1], 0, 34, Graphics.LEFT | Graphics.TOP);
				midlet.drawLines(labels, 6, 44, 5, g);
			}
			
			break;
		}

		case 2:
		case 3:
		case 4: {

			// The map, the bars and the marker are drawn only on a full redraw; the status row
			// below changes every frame.
			if (midlet.needsRedraw) {
								
				g.drawImage(banner, 0, 11, Graphics.LEFT | Graphics.TOP);
				
				drawTierBars(g);
				
				g.drawImage(midlet.images[22], iconX, iconY, Graphics.LEFT | Graphics.BOTTOM);
				
				midlet.needsRedraw = false;
			}
			
			// Drawn at the top on every call, before the scrolling row.
			g.drawImage(midlet.images[0], 0, 0, Graphics.LEFT | Graphics.TOP);

			drawStatusRow(g);

			break;
		}

		case 5: {
			if (midlet.needsRedraw) {
				midlet.drawTitle(midlet.letters.getSlotNames()[slot], g);
				g.drawImage(midlet.images[27], 17, 80, Graphics.LEFT | Graphics.BOTTOM);
				drawBar(GameLogic.left.shares[slot], 19, 76, 8, 32, g);
				g.drawImage(icons[0], 51, 37, Graphics.LEFT | Graphics.TOP);
				drawPlayer(GameLogic.left, 87, g);
			}
			if (repaint) {
				g.setFont(midlet.font);
				drawLabel(57, 49, 0, null, g);
				drawLabel(57, 49 + midlet.fontHeight + 5, 1, null, g);
				repaint = false;
			}
			break;
		}

		case 6: {
			// The whole screen is rebuilt from drawHeader and drawRow whenever a key changes it.
			if (repaint){
				g.setFont(midlet.font);
				g.setColor(0x00ffffff);
				
				int y = drawHeader(13, g);
				y += 8;
				
				y = drawRow(
						midlet.letters.getText(38), 
						values[1], 
						1, 
						y, 
						new int[] { 5, 6, 7 }, 
						g);
				y += 8;
				
				g.drawImage(midlet.images[23], 0, y, Graphics.LEFT | Graphics.TOP);
				drawLabel(10, y + (18 - midlet.fontHeight) / 2, 4, midlet.letters.getText(maxed ? 52 : 39), g);
				
				repaint = false;
			}
			
			break;
		}

		case 7: {
			if (midlet.needsRedraw) {
				midlet.drawTitle(midlet.letters.getSlotNames()[slot], g);
				drawStats(g);
			}
			break;
		}

		case 8: {
			if (midlet.needsRedraw) {
				g.drawImage(banner, 0, 11, Graphics.LEFT | Graphics.TOP);
				g.drawImage(midlet.images[23], 0, 71, Graphics.LEFT | Graphics.TOP);
				g.drawImage(midlet.images[23], 0, 97, Graphics.LEFT | Graphics.TOP);
			}
			if (repaint) {
				g.setFont(midlet.font);
				drawLabel(6, 71 + (18 - midlet.fontHeight) / 2, 0, null, g);
				drawLabel(6, 97 + (18 - midlet.fontHeight) / 2, 1, null, g);
				repaint = true;
			}
			break;
		}

		case 9: {
			if (midlet.needsRedraw) {
				midlet.drawTitleById(26, g);
			}
			
			if (repaint){
				g.setFont(midlet.font);
				g.setColor(0x00ffffff);
				
				drawRow(
						midlet.letters.getText(42), 
						values[0], 
						0, 
						55, 
						new int[] { 12, 10, 9 }, 
						g);
				
				repaint = false;
			}
			
			break;
		}

		case 10: {
			if (repaint) {
				g.setFont(midlet.font);
				g.setColor(0x00ffffff);
				g.drawImage(midlet.images[1], 0, 34, Graphics.LEFT | Graphics.TOP);
				midlet.drawScrollableList(rows, cursor, 6, 44, 96, 72, 5, g, marks);
				repaint = false;
			}
			if (midlet.needsRedraw) {
				midlet.drawTitleById(27, g);
			}
			break;
		}

		case 11:
		case 13: {
			// Drawn on every call, so a wide selected option keeps scrolling.
			drawOptions(8, 18, 79, 49, g);
			break;
		}

		case 12:
		case 14:
			if (midlet.needsRedraw) {
				g.setColor(0x00ffffff);
				g.setFont(midlet.font);

				// Two framed blocks, each showing two of the labels.
				drawHelp(13, 0, g);
				drawHelp(66, 2, g);
			}
			break;

		case 15:
		case 16:
		case 17: {
			g.setColor(0x00ffffff);
			drawOptions(68, 15, 55, 52, g);
			
			break;
		}

		case 18: {
			if (midlet.needsRedraw)
				midlet.drawTitleById(45, g);

			g.drawImage(midlet.images[1], 0, 34, Graphics.LEFT | Graphics.TOP);
			g.setColor(0x00ffffff);
			// The scroll position comes back from drawAlignedLines and is kept for the next frame.
			scrollPos = midlet.drawAlignedLines(hintLines, 6, 44, 116, 72, Graphics.HCENTER, g, scrollPos);
			break;
		}

		case 22: {
			
			if (midlet.needsRedraw) {
				
				g.drawImage(banner, 0, 11, Graphics.LEFT | Graphics.TOP);
				g.setFont(midlet.font);
				g.setColor(0x00ffffff);
				
				int y = 15;
				
				for (int i = 0; i < labels.length; ++i){
					
					g.drawString(labels[i], 95, y, Graphics.HCENTER | Graphics.TOP);
					
					y += midlet.fontHeight + 5;
				}
			}

			// The bottom area is cleared and redrawn every frame, so the leader list can scroll.
			g.setColor(0x000000);
			g.fillRect(0, 74, 128, 40);
			g.setColor(0x00ffffff);
			scrollPos = midlet.drawAlignedLines(hintLines, 0, 74, 128, 40, Graphics.HCENTER, g, scrollPos);
			break;
		}

		case 23: {
			if (midlet.needsRedraw) {
				g.setColor(0x000000);
				g.fillRect(0, 13, 128, 114);
				g.drawImage(midlet.images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
				drawHints(g);
			}
			
			break;
		}
		}

		// Every state's title is drawn last, over its background, and a full redraw is done only
		// once per request.
		if (midlet.needsRedraw) {
			if (title != null)
				midlet.drawLeftTitle(title, g);
			
			midlet.needsRedraw = false;
		}
	}
	
	/**
	 * Final screen: the image in icons[1] is centered at the top with the winner's face offset
	 * inside it, the wrapped heading sits below, and the winner's name is in a framed row.
	 */
	private final void drawHints(Graphics g){
		g.setFont(midlet.font);
		g.setColor(0x00ffffff);
		
		int x = (128 - icons[1].getWidth()) / 2;
		int y = 13;
		
		 g.drawImage(icons[1], x, y, Graphics.LEFT | Graphics.TOP);
		 
		 x += 25;
		 y += 6;
		 
		 g.drawImage(icons[0], x, y, Graphics.LEFT | Graphics.TOP);
		 
		 final String[] temp = TextFormat.wrap(labels[0], midlet.font, 128);
		 
		 y = 74;
		 
		 for (int i = 0; i < temp.length; ++i){
			 
			 g.drawString(temp[i], 64, y, Graphics.HCENTER | Graphics.TOP);
			 
			 y += midlet.fontHeight;
		 }
		 
		 y = 95;
		 
		 g.drawImage(midlet.images[23], 0, y, Graphics.LEFT | Graphics.TOP);
		 
		 // The code centers the text inside an 18-pixel-tall row frame.
		 y += (18 - midlet.fontHeight) / 2;
		 
		 g.drawString(labels[1], 64, y, Graphics.HCENTER | Graphics.TOP);
		
	}

	/**
	 * Draws the status row at scrollX and moves it one pixel left for the next frame. The widths
	 * here must match the sum built in loadSlot.
	 */
	private final void drawStatusRow(Graphics g) {

		g.setFont(midlet.font);
		g.setColor(0x00ffffff);

		// the row scrolls one pixel to the left per frame
		int x = scrollX--;

		g.drawString(labels[0], x, labelY, Graphics.LEFT | Graphics.BOTTOM);		

		x += midlet.font.stringWidth(labels[0]);
		x += 10;
		g.drawImage(
				midlet.images[14], 
				x, 
				labelY, 
				Graphics.LEFT | Graphics.BOTTOM);

		x += midlet.images[14].getWidth();
		x += 2;

		g.drawString(labels[1], x, labelY, Graphics.LEFT | Graphics.BOTTOM);

		x += midlet.font.stringWidth(labels[1]);
		x += 5;
		g.drawImage(
				midlet.images[5], 
				x, 
				labelY, 
				Graphics.LEFT | Graphics.BOTTOM);

		x += midlet.images[5].getWidth();
		x += 2;

		g.drawString(labels[2], x, labelY, Graphics.LEFT | Graphics.BOTTOM);

		x += midlet.font.stringWidth(labels[2]);
		x += 5;

		g.drawImage(midlet.images[13], x, labelY, Graphics.LEFT | Graphics.BOTTOM);

		x += midlet.images[13].getWidth();
		x += 2;

		g.drawString(labels[3], x, labelY, Graphics.LEFT | Graphics.BOTTOM);

		x += midlet.font.stringWidth(labels[3]);

		// start again from the right edge once the row has left the screen
		if (scrollX + labelWidth <= 0) scrollX = 128;

	}

	/**
	 * Draws the frame at y and two labels from index on, spaced 1.5 lines apart.
	 */
	private final void drawHelp(int y, int index, Graphics g) {

		g.drawImage(midlet.images[24], 0, y, Graphics.LEFT | Graphics.TOP);

		// center two lines of text in the frame
		final int h = 
			midlet.fontHeight * 2 + 
			midlet.fontHeight / 2;

		// The 2.5-line block is centered in the frame. For example, a 12-pixel font in a 40-pixel
		// frame puts the first line at y+5 and the second at y+23.
		int yOffset = y + (midlet.images[24].getHeight() - h) / 2;

		g.drawString(labels[index], 6, yOffset, Graphics.LEFT | Graphics.TOP);

		int y2 = (midlet.fontHeight + (midlet.fontHeight / 2));
		yOffset += y2;

		g.drawString(labels[index + 1], 6, yOffset, Graphics.LEFT | Graphics.TOP);

	}

	/**
	 * Draws three 19-pixel option rows from y 70 under the banner and the hint text in the given
	 * box; a label too wide for its row scrolls when it is selected.
	 */
	private final void drawOptions(int x, int y, int width, int height, Graphics g) {

		int yOffset = 70;

		for (int i = 0; i < 3; i++) {
			g.drawImage(
					midlet.images[23], 
					0, 
					yOffset, 
					Graphics.LEFT | Graphics.TOP);
			
			yOffset += 19;
		}

		g.drawImage(banner, 0, 11, Graphics.LEFT | Graphics.TOP);

		scrollPos = midlet.drawAlignedLines(hintLines, x, y, width, height, Graphics.HCENTER, g, scrollPos);

		yOffset = 70;
		yOffset += (18 - midlet.fontHeight) / 2;

		for (int i = 0; i < 3; i++) {

			int x0 = 6;

			final int d;
			final int color;

			// A chosen option shows the yellow marker; any other mark shows the plain white one.
			switch (marks[i]) {
			
			case 3:
				color = 0xFFE45F;
				d = 17;
				break;
				
			default:
				color = 0xFFFFFF;
				d = 15;
				break;
			
			}

			g.setColor(color);

			g.drawImage(
					midlet.images[d], 
					x0, 
					yOffset + midlet.font.getBaselinePosition(), 
					Graphics.LEFT | Graphics.BOTTOM);

			// The text starts after the plain marker's width plus 3, so every row lines up
			// whichever marker is drawn.
			x0 += (midlet.images[15].getWidth() + 3);
			
			final int w2 = 122 - x0;
			g.setClip(x0, yOffset, w2, midlet.fontHeight);

			if (i == cursor) {
				
				final int textWidth = midlet.font.stringWidth(labels[i]);

				// a selected label wider than the row scrolls as a marquee
				if (textWidth > w2) { 
					
					// A new selection restarts the marquee at the left edge; later frames move it
					// one pixel left.
					if (repaint) {
						repaint = false;

						marqueeX = x0;
					} else {
						--marqueeX;
					}

					g.drawString(labels[i], marqueeX, yOffset, Graphics.LEFT | Graphics.TOP);
					// A second copy 10 pixels behind the first fills the gap, and both wrap back
					// together once the second copy reaches x0.
					g.drawString(labels[i], marqueeX + textWidth + 10, yOffset, Graphics.LEFT | Graphics.TOP);

					if (marqueeX + textWidth + 10 <= x0) 
						marqueeX = x0;
					

				} else {
					g.drawString(labels[i], x0, yOffset, Graphics.LEFT | Graphics.TOP);
				}

				} else {
				g.drawString(labels[i], x0, yOffset, Graphics.LEFT | Graphics.TOP);
			}

			// Clipping is restored so later drawing is not limited to this row.
			g.setClip(0, 0, 128, 127);

			yOffset += 19;
		}
	}

	/**
	 * Draws a 2-by-10 bar for each non-empty map cell: green when the left side holds more shares,
	 * red when it holds fewer, grey on a tie.
	 */
	private final void drawTierBars(Graphics g) {

		for (int i = 0; i < midlet.frameData[tableIndex].length; i++) {
			final int d = midlet.frameData[tableIndex][i];

			if (d != 0xFFFFFF) {
				final int j = (d >>> 16) & 0xFF;

				// Same packing as loadSlot: bits 8 to 15 plus one give x, and the low byte minus
				// one gives y, each wrapped to a byte.
				final int x0 = (1 + (d >>> 8)) & 0xFF;
				final int y0 = (-1 + d) & 0xFF;

				// green when the left side leads, red when it trails, grey on a tie
				if (GameLogic.left.shares[j] > GameLogic.right.shares[j]) {
					g.setColor(0x00FF00);
				} else if (GameLogic.left.shares[j] < GameLogic.right.shares[j]) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0x555555);
				}

				g.fillRect(x0, y0, 2, 10);
			}
		}
	}

	/**
	 * Draws a bar upward from y0, scaled to barHeightMax; nothing is drawn at 0 or below, and at
	 * least one pixel is drawn otherwise.
	 */
	private final void drawBar(
			byte percent, 
			int x0, 
			int y0, 
			int barWidth, 
			int barHeightMax, 
			Graphics g) {
		if (percent <= 0) return;

		if (percent >= 50) {
			g.setColor(0x00FF00);
		} else {
			g.setColor(0xFF0000);
		}

		// at least one pixel is drawn
		int h = (percent * barHeightMax) / 100;
		if (h == 0) h = 1;

		// For example, 40 percent of 32 pixels gives a 12-pixel red bar; 1 percent rounds down to
		// 0 and is raised to 1.
		g.fillRect(x0, y0 - h, barWidth, h);
	}

	/**
	 * Three columns centered at x 20, 65 and 110: the left face, the remaining count with the turn
	 * number, and the right face. The side names sit in a frame below.
	 */
	private final void drawScores(Graphics g) {

		g.setColor(0x00ffffff);
		g.setFont(midlet.font);

		int x0 = 20;
		g.drawImage(icons[6], x0, 13, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(icons[GameLogic.left.selected], x0, 13, Graphics.HCENTER | Graphics.TOP);
		x0 += 45;
		g.drawImage(midlet.images[25], x0, 13, Graphics.HCENTER | Graphics.TOP);
		g.drawString(GameLogic.getRemaining() + "", x0, 50, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(GameLogic.turn + "", 86, 26, Graphics.RIGHT | Graphics.BOTTOM);
		x0+= 45;
		g.drawImage(icons[6], x0, 13, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(icons[GameLogic.right.selected], x0, 13, Graphics.HCENTER | Graphics.TOP);
		
		final int frameY = 53;
		
		g.drawImage(
				midlet.images[23], 
					0, 
					frameY, 
					Graphics.LEFT | Graphics.TOP);
		
		int y0 = frameY + ((18 - midlet.fontHeight) / 2);
		
		g.drawString(GameLogic.left.name.trim(), 6, y0, Graphics.LEFT | Graphics.TOP);
		g.drawString(GameLogic.right.name.trim(), 122, y0, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Draws the lower detail panel for the cursor row: the row label, then a frame comparing the
	 * left and right values with a row-specific icon between them, and arrows when there are more
	 * rows above or below.
	 */
	private final void drawPickDetail(Graphics g) {

		final int x0 = 128 / 2;
		final int x1 = x0 / 2;
		final int x2 = x0 + x0 / 2;
		
		// Centers the label plus the 18-pixel frame in the 55-pixel area. For example, a 12-pixel
		// font gives y0 = 71 + 9 = 80.
		int y0 = 71 + (55 - (midlet.fontHeight + midlet.fontHeight / 2 + 18)) / 2;
		
		g.setColor(0);
		g.fillRect(0, 71, 128, 55);
		
		g.setColor(0x00ffffff);
		
		g.setFont(midlet.font);

		g.drawString(
				labels[cursor], 
				x0, 
				y0, 
				Graphics.HCENTER | Graphics.TOP);
			
		y0 += (midlet.fontHeight + (midlet.fontHeight / 2));

		g.drawImage(
				midlet.images[23], 
				0, 
				y0, 
				Graphics.LEFT | Graphics.TOP);

		final int frameY = y0;
		
		// center the text in the frame
		y0 += 18;
		// Bottom-anchored text is lifted by half of the frame height not used by the baseline,
		// which centers the baseline in the frame.
		final int textY = y0 - (18 - midlet.font.getBaselinePosition()) / 2;
		
		String leftDisplay;
		String rightDisplay;
		final int d;
		
		// Row 0 compares the split percentages; rows 1 to 3 and any later row compare the values
		// GameLogic formats for each side.
		switch (cursor) {

			case 0:
				
				final int[] raise = GameLogic.getSplit();

				leftDisplay = raise[0] + "%";
				rightDisplay = raise[1] + "%";
				
				d = 14;
				
				break;

			case 1:

				leftDisplay = GameLogic.left.formatBudget();
				rightDisplay = GameLogic.right.formatBudget();

				d = 3;
				break;

			case 2:
				leftDisplay = GameLogic.left.formatCounts();	
				rightDisplay = GameLogic.right.formatCounts();

				d = 5;
				break;
				
			case 3:

				leftDisplay = GameLogic.left.formatIncome();
				rightDisplay = GameLogic.right.formatIncome();
				
				d = 3;
				break;

			default:

				leftDisplay = GameLogic.left.formatTotal();
				rightDisplay = GameLogic.right.formatTotal();	
				
				d = 3;
				break;
		}
		
		g.drawString(leftDisplay, x1, textY, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(rightDisplay, x2, textY, Graphics.HCENTER | Graphics.BOTTOM);
		
		final int iconTop = frameY + (18 - midlet.images[d].getHeight()) / 2;
		
		g.drawImage(
				midlet.images[d],
				x0,
				iconTop,
				Graphics.HCENTER | Graphics.TOP
				);

		if (cursor > 0) {
			g.drawImage(
					midlet.images[21], 
					121, 
					71, 
					Graphics.RIGHT | Graphics.TOP);
		}
		
		if (cursor < labels.length - 1) {
			g.drawImage(
					midlet.images[18], 
					121, 
					125, 
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Draws the framed amount slider and returns the frame's bottom edge for the next block.
	 */
	private final int drawHeader(int y, Graphics g) {
		
		final int bottom = y + midlet.images[24].getHeight();
		
		g.drawImage(midlet.images[24], 0, y, Graphics.LEFT | Graphics.TOP);
		
		y += 6;
		
		int x0 = (128 - midlet.font.stringWidth(midlet.letters.getText(67))) / 2;
		g.drawString(midlet.letters.getText(67), x0, y, Graphics.LEFT | Graphics.TOP);
		
		int y0 = y + midlet.fontHeight;
		
		final String s = TextFormat.formatNumber(values[0], ',') + "$";
		g.drawString(s, (128 - midlet.font.stringWidth(s)) / 2, y0, Graphics.LEFT | Graphics.TOP);
		
		y0 = bottom - 6 - midlet.images[26].getHeight();

		x0 = (128 - midlet.images[26].getWidth()) / 2;
		
		g.drawImage(midlet.images[26], x0, y0, Graphics.LEFT | Graphics.TOP);
		g.setColor(0x07CF10);
		// The fill is 1 pixel per 1000, so the 100000 cap gives 100 pixels; for example, 30000
		// gives 30.
		g.fillRect(x0 + 6, y0 + 2, (values[0] * 100) / 100000, 3);
		
		if (cursor == 0){
			g.drawImage(midlet.images[19], x0, y0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(midlet.images[20], x0 + 112, y0, Graphics.RIGHT | Graphics.TOP);
		}
		
		g.setColor(0x00ffffff);

		return bottom;
	}

	/**
	 * Draws a titled price frame with three choice markers and icons below it, using marks[level]
	 * to marks[level+2], and returns y + 37.
	 */
	private final int drawRow(String title, int value, int level, int y, int[] icons, Graphics g) {
		
		g.drawImage(
				midlet.images[24], 
				0, 
				y, 
				Graphics.LEFT | Graphics.TOP);
		
		g.drawString(title, 
				     10, 
				     y + 6, 
				     Graphics.LEFT | Graphics.TOP);
		
		final String s = TextFormat.formatNumber(value, ',') + "$";
		
		g.drawString(s,
				     118,
				     y + 6,
				     Graphics.RIGHT | Graphics.TOP);
		
		y += 37;
		
		final int x = 8;
		
		// Marks 1, 2 and 3 map to marker images 15, 16 and 17.
		final int select1 = 14 + marks[level];
		
		final int x1 = x + (midlet.images[select1].getWidth() + midlet.images[icons[0]].getWidth() + 3);
		
		g.drawImage(midlet.images[select1], 10, y - 8, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(midlet.images[icons[0]], x1, y - 8, Graphics.RIGHT | Graphics.BOTTOM);

		final int right = 118;

		final int select2 = 14 + marks[level + 2];
		
		final int x2 = right - (midlet.images[select2].getWidth() + midlet.images[icons[2]].getWidth() + 3);
		g.drawImage(midlet.images[select2], x2, y - 8, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(midlet.images[icons[2]], right, y - 8, Graphics.RIGHT | Graphics.BOTTOM);
		
		final int middleWidth = midlet.images[select2].getWidth() + midlet.images[icons[1]].getWidth() + 3;
		
		// The middle choice is centered in the gap between the left and the right choices.
		final int x4 = x1 + (x2 - x1 - middleWidth) / 2;
			
		final int select3 = 14 + marks[level + 1];
		
		g.drawImage(midlet.images[select3], x4, y - 8, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(midlet.images[icons[1]], x4 + middleWidth, y - 8, Graphics.RIGHT | Graphics.BOTTOM);
	    
	    return y;
	}

	/**
	 * Shows the left side's figures for the slot at y 34 and the right side's at y 86, with a
	 * centered caption between them.
	 */
	private final void drawStats(Graphics g) {
		drawPlayer(GameLogic.left, 34, g);
		
		final String s = midlet.letters.getText(66);
		int x = (128 - midlet.font.stringWidth(s)) / 2;
		
		g.drawString(s, 
					 x, 
					 76, 
					 Graphics.LEFT | Graphics.TOP);

		drawPlayer(GameLogic.right, 86, g);
	}

	/**
	 * Draws three columns for the slot: the share at the left edge, the holdings at the right
	 * edge, and the level count centered between them. Each column is as wide as its text or its
	 * icon, whichever is wider.
	 */
	private final void drawPlayer(PlayerStats side, int lin, Graphics g) {
		
		final byte percent = side.shares[slot];
		
		final short count = side.levels[slot];
		
		final int amount = side.holdings[slot];
		
		final String p = percent + "%";
		final String c = TextFormat.formatNumber(count, ',');
		final String m = TextFormat.formatNumber(amount, ',');

		g.drawImage(
				midlet.images[24], 
				0, 
				lin, 
				Graphics.LEFT | Graphics.TOP);
		
		lin += 6;

		final int y = lin + 21;
		
		g.setColor(0x00ffffff);

		int left = midlet.font.stringWidth(p);
		
		if (left < midlet.images[14].getWidth())
			left = midlet.images[14].getWidth();
		
		final int leftX = 6 + left / 2;
		final int leftEnd = 6 + left;
		
		g.drawImage(
				midlet.images[14], 
				leftX, 
				lin, 
				Graphics.HCENTER | Graphics.TOP);
		
		g.drawString(p, 
				     leftX, 
				     y, 
				     Graphics.HCENTER | Graphics.BOTTOM);
		
		int right = midlet.font.stringWidth(m);
		if (right < midlet.images[13].getWidth())
			right = midlet.images[13].getWidth();

		final int rightX = 122 - right / 2;
		final int rightStart = 122 - right;
		
		g.drawImage(
				midlet.images[13], 
				rightX, 
				lin, 
				Graphics.HCENTER | Graphics.TOP);
		
		g.drawString(m, 
					 rightX, 
				     y, 
				     Graphics.HCENTER | Graphics.BOTTOM);

		final int middleX = leftEnd + (rightStart - leftEnd) / 2;
		
		g.drawImage(
				midlet.images[5], 
				middleX, 
				lin, 
				Graphics.HCENTER | Graphics.TOP);
				
		g.drawString(c, 
					 middleX, 
				     y, 
				     Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Draws a row marker and text styled by marks[level]; text replaces labels[level] when it is
	 * not null.
	 */
	private final void drawLabel(int x, int y, int level, String text, Graphics g) {
		
		int color;
		int d;
		
		switch (marks[level]) {

		case 1:
			color = 0xFFFFFF;
			d = 15;
			break;
			
		case 2:
			color = 0xFFFFFF;
			d = 16;
			break;
			
		case 3:
			color = 0xFFE45F;
			d = 17;
			break;
			
		default:
			color = 0x999999;
			d = -1;
			break;
		}

		g.setColor(color);

		// the marker sits on the baseline of the label
		if (d > 0)
			g.drawImage(
					midlet.images[d], 
					x, 
					y + midlet.font.getBaselinePosition ( ), 
					Graphics.LEFT | Graphics.BOTTOM);
		
		// The text is offset by the plain marker's width, so it lines up even when no marker is
		// drawn.
		final int x0 = x + (midlet.images[15].getWidth() + 3);
		
		g.drawString(text == null ? labels[level] : text, 
				x0, 
				y, 
				Graphics.LEFT | Graphics.TOP);
	}
}
