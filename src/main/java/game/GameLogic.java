/*
 * Holds all game state in static fields and runs a contest between two PlayerStats, left and
 * right, over 51 slots, moving shares and funds from one side to the other. init must run first:
 * it loads texts and byte tables through the loader, fills the fixed price tables, resets, then
 * restores any saved game. The public actions (applyRoll, applyBonus, applyTableDelta,
 * pickTwoOptions, the question round describeOption, getThreeOptions and resolveOutcome, and the
 * answer shuffle rotateOptions then chooseSide) change the left side and mirror each share change
 * on the right. advanceTurn first lets the right side act on its own through runTurnEvents, then
 * settles holdings, share gains and income for all 51 slots. saveState and loadState write and
 * read one shared byte layout in records numbered 0 to 2.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public class GameLogic
{
   /**
    * Source of the text arrays, byte tables and record storage; set by init and used by most
    * methods.
    */
   public static Letters loader;
   public static final Random random = new Random();
   /**
    * Packed as bits 1 and 2 of record 0 by saveState and restored from there by loadState.
    */
   public static boolean firstSaved = true;
   public static boolean secondSaved = true;
   /**
    * Written as the first byte of record 1; init reads record 2 only when this comes back true.
    */
   public static boolean active;
   /**
    * Pairs of amount and number; runTurnEvents reads the amounts at indices 0, 2 and 4 as
    * investment steps of 10000, 50000 and 100000.
    */
   public static int[] tierLimits;
   /**
    * Pairs of cost and share shift, entry e at indices 2e and 2e+1, read by applyBonus and by the
    * last step of runTurnEvents.
    */
   public static int[] bonusTable;
   /**
    * Pairs of funds amount and grade per reward entry; applyWeight pays both, while pickTwoOptions
    * and runTurnEvents derive percentages and chances from the grade.
    */
   public static int[] rewardTable;
   /**
    * Turn delay per item: an item bought on turn t schedules its event for the other side at turn
    * t plus this value.
    */
   public static byte[] weights;
   /**
    * Prices of the three item tiers, indexed 0 to 2 by applyRoll and runTurnEvents.
    */
   public static int[] capThresholds;
   public static int[] scores;
   /**
    * Rows of 12 bytes, six pairs each, addressed by pick number times 12 in pairSum and
    * computeTable.
    */
   public static byte[] matrix;
   /**
    * Rows of three signed share deltas read by applyTableDelta; optionsA has 19 rows and optionsB
    * 23.
    */
   public static byte[] optionsA;
   public static byte[] optionsB;
   public static byte baseRate = 0;
   /**
    * In pickTwoOptions, event entries below lowThreshold give 1 percent, below highThreshold 5,
    * otherwise 10.
    */
   public static byte lowThreshold = 14;
   public static byte highThreshold = 20;
   /**
    * turn counts advanced turns; index walks the reward list and wraps; cursor selects the current
    * question and wraps at 22.
    */
   public static byte turn;
   public static byte index;
   public static byte cursor;
   /**
    * Answer positions set by rotateOptions and read by chooseSide: picking position [0] wins a
    * point for the left side, position [1] loses one.
    */
   private static final byte[] rotation = new byte[2];
   /**
    * rollA, rollB and optionType are kept from describeOption so resolveOutcome can judge the
    * answer to that same question.
    */
   private static byte rollA;
   private static byte rollB;
   private static byte optionType;
   private static byte pickCount;
   private static byte percentValue;
   /**
    * Net of the adjustments resolveOutcome made during the current turn; advanceTurn sets it back
    * to zero.
    */
   public static byte balance;
   public static PlayerStats left;
   public static PlayerStats right;

   public static final void init(Letters loader)
   {
      GameLogic.loader = loader;
      left = new PlayerStats();
      right = new PlayerStats();
      GameLogic.scores = GameLogic.loader.loadScores();
      GameLogic.matrix = GameLogic.loader.loadBytes("p-o", 1);
      byte[] t2 = GameLogic.loader.loadBytes("s-a", 2);
      // The second loaded array must hold at least 57 + 69 = 126 bytes: the first 57 become
      // optionsA and the next 69 optionsB, otherwise arraycopy throws.
      optionsA = new byte[3 * 19];
      System.arraycopy(t2, 0, optionsA, 0, optionsA.length);
      optionsB = new byte[3 * 23];
      System.arraycopy(t2, optionsA.length, optionsB, 0, optionsB.length);
      tierLimits = new int[]
      {
         10000, 1, 50000, 2, 100000, 4
      };
      capThresholds = new int[]
      {
         50000, 100000, 250000
      };
      bonusTable = new int[]
      {
         100000, 6, 25000, 3, 50000, 5, 75000, 5, 10000, 1, 100000, 6, 50000, 2, 100000, 7, 10000, 1, 25000, 2, 75000, 3, 100000, 5, 50000, 2
      };
      rewardTable = new int[]
      {
         250000, 7, 10000, 0, 500000, 10, 10000, 1, 20000, 2, 100000, 5, 50000, 3, 50000, 3, 500000, 10, 100000, 5, 250000, 7, 1000, 0, 5000, 0,
         75000, 15, 400000, 7, 500000, 10, 250000, 7, 100000, 5, 250000, 7
      };
      weights = new byte[]
      {
         2, 2, 1, 3, 1, 2, 1, 1, 2, 1, 2, 1, 2, 1, 4, 2, 4, 3, 4, 3, 6, 6, 6
      };
      // reset runs before loading, so anything a record does not hold starts cleared; record 2 is
      // read only when record 1 reports an active game.
      reset();
      if (loadState(1))
      {
         loadState(2);
      }
   }

   /**
    * Clears the turn counters, the per-turn question state and both players, but keeps the loaded
    * tables and the saved flags.
    */
   public static final void reset()
   {
      active = false;
      GameLogic.index = 0;
      GameLogic.cursor = 0;
      GameLogic.turn = 0;
      pickCount = 0;
      percentValue = 0;
      balance = 0;
      left.reset();
      right.reset();
   }

   public static final void saveFirst()
   {
      // Record numbers match batch numbers, so loadState(1) reads back what saveFirst writes.
      GameLogic.loader.saveRecord(saveState(1), 1);
   }

   public static final void saveSecond()
   {
      GameLogic.loader.saveRecord(saveState(2), 2);
   }

   /**
    * Moves the table value from right to left, or the other way when the value is negative;
    * firstTable selects optionsB, otherwise optionsA. Rows hold three values, so row 4, column 2
    * reads index 14.
    */
   public static final void applyTableDelta(int column, boolean firstTable, int row)
   {
      byte eD;
      if (firstTable)
      {
         eD = optionsB[row * 3 + column];
      }
      else
      {
         eD = optionsA[row * 3 + column];
      }
      left.changeShare(eD);
      right.changeShare(-eD);
   }

   public static final String[] pickTwoOptions()
   {
      String[] res = new String[2];
      int dw2 = 0;
      boolean ec = right.hasEventOn(turn);
      int entry;
      // An event due this turn takes priority over the reward queue, and its entry number sets the
      // percent: with thresholds 14 and 20, entry 16 gives 5.
      if (ec)
      {
         entry = right.takeEvent();
         res[0] = GameLogic.loader.getEventTexts()[entry];
         int threshold = entry;
         if (threshold < lowThreshold)
         {
            dw2 = 1;
         }
         else if (threshold < highThreshold)
         {
            dw2 = 5;
         }
         else
         {
            dw2 = 10;
         }
      }
      else
      {
         entry = right.takeReward();
         res[0] = GameLogic.loader.getRewardTexts()[entry];
         // The reward's grade sets the percent: grade 7 gives 5, grade 3 gives 3, and grade 0 or 1
         // gives 1.
         int reward = rewardTable[entry * 2 + 1];
         if (reward < 2)
         {
            dw2 = 1;
         }
         else if (reward < 5)
         {
            dw2 = 3;
         }
         else
         {
            dw2 = 5;
         }
      }
      // Returns the text and the percent label; the same percent moves from right to left.
      res[1] = dw2 + "%";
      right.changeShare(-dw2);
      left.changeShare(dw2);
      return res;
   }

   /**
    * Passes at once when an event is due this turn; otherwise a roll from 0 to 99 must not exceed
    * the right side's chance, so a chance of 30 passes on 31 of the 100 possible rolls.
    */
   public static final boolean rollChance()
   {
      boolean res = false;
      boolean ec = right.hasEventOn(turn);
      if (ec)
      {
         res = true;
      }
      else
      {
         int dw2 = right.getChance();
         int dw = randomInRange(0, 100);
         if (dw2 >= dw)
         {
            res = true;
         }
      }
      return res;
   }

   /**
    * Pays the reward's amount into p's funds, hands its grade and entry to addReward and logs the
    * amount as income; for example, entry 2 pays 500000 with grade 10.
    */
   public static final void applyWeight(PlayerStats p, byte reward)
   {
      p.funds += rewardTable[reward * 2];
      p.addReward((byte) rewardTable[reward * 2 + 1], reward);
      p.recordIncome(rewardTable[reward * 2]);
   }

   /**
    * Entry 1 costs 25000 and moves 3 share points from right to left; the cost is logged as an
    * expense, but this method does not change funds.
    */
   public static final void applyBonus(int entry)
   {
      int bonus = bonusTable[entry * 2 + 1];
      left.changeShare(bonus);
      right.changeShare(-bonus);
      left.recordExpense(bonusTable[entry * 2]);
   }

   /**
    * index selects the item tier (0 to 2) and its price in capThresholds; the picked item's event
    * is scheduled for the right side at the current turn plus its weight, so item 3 bought on turn
    * 5 lands on turn 8.
    */
   public static final void applyRoll(int index)
   {
      int val;
      int item = left.pickItem(index);
      val = turn + weights[item];
      final byte bC = (byte) val;
      right.scheduleEvent(bC, (byte) item);
      left.recordExpense(capThresholds[index]);
   }

   // Shuffles the three answers and records which answer positions gain or lose a point.
   public static final String[] rotateOptions()
   {
      // res[0] is the question and res[1..3] are its answers, four texts per question starting at
      // cursor * 4.
      String[] res = new String[4];
      int offset = cursor * 4;
      System.arraycopy(loader.getQuestionTexts(), offset, res, 0, res.length);
      // Each branch is taken about a third of the time. In every branch rotation[0] ends at the
      // new position of the original first answer and rotation[1] at that of the original third,
      // so the original second answer scores nothing.
      int a = randomInRange(0, 100);
      if (a < 33)
      {
         // Order unchanged: the first answer stays at position 0 and the third at position 2.
         for (int i = 0; i < 2; i++)
         {
            rotation[i] = (byte) (i * 2);
         }
      }
      else if (a < 66)
      {
         // Order becomes second, third, first, which puts the original first answer at position 2
         // and the third at position 1.
         String[] tmp = new String[3];
         for (int i = 0; i < 3; i++)
         {
            int n = i + 1;
            if (n > 2)
            {
               n = 0;
            }
            tmp[i] = res[1 + n];
         }
         rotation[0] = 2;
         rotation[1] = 1;
         // a and offset are reused as the copy target, just after the question, and the copy
         // length.
         a = 1;
         offset = tmp.length;
         System.arraycopy(tmp, 0, res, a, offset);
      }
      else
      {
         // Order becomes third, first, second: the original first answer moves to position 1 and
         // the third to position 0.
         String[] b = new String[3];
         for (int i = 0; i < 3; i++)
         {
            int n = i + 2;
            if (n > 2)
            {
               n = i - 1;
            }
            b[i] = res[1 + n];
         }
         rotation[0] = 1;
         rotation[1] = 0;
         a = 1;
         offset = b.length;
         System.arraycopy(b, 0, res, a, offset);
      }
      return res;
   }

   /**
    * option is an answer position from 0 to 2 as displayed after rotateOptions; a winning pick
    * moves one point from right to left and a losing pick moves one point back.
    */
   public static final void chooseSide(int option)
   {
      int delta = 0;
      if (rotation[0] == option)
      {
         delta = 1;
      }
      else if (rotation[1] == option)
      {
         delta = -1;
      }
      left.changeShare(delta);
      right.changeShare(-delta);
      // Moves to the next question and wraps after 22, so the question texts need 88 entries.
      cursor++;
      if (cursor >= 22)
      {
         cursor = 0;
      }
   }

   /**
    * Builds a random question and keeps its values for resolveOutcome. rollA is 0 to 44, so rollA
    * / 5 names one of nine groups; optionType is 0 to 2, so the default case is never reached.
    */
   public static final String describeOption()
   {
      String options = "";
      rollA = (byte) randomInRange(0, 45);
      optionType = (byte) (randomInRange(0, 3));
      StringBuffer option = new StringBuffer();
      switch (optionType)
      {
         case 0:
            option.append(GameLogic.loader.getOptionTexts()[0]);
            // Maps rollA to an item text index that skips every sixth index: rollA 12 gives 12 + 2
            // + 1 = 15, and rollA 5 gives 7.
            byte nom = (byte) (rollA + rollA / 5 + 1);
            option.append(" '").append(GameLogic.loader.getItemTexts()[nom]).append("'");
            break;
         case 1:
            options = GameLogic.loader.getOptionTexts()[4];
            // The '@' marker in the template is replaced with the first group's name.
            int i = options.indexOf("@");
            option.append(options);
            option.deleteCharAt(i);
            option.insert(i, GameLogic.loader.getGroupTexts()[rollA / 5]);
            rollB = (byte) randomInRange(0, 45);
            // Forces the second group to differ by moving a match on one group, wrapping to group
            // 0: rollA 42 with rollB 40 (both group 8) becomes rollB 0.
            if (rollB / 5 == rollA / 5)
            {
               rollB = (byte) (rollB + 5);
               if (rollB >= 45)
               {
                  rollB = 0;
               }
            }
            option.append(" ").append(GameLogic.loader.getGroupTexts()[rollB / 5]);
            break;
         case 2:
            options = GameLogic.loader.getOptionTexts()[8];
            i = options.indexOf("@");
            option.append(options);
            option.deleteCharAt(i);
            // On every third turn the displayed percentage is the left side's true value for the
            // group; on other turns it is a random 0 to 19, which may still match.
            if (turn % 3 == 0)
            {
               percentValue = left.groupValues[rollA / 5];
            }
            else
            {
               percentValue = (byte) randomInRange(0, 20);
            }
            option.insert(i, percentValue + "%");
            option.append(" ").append(GameLogic.loader.getGroupTexts()[rollA / 5]);
            break;
         default:
            break;
      }
      option.append("?");
      return (option.toString());
   }

   /**
    * Judges the answer to the last describeOption question and moves one point. Response 0 is yes,
    * 2 is a pass, and any other value counts as no. A column of 0 or more confines the move to
    * that slot; a negative column moves the overall share.
    */
   public static final void resolveOutcome(int response, int column)
   {
      int adjust = 0;
      if (response == 2)
      {
         // The first pass in a turn is free; the second and later ones cost a point until
         // advanceTurn clears pickCount.
         pickCount++;
         if (pickCount >= 2)
         {
            adjust = -1;
         }
      }
      else
      {
         switch (optionType)
         {
            case 0:
               boolean match = false;
               for (int i = 0; i < left.picks.length; i++)
               {
                  if (left.picks[i] == rollA)
                  {
                     match = true;
                  }
               }
               // A yes is right when rollA is among the left side's picks or when pairSum(rollA)
               // is positive; a no is right only when rollA is not a pick.
               if (response == 0)
               {
                  if (match)
                  {
                     adjust = 1;
                  }
                  else
                  {
                     if (pairSum(rollA) >= 1)
                     {
                        adjust = 1;
                     }
                     else
                     {
                        adjust = -1;
                     }
                  }
               }
               else
               {
                  if (match)
                  {
                     adjust = -1;
                  }
                  else
                  {
                     adjust = 1;
                  }
               }
               break;
            case 1:
               int valueA = left.groupValues[rollA / 5];
               int valueB = left.groupValues[rollB / 5];
               // A yes claims group A's value is greater, so ties count for the no answer.
               if (response == 0)
               {
                  if (valueA > valueB)
                  {
                     adjust = 1;
                  }
                  else
                  {
                     adjust = -1;
                  }
               }
               else
               {
                  if (valueA <= valueB)
                  {
                     adjust = 1;
                  }
                  else
                  {
                     adjust = -1;
                  }
               }
               break;
            case 2:
               int value = left.groupValues[rollA / 5];
               if (response == 0)
               {
                  // Right only when the displayed percentage equals the true group value exactly.
                  if (percentValue == value)
                  {
                     adjust = 1;
                  }
                  else
                  {
                     adjust = -1;
                  }
               }
               else
               {
                  if (percentValue != value)
                  {
                     adjust = 1;
                  }
                  else
                  {
                     adjust = -1;
                  }
               }
               break;
            default:
               break;
         }
      }
      // Adds to the turn's running net, so two right answers and one wrong answer give 1.
      balance += adjust;
      if (column >= 0)
      {
         left.changeShareAt(column, adjust);
         right.changeShareAt(column, -adjust);
      }
      else
      {
         left.changeShare(adjust);
         right.changeShare(-adjust);
      }
   }

   /**
    * Sums all twelve bytes of row index in matrix, two at a time.
    */
   private static final int pairSum(int index)
   {
      int offset = index * 12;
      int sum = 0;
      for (int i = 0; i < 6; i++)
      {
         sum += (matrix[offset] + matrix[offset + 1]);
         offset += 2;
      }
      return (sum);
   }

   /**
    * Option texts come in blocks of four per question type: first the template at optionType*4
    * that describeOption uses, then the three answer labels copied here, so type 1 copies indices
    * 5 to 7.
    */
   public static final String[] getThreeOptions()
   {
      String[] res = new String[3];
      int offset = optionType * 4 + 1;
      System.arraycopy(GameLogic.loader.getOptionTexts(), offset, res, 0, 3);
      return res;
   }

   /**
    * Seven per remaining turn out of 30: turn 10 gives 140, and past turn 30 the result is
    * negative.
    */
   public static final int getRemaining()
   {
      return ((30 - turn) * 7);
   }

   /**
    * Makes the two totals sum to 100 by giving the remainder to the larger side, or to the right
    * side on a tie: 48 and 49 become 48 and 52.
    */
   public static final int[] getSplit()
   {
      int a = GameLogic.left.totalShare();
      int b = GameLogic.right.totalShare();
      int diff = 100 - a - b;
      if (a > b)
      {
         a += diff;
      }
      else
      {
         b += diff;
      }
      return new int[]
      {
         a, b
      };
   }

   /**
    * The right side acts first through runTurnEvents, using the old turn and index; then the
    * turn's question state is cleared and the counters advance.
    */
   public static final void advanceTurn()
   {
      runTurnEvents();
      pickCount = 0;
      percentValue = 0;
      balance = 0;
      turn++;
      index++;
      if (index >= GameLogic.loader.getRewardTexts().length)
      {
         index = 0;
      }
      int totalA = 0;
      int totalB = 0;
      for (int i = 0; i < 51; i++)
      {
         // Every full 10000 by which one side's holdings in a slot exceed the other's moves one
         // share point to that side. Division truncates, so a lead of 25000 moves 2 and a lead of
         // 9999 moves none; both branches apply the same move.
         int delta = (GameLogic.left.holdings[i] - GameLogic.right.holdings[i]) / 10000;
         if (delta > 0)
         {
            left.changeShareAt(i, delta);
            right.changeShareAt(i, -delta);
         }
         else
         {
            right.changeShareAt(i, -delta);
            left.changeShareAt(i, delta);
         }
         // Each side's own gain for the slot is then taken from the other side.
         delta = left.shareGainAt(i);
         left.changeShareAt(i, delta);
         right.changeShareAt(i, -delta);
         delta = right.shareGainAt(i);
         right.changeShareAt(i, delta);
         left.changeShareAt(i, -delta);
         totalA += left.incomeAt(i);
         int tB = right.incomeAt(i);
         totalB += tB;
      }
      // Income from all 51 slots is paid into funds and logged once per side.
      GameLogic.left.funds += totalA;
      GameLogic.right.funds += totalB;
      GameLogic.left.recordIncome(totalA);
      GameLogic.right.recordIncome(totalB);
   }

   /**
    * Makes the right side's moves in order: maybe take a reward, random shift, fund slots, invest,
    * buy an item, buy a bonus. Each spending step sets its budget from the current funds and
    * charges only what it spends, so later steps see what earlier ones left.
    */
   private static final void runTurnEvents()
   {
      int i;
      int n2;
      int val;
      // Looks three entries ahead of index; past the end it falls back to entry 0 rather than
      // wrapping by the remainder.
      int index = GameLogic.index + 3;
      if (index >= loader.getRewardTexts().length)
      {
         index = 0;
      }
      // Chance of taking the reward: grade 0 always passes, since 100 beats any roll from 0 to 99.
      // Below 500000 funds high grades are favoured (grade 7 gives 5 + 50 + 20 = 75); at 500000 or
      // more low grades are favoured (grade 3 gives 75, grade 10 gives 5).
      val = rewardTable[index * 2 + 1];
      int v3 = 5;
      if (val == 0)
      {
         v3 = 100;
      }
      else
      {
         if (right.funds < 500000)
         {
            if (val > 5)
            {
               v3 += 50;
            }
            if (val > 2)
            {
               v3 += 20;
            }
         }
         else
         {
            if (val < 10)
            {
               v3 += 20;
            }
            if (val < 5)
            {
               v3 += 50;
            }
         }
      }
      final byte index2 = (byte) index;
      if (v3 >= randomInRange(0, 100))
      {
         applyWeight(right, index2);
      }
      // On every fourth turn, turn 0 included, 0, 5 or 10 points of the overall share shift to the
      // right side.
      if (turn % 4 == 0)
      {
         applyRandomShift(-1);
      }
      boolean flag = false;
      // Funding budget is half the funds, raised to 10000 if that is still affordable; with less
      // than 10000 in funds the funding step is skipped, but slots are still chosen for the
      // investment step.
      int resources = GameLogic.right.funds / 2;
      if (resources < 10000)
      {
         if (GameLogic.right.funds >= 10000)
         {
            resources = 10000;
         }
         else
         {
            flag = true;
         }
      }
      int tmp = resources;
      byte[] sList = new byte[]
      {
         -1, -1, -1
      };
      // Pick up to three slots where the right side has the lowest share that is below the left side's.
      for (i = 0; i < sList.length; i++)
      {
         // Each pass takes the lowest right share not already chosen, so the list is in rising
         // order; unfilled places stay -1 and end the later loops.
         n2 = 2147483647;
         for (int d = 0; d < right.shares.length; d++)
         {
            if (right.shares[d] < n2 && right.shares[d] < left.shares[d])
            {
               if (d != sList[0] && d != sList[1] && d != sList[2])
               {
                  sList[i] = (byte) d;
                  n2 = right.shares[d];
               }
            }
         }
      }
      if (!flag)
      {
         boolean surpassed = false;
         int dw2 = 0;
         for (i = 0; i < sList.length; i++)
         {
            n2 = (byte) sList[i];
            if (n2 >= 0)
            {
               // Gap by which the left side's holdings exceed the right side's.
               dw2 = GameLogic.left.holdings[n2] - GameLogic.right.holdings[n2];
               if (dw2 < 0)
               {
                  // When the right side is already ahead, the first such slot gets a random share
                  // shift instead of funds, except on every fourth turn.
                  if (turn % 4 == 0)
                  {
                  }
                  else
                  {
                     if (surpassed)
                     {
                     }
                     else
                     {
                        surpassed = true;
                        applyRandomShift(sList[i]);
                     }
                  }
               }
               else
               {
                  // Otherwise the right side pays the gap plus 10000 if that fits, or the budget
                  // rounded down to 10000s when the gap exceeds it: with 60000 left, a gap of
                  // 25000 costs 35000 and a gap of 70000 costs 60000.
                  if (dw2 > resources)
                  {
                     dw2 = resources / 10000 * 10000;
                  }
                  else if (dw2 + 10000 <= resources)
                  {
                     dw2 += 10000;
                  }
                  right.fundSlot((byte) sList[i], dw2);
                  resources -= dw2;
               }
            }
            else
            {
               break;
            }
         }
         // Charges only what was spent, tmp minus the leftover.
         right.funds -= tmp;
         right.funds += resources;
      }
      flag = false;
      // The investment budget follows the same rule, with tierLimits[0] as the floor.
      resources = right.funds / 2;
      if (resources < tierLimits[0])
      {
         if (right.funds >= tierLimits[0])
         {
            resources = tierLimits[0];
         }
         else
         {
            flag = true;
         }
      }
      tmp = resources;
      if (!flag)
      {
         for (i = 0; i < sList.length; i++)
         {
            int nIndex = sList[i];
            if (nIndex < 0)
            {
               break;
            }
            n2 = right.levels[nIndex];
            int dw2 = left.levels[nIndex];
            // Skips slots where the right side's level is already higher; otherwise invests the
            // largest step that fits, so a budget of 120000 invests 100000, then 10000, then
            // 10000.
            if (n2 > dw2)
            {
               continue;
            }
            else if (resources >= tierLimits[4])
            {
               right.investIn((byte) nIndex, tierLimits[4]);
               resources -= tierLimits[4];
            }
            else if (resources >= tierLimits[2])
            {
               right.investIn((byte) nIndex, tierLimits[2]);
               resources -= tierLimits[2];
            }
            else if (resources >= tierLimits[0])
            {
               right.investIn((byte) nIndex, tierLimits[0]);
               resources -= tierLimits[0];
            }
         }
         right.funds -= tmp;
         right.funds += resources;
      }
      flag = false;
      // The item budget is 60 percent of funds, at least capThresholds[0]; the dearest affordable
      // tier is bought, so a budget of 180000 buys tier 1 for 100000.
      resources = right.funds * 60 / 100;
      if (resources < capThresholds[0])
      {
         if (right.funds >= capThresholds[0])
         {
            resources = capThresholds[0];
         }
         else
         {
            flag = true;
         }
      }
      if (!flag)
      {
         tmp = resources;
         int pick = -1;
         if (resources >= capThresholds[2])
         {
            pick = right.pickItem(2);
            resources -= capThresholds[2];
         }
         else if (resources >= capThresholds[1])
         {
            pick = right.pickItem(1);
            resources -= capThresholds[1];
         }
         else if (resources >= capThresholds[0])
         {
            pick = right.pickItem(0);
            resources -= capThresholds[0];
         }
         // Works like applyRoll with the sides swapped: the item's event goes to the left side at
         // turn plus its weight. A negative pick leaves funds untouched.
         if (pick >= 0)
         {
            byte n = (byte) (weights[pick] + turn);
            left.scheduleEvent(n, (byte) pick);
            right.recordExpense(tmp - resources);
            right.funds -= tmp;
            right.funds += resources;
         }
      }
      // Last, with at least 10000 left, the right side buys the first bonus entry in table order
      // whose cost fits, not the largest: 30000 skips 100000 and buys the 25000 entry for 3
      // points.
      resources = right.funds;
      if (resources < 10000)
      {
         return;
      }
      int tmp2 = resources;
      int shift = 0;
      for (i = 0; i < bonusTable.length / 2; i++)
      {
         if (resources >= bonusTable[i * 2])
         {
            shift = bonusTable[i * 2 + 1];
            right.changeShare(shift);
            left.changeShare(-shift);
            resources -= bonusTable[i * 2];
            break;
         }
      }
      right.recordExpense(tmp2 - resources);
      right.funds -= tmp2;
      right.funds += resources;
   }

   /**
    * Rolls 0 to 50: 0 to 9 and 40 to 50 give 10, 10 to 19 and 30 to 39 give 5, and 20 to 29 give
    * 0, so 10 is the most likely. The amount always goes to the right side, to the overall share
    * when index is -1 and otherwise to that slot.
    */
   private static final void applyRandomShift(int index)
   {
      int val = 0;
      int n = randomInRange(0, 51);
      if (n < 10)
      {
         val = 10;
      }
      else if (n < 20)
      {
         val = 5;
      }
      else if (n < 30)
      {
         val = 0;
      }
      else if (n < 40)
      {
         val = 5;
      }
      else
      {
         val = 10;
      }
      if (index == -1)
      {
         right.changeShare(val);
         left.changeShare(-val);
      }
      else
      {
         right.changeShareAt(index, val);
         left.changeShareAt(index, -val);
      }
   }

   /**
    * Recomputes both sides' slot shares from their picks and favourites; the left side's picks are
    * used as they are, while the right side's are drawn anew.
    */
   public static final void rebuildTables()
   {
      byte[] weightTable = GameLogic.loader.loadWeightTable();
      computeTable(left.picks, left.favorite, left.shares, weightTable);
      int max = 0;
      int r = 9;
      for (int i = 0; i < right.picks.length; i++)
      {
         // The second argument is evaluated after the first, so pick i falls in 9*i to 9*i+8: pick
         // 0 in 0 to 8, pick 1 in 9 to 17.
         right.picks[i] = (byte) (randomInRange(max, max += r));
      }
      right.favorite = (byte) (randomInRange(0, 51));
      computeTable(right.picks, right.favorite, right.shares, weightTable);
      // Each slot pair is brought to sum 100: half the gap goes to each side and any odd point to
      // the larger side (the right side on ties). 30 and 45 become 42 and 58; 70 and 45 become 62
      // and 38.
      for (int i = 0; i < 51; i++)
      {
         int n = left.shares[i];
         int n2 = right.shares[i];
         int delta = (100 - n - n2) / 2;
         n += delta;
         n2 += delta;
         if (n + n2 != 100)
         {
            delta = 100 - n - n2;
            if (n > n2)
            {
               n += delta;
            }
            else
            {
               n2 += delta;
            }
         }
         left.shares[i] = (byte) n;
         right.shares[i] = (byte) n2;
      }
   }

   /**
    * For each of 51 slots, averages a score over the first five decks. Each deck score starts at
    * 100 and, for each of its six matrix pairs where exactly one value is positive, is scaled by a
    * percent from the weight table (the even entry when the first value is positive, the odd entry
    * when the second is). The favourite slot gets 10 more, capped at 100; the weights parameter is
    * the loaded table of 12 bytes per slot, not the field.
    */
   private static final void computeTable(byte[] decks, byte favorite, byte[] output, byte[] weights)
   {
      for (int i = 0; i < 51; i++)
      {
         int val2 = 0;
         int offset = i * 12;
         int total = 0;
         byte breached = 100;
         for (int j = 0; j < 5; j++)
         {
            breached = 100;
            val2 = decks[j] * 12;
            for (int d = 0; d < 6; d++)
            {
               if (matrix[val2] > 0 && matrix[val2 + 1] <= 0)
               {
                  breached = (byte) (breached * weights[offset + d * 2] / 100);
               }
               else if (matrix[val2] <= 0 && matrix[val2 + 1] > 0)
               {
                  breached = (byte) (breached * weights[offset + d * 2 + 1] / 100);
               }
               val2 += 2;
            }
            total += breached;
         }
         total = (byte) (total / 5);
         if (i == favorite)
         {
            total = (byte) (total + 10);
         }
         if (total > 100)
         {
            total = 100;
         }
         output[i] = (byte) total;
      }
   }

   /**
    * Returns a value from min up to but not including max: the remainder of nextInt lies strictly
    * between -difference and difference, and abs folds it into 0 to difference-1. max must exceed
    * min, since equal bounds divide by zero.
    */
   public static final int randomInRange(int min, int max)
   {
      final int difference = max - min;
      return (min + Math.abs(random.nextInt() % difference));
   }

   /**
    * Reads record batch in the layout saveState writes: 0 holds the two saved flags as bits, 1
    * holds the active flag and, when set, both players loaded with flag true, and 2 holds both
    * players loaded with flag false, then index, cursor and turn. Returns true for record 0 or an
    * active record 1, otherwise false; read errors are printed and rethrown as
    * IllegalStateException.
    */
   private static final boolean loadState(int batch)
   {
      boolean res = false;
      DataInputStream ibag = null;
      try
      {
         ibag = GameLogic.loader.openRecord(batch);
         switch (batch)
         {
            case 0:
               int t = (int) ibag.readByte();
               firstSaved = ((t & 1) == 1);
               secondSaved = ((t & 2) == 2);
               res = true;
               break;
            case 1:
               active = ibag.readByte() == 1;
               if (active)
               {
                  left.load(ibag, true);
                  right.load(ibag, true);
                  res = true;
               }
               else
               {
                  res = false;
               }
               break;
            case 2:
               left.load(ibag, false);
               right.load(ibag, false);
               index = ibag.readByte();
               cursor = ibag.readByte();
               turn = ibag.readByte();
               break;
            default:
               break;
         }
      } catch (Throwable e)
      {
         e.printStackTrace();
         throw new IllegalStateException(e.toString());
      } finally
      {
         // Close errors are ignored, including the case where openRecord failed and ibag is still
         // null.
         try
         {
            ibag.close();
         } catch (Exception e)
         {
         }
      }
      return (res);
   }

   /**
    * Serialises the layout loadState reads and returns the bytes for the loader to store, so the
    * write order here must stay in step with loadState; an unknown batch gives an empty array.
    */
   private static final byte[] saveState(int batch)
   {
      DataOutputStream dos = null;
      try
      {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         dos = new DataOutputStream(baos);
         switch (batch)
         {
            case 0:
               byte t = 0;
               if (firstSaved)
               {
                  t |= 1;
               }
               if (secondSaved)
               {
                  t |= 2;
               }
               dos.writeByte(t);
               break;
            case 1:
               dos.writeByte(active ? 1 : 0);
               left.save(dos, true);
               right.save(dos, true);
               break;
            case 2:
               left.save(dos, false);
               right.save(dos, false);
               dos.writeByte(index);
               dos.writeByte(cursor);
               dos.writeByte(GameLogic.turn);
               break;
            default:
               break;
         }
         byte[] res = baos.toByteArray();
         return (res);
      } catch (Throwable e)
      {
         throw new IllegalStateException(e.toString());
      } finally
      {
         try
         {
            dos.close();
         } catch (Exception e)
         {
         }
      }
   }
}
