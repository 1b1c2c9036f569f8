package com.torsazo.appstore.util;

import java.util.Stack;

/**
 * A {@link Stack} whose operations first check that they are called on the main thread.
 */
public final class MainThreadStack<T> extends Stack<T> {
    /**
     * Only pop, push, peek and isEmpty check the thread; other inherited Stack methods, such as
     * size or get, run without the check.
     */
    @Override
    public final T pop() {
        AppLog.checkThread();
        return super.pop();
    }

    @Override
    public final T push(T item) {
        AppLog.checkThread();
        return super.push(item);
    }

    @Override
    public final T peek() {
        AppLog.checkThread();
        return super.peek();
    }

    @Override
    public final boolean isEmpty() {
        AppLog.checkThread();
        return super.isEmpty();
    }
}
