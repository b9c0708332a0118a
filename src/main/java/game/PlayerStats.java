package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import util.TextFormat;

/**
 * One candidate's figures: the choices made when a campaign is set up (saved in the first record)
 * and the campaign's money, shares, offices, tricks and deals (saved in the second).
 *
 * The rules the callers leave open: a new campaign starts with 250,000. Every turn each office
 * brings 5,000 and a quarter point of share in its state, and each point of share in a state
 * brings 4 per electoral vote there.
 */
public class PlayerStats
{
   public static final int startingFunds = 250000;

   public String name = "";
   public byte selected;
   public byte party;
   public byte favorite;
   public byte[] picks = { 0, 9, 18, 27, 36 };
   public byte[] groupValues = { 12, 11, 11, 11, 11, 11, 11, 11, 11 };

   public int funds;
   public byte[] shares = new byte[51];
   public short[] levels = new short[51];
   public int[] holdings = new int[51];
   // Each entry packs two bytes in an Integer: turn << 8 | trick for the tricks scheduled against
   // this side, weight << 8 | deal for the lobby deals it holds.
   private final Vector events = new Vector();
   private final Vector rewards = new Vector();
   private int income;
   private int expense;

   // Clears the turn's income and spending. GameLogic.reset clears active first: then a new
   // campaign starts, and the campaign figures start anew too.
   public final void reset()
   {
      income = 0;
      expense = 0;
      if (!GameLogic.active)
      {
         funds = startingFunds;
         for (int i = 0; i < 51; i++)
         {
            levels[i] = 0;
            holdings[i] = 0;
         }
         events.removeAllElements();
         rewards.removeAllElements();
      }
   }

   public final void changeShare(int delta)
   {
      for (int i = 0; i < shares.length; i++)
      {
         changeShareAt(i, delta);
      }
   }

   public final void changeShareAt(int i, int delta)
   {
      int share = shares[i] + delta;
      if (share < 0)
      {
         share = 0;
      }
      else if (share > 100)
      {
         share = 100;
      }
      shares[i] = (byte) share;
   }

   // The national share: the states' shares weighted by their electoral votes.
   public final int totalShare()
   {
      int sum = 0;
      int votes = 0;
      for (int i = 0; i < shares.length; i++)
      {
         sum += shares[i] * GameLogic.scores[i];
         votes += GameLogic.scores[i];
      }
      return sum / votes;
   }

   public final void fundSlot(int i, int amount)
   {
      holdings[i] += amount;
      recordExpense(amount);
   }

   public final void investIn(int i, int cost)
   {
      for (int k = 0; k < GameLogic.tierLimits.length; k += 2)
      {
         if (GameLogic.tierLimits[k] == cost)
         {
            levels[i] += GameLogic.tierLimits[k + 1];
         }
      }
      recordExpense(cost);
   }

   public final int shareGainAt(int i)
   {
      return levels[i] / 4;
   }

   public final int incomeAt(int i)
   {
      return levels[i] * 5000 + shares[i] * GameLogic.scores[i] * 4;
   }

   public final void recordIncome(int amount)
   {
      income += amount;
   }

   public final void recordExpense(int amount)
   {
      expense += amount;
   }

   public final String formatIncome()
   {
      return TextFormat.formatNumber(income, ',') + "$";
   }

   public final String formatTotal()
   {
      return TextFormat.formatNumber(expense, ',') + "$";
   }

   public final String formatBudget()
   {
      return TextFormat.formatNumber(funds, ',') + "$";
   }

   public final String formatCounts()
   {
      int count = 0;
      for (int i = 0; i < levels.length; i++)
      {
         count += levels[i];
      }
      return TextFormat.formatNumber(count, ',');
   }

   public final void addReward(int weight, int index)
   {
      rewards.addElement(new Integer(weight << 8 | index));
   }

   // The % chance that a held deal comes out: the held deals' weights added up, -1 with none held.
   public final int getChance()
   {
      if (rewards.isEmpty())
      {
         return -1;
      }
      int chance = 0;
      for (int i = 0; i < rewards.size(); i++)
      {
         chance += ((Integer) rewards.elementAt(i)).intValue() >> 8;
      }
      return chance;
   }

   // Removes the deal held longest and returns its index.
   public final int takeReward()
   {
      int entry = ((Integer) rewards.elementAt(0)).intValue();
      rewards.removeElementAt(0);
      return entry & 0xFF;
   }

   // A trick of tier 0 (below lowThreshold), 1 (below highThreshold) or 2 (the rest).
   public final int pickItem(int tier)
   {
      int low = 0;
      int high = GameLogic.lowThreshold;
      if (tier == 1)
      {
         low = GameLogic.lowThreshold;
         high = GameLogic.highThreshold;
      }
      else if (tier == 2)
      {
         low = GameLogic.highThreshold;
         high = GameLogic.loader.getEventTexts().length;
      }
      return GameLogic.randomInRange(low, high);
   }

   public final void scheduleEvent(int turn, int item)
   {
      events.addElement(new Integer(turn << 8 | item));
   }

   public final boolean hasEventOn(int turn)
   {
      return dueEvent(turn) >= 0;
   }

   // Removes the earliest scheduled trick, the one hasEventOn found due, and returns it.
   public final int takeEvent()
   {
      int index = dueEvent(Integer.MAX_VALUE >> 8);
      int entry = ((Integer) events.elementAt(index)).intValue();
      events.removeElementAt(index);
      return entry & 0xFF;
   }

   // The position of the earliest trick due by the turn, or -1.
   private int dueEvent(int turn)
   {
      int index = -1;
      for (int i = 0; i < events.size(); i++)
      {
         int due = ((Integer) events.elementAt(i)).intValue() >> 8;
         if (due <= turn && (index < 0 || due < ((Integer) events.elementAt(index)).intValue() >> 8))
         {
            index = i;
         }
      }
      return index;
   }

   // The electoral votes of the states where this side holds more than half.
   public final int getScore()
   {
      int score = 0;
      for (int i = 0; i < shares.length; i++)
      {
         if (shares[i] > 50)
         {
            score += GameLogic.scores[i];
         }
      }
      return score;
   }

   public final void save(DataOutputStream out, boolean setup) throws IOException
   {
      if (setup)
      {
         out.writeUTF(name);
         out.writeByte(selected);
         out.writeByte(party);
         out.writeByte(favorite);
         out.write(picks);
         out.write(groupValues);
         return;
      }
      out.writeInt(funds);
      out.write(shares);
      for (int i = 0; i < 51; i++)
      {
         out.writeShort(levels[i]);
         out.writeInt(holdings[i]);
      }
      writeEntries(out, events);
      writeEntries(out, rewards);
   }

   public final void load(DataInputStream in, boolean setup) throws IOException
   {
      if (setup)
      {
         name = in.readUTF();
         selected = in.readByte();
         party = in.readByte();
         favorite = in.readByte();
         in.readFully(picks);
         in.readFully(groupValues);
         return;
      }
      funds = in.readInt();
      in.readFully(shares);
      for (int i = 0; i < 51; i++)
      {
         levels[i] = in.readShort();
         holdings[i] = in.readInt();
      }
      readEntries(in, events);
      readEntries(in, rewards);
   }

   private static void writeEntries(DataOutputStream out, Vector entries) throws IOException
   {
      out.writeByte(entries.size());
      for (int i = 0; i < entries.size(); i++)
      {
         out.writeShort(((Integer) entries.elementAt(i)).intValue());
      }
   }

   private static void readEntries(DataInputStream in, Vector entries) throws IOException
   {
      entries.removeAllElements();
      for (int count = in.readUnsignedByte(); count > 0; count--)
      {
         entries.addElement(new Integer(in.readUnsignedShort()));
      }
   }
}
