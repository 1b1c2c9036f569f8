/*
 * Group ids for MessageManager's register, unregister and post; each group has its own listener
 * list.
 */
package com.torsazo.appstore.core.messagemgr;

/**
 * 消息分组
 */
public final class MessageID
{
   public static final int OBSERVER_APP = 1;
   public static final int OBSERVER_APP_STATE = 2;
   public static final int OBSERVER_DOWNLOAD = 3;
   public static final int OBSERVER_PAYMENT = 4;
}
