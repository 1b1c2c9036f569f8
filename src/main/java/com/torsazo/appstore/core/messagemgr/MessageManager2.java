package com.torsazo.appstore.core.messagemgr;

import android.util.Log;

import java.util.ArrayList;

public class MessageManager2
{
   private static ArrayList<Frame> frames;
   private static int depth = 0;

   /**
    * Two frames are preallocated and reused by depth; frames are never removed.
    */
   static
   {
      frames = new ArrayList<Frame>(2);
      for (int i = 0; i < 2; ++i)
         frames.add(new Frame());
   }

   public static Frame push(int groupId, int position)
   {
      Frame frame;
      // Nesting deeper than ever before adds a frame and logs a warning.
      if (depth == frames.size())
      {
         frame = new Frame();
         frames.add(frame);
         Log.w("MessageManager", "同步通知嵌套达到" + (depth + 1) + "层");
      }
      else
         frame = frames.get(depth);
      frame.groupId = groupId;
      // The position argument is stored as level; position restarts at 0.
      frame.position = 0;
      frame.level = position;
      depth++;
      return frame;
   }

   public static void pop()
   {
      depth--;
   }

   public static void increaseLevel(int groupId)
   {
      for (int i = 0; i < depth; ++i)
      {
         Frame frame = frames.get(i);
         if (frame.groupId == groupId)
            frame.level++;
      }
   }

   public static void decreaseLevel(int groupId, int levelDeleted)
   {
      for (int i = 0; i < depth; ++i)
      {
         Frame frame = frames.get(i);
         if (frame.groupId == groupId)
         {
            frame.level--;
            // Deleting at or before position shifts it back, e.g. deleting 2 with position 3 gives
            // 2.
            if (levelDeleted <= frame.position)
               frame.position--;
         }
      }
   }

   public static final class Frame
   {
      public int groupId;
      public int position;
      public int level;
   }

}
