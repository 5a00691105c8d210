/*
 * Plain event object whose public what code tells a subscriber which action to take.
 */
package com.miravo.util;

/**
 * EventBus 消息，what 为 123 时关闭界面
 */
public class MessageEvent {

    public int what;
}
