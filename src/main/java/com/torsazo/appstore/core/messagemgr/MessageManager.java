/*
 * Runs tasks on the main thread through one Handler and sends group messages to registered
 * listeners. Posting a MessageObserver queues a dispatch that walks the group's list and calls
 * onMessage once for each listener whose class matches the observer's type argument, setting
 * observer.observer to that listener first. A listener may register or unregister during a
 * dispatch, so each dispatch pushes a Frame with its position and end level, and register and
 * unregister shift the live frames of the same group. The lists and the static frames are not
 * locked, so every call must come from the main thread that dispatch runs on.
 */
package com.torsazo.appstore.core.messagemgr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 主线程消息总线：任务投递到主线程，消息按分组通知给已注册的监听者
 */
public final class MessageManager
{
   private static MessageManager instance;

   private final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Maps a group id to its listeners in registration order, without duplicates.
    */
   private final SparseArray<ArrayList<MessageListener>> groups = new SparseArray<ArrayList<MessageListener>>();

   public static synchronized MessageManager getInstance()
   {
      if (instance == null)
         instance = new MessageManager();
      return instance;
   }

   public void post(MessageTask task)
   {
      mainHandler.post(task);
   }

   public void postDelayed(long delayMillis, MessageTask task)
   {
      mainHandler.postDelayed(task, delayMillis);
   }

   public void postTo(Handler handler, MessageTask task)
   {
      // The task runs on the given handler's thread rather than the main one.
      handler.post(task);
   }

   public void register(int groupId, MessageListener listener)
   {
      ArrayList<MessageListener> listeners = groups.get(groupId);
      if (listeners == null)
      {
         listeners = new ArrayList<MessageListener>();
         groups.put(groupId, listeners);
      }
      if (!listeners.contains(listener))
      {
         listeners.add(listener);
         // A new listener is appended at the end; raising the level of running dispatches of this
         // group lets them reach it in the same pass, so a dispatch at position 1 with level 3
         // gets level 4 and visits index 3.
         increaseLevel(groupId);
      }
   }

   public void unregister(int groupId, MessageListener listener)
   {
      ArrayList<MessageListener> listeners = groups.get(groupId);
      int index = listeners == null ? -1 : listeners.indexOf(listener);
      // An unknown group or listener gives index -1, and nothing changes.
      if (index >= 0)
      {
         listeners.remove(index);
         // The removed index is passed on so running dispatches can shift their positions past it.
         decreaseLevel(groupId, index);
      }
   }

   /**
    * 在主线程把消息交给分组内每个类型相符的监听者
    */
   public <T extends MessageListener> void post(final int groupId, final MessageObserver<T> observer)
   {
      mainHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            // The group's list is read when this runs, so listeners registered after post but
            // before the run are included.
            dispatch(groupId, observer);
         }
      });
   }

   @SuppressWarnings("unchecked")
   private <T extends MessageListener> void dispatch(int groupId, MessageObserver<T> observer)
   {
      ArrayList<MessageListener> listeners = groups.get(groupId);
      if (listeners == null)
         return;
      // The type comes from the observer subclass's generic superclass.
      Class<?> type = observer.listenerType();
      // The level starts as the list size, marking the end of this pass.
      Frame frame = push(groupId, listeners.size());
      try
      {
         // The loop reads the frame's fields, not locals, so changes made by register or
         // unregister inside onMessage take effect in this pass.
         for (; frame.position < frame.level; frame.position++)
         {
            MessageListener listener = listeners.get(frame.position);
            if (type.isInstance(listener))
            {
               // One observer object is reused for every match, so its field holds the last
               // listener matched.
               observer.observer = (T) listener;
               observer.onMessage();
            }
         }
      }
      finally
      {
         // Popping in finally keeps the depth right even when a listener throws.
         pop();
      }
   }

   /**
    * These are static and shared by every dispatch; depth counts the dispatches in progress, and
    * frames below depth are the live ones.
    */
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
      // Only frames below depth belong to running dispatches.
      for (int i = 0; i < depth; ++i)
      {
         Frame frame = frames.get(i);
         if (frame.groupId == groupId)
            frame.level++;
      }
   }

   /**
    * A listener at position 2 that unregisters itself during its own onMessage moves position back
    * to 1, and the loop's increment then lands on index 2, the listener that followed it.
    */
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

   /**
    * groupId names the dispatching group, position is the index to visit next, and level is the
    * exclusive end of the pass.
    */
   public static final class Frame
   {
      public int groupId;
      public int position;
      public int level;
   }

   /**
    * A plain Runnable with no members of its own, taken by post, postDelayed and postTo.
    */
   public static abstract class MessageTask implements Runnable
   {
   }

   public static abstract class MessageObserver<T extends MessageListener>
   {
      public T observer;

      public abstract void onMessage();

      /**
       * An anonymous new MessageObserver<Foo>() gives Foo; when the direct superclass is not
       * parameterized, or its argument is a type variable or a generic type, MessageListener.class
       * is returned and every listener matches.
       */
      Class<?> listenerType()
      {
         Type type = getClass().getGenericSuperclass();
         if (type instanceof ParameterizedType)
         {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class)
               return (Class<?>) arg;
         }
         return MessageListener.class;
      }
   }
}
