/*
 * Keeps one process-wide, synchronized stack of live FragmentActivity instances, newest last, so
 * code without an activity reference can find the top one or finish several at once.
 * LifecycleCallbacks pushes an activity when it is created and pops it when it is destroyed. Every
 * pop removes the entry and calls finish on it.
 */
package com.pax.ecradapter.opensdk;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.Stack;

public class ActivityStack {
    public static final String TAG = "ActivityStack";
    private static final ActivityStack INSTANCE;

    static {
        INSTANCE = new ActivityStack();
    }

    private final Stack<FragmentActivity> activities = new Stack<>();

    /**
     * Removes the given instance by equality wherever it sits, not only at the top, then finishes
     * it even if it was not in the stack.
     */
    public synchronized static void pop(FragmentActivity activity) {
        INSTANCE.activities.remove(activity);
        activity.finish();
    }

    public synchronized static void pop() {
        if (INSTANCE.activities.isEmpty()) return;
        ActivityStack.pop(INSTANCE.activities.peek());
    }

    /**
     * Stack.peek throws on an empty stack; the catch leaves top null, which ends the loop, so a
     * target that is not tracked causes every tracked activity to be finished.
     */
    public synchronized static void popTo(FragmentActivity target) {
        while (true) {
            FragmentActivity top = null;
            try {
                top = INSTANCE.activities.peek();
            } catch (Exception ignore) {
            }
            if (!(top == null || target == top)) {
                pop(top);
            } else {
                break;
            }
        }
    }

    /**
     * Compares exact classes, so a subclass of target does not stop the loop. For example, with A,
     * B and C pushed and target set to A's class, C and then B are finished and A stays.
     */
    public synchronized static void popTo(Class<?> target) {
        if (target == null) return;
        while (true) {
            if (INSTANCE.activities.isEmpty()) break;
            FragmentActivity top = INSTANCE.activities.peek();
            if (!(top == null || target == top.getClass())) {
                pop(top);
            } else {
                break;
            }
        }
    }

    public synchronized static FragmentActivity top() {
        if (INSTANCE.activities.isEmpty()) return null;
        FragmentActivity top = null;
        try {
            top = INSTANCE.activities.peek();
        } catch (Exception ignore) {
            Log.e(TAG, "", ignore);
        }
        return top;
    }

    public synchronized static void push(FragmentActivity target) {
        INSTANCE.activities.add(target);
    }

    public synchronized static void popAll() {
        try {
            while (true) {
                if (INSTANCE.activities.isEmpty()) break;
                FragmentActivity a = INSTANCE.activities.peek();
                pop(a);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Matches by class, not by instance, so any tracked activity of the same class counts.
     */
    public static synchronized boolean hasActivity(FragmentActivity activity) {
        for (FragmentActivity act : INSTANCE.activities) {
            if (act.getClass().equals(activity.getClass())) {
                return true;
            }
        }
        return false;

    }

    public static synchronized boolean hasActivity(Class<?> clazz) {
        for (FragmentActivity act : INSTANCE.activities) {
            if (act.getClass().equals(clazz)) {
                return true;
            }
        }
        return false;

    }
}
