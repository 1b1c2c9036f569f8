package com.torsazo.appstore.core.messagemgr;

/**
 * 消息通知
 */
public interface MessageListener
{
}
