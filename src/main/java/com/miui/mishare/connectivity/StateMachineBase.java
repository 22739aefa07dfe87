package com.miui.mishare.connectivity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;

/**
 * Base of the app's state machines. It is the platform hierarchical state machine plus the short
 * helper names the machines use to add child states, send messages and run code on the machine's
 * own thread. Each helper only forwards to the platform method of the same meaning.
 */
public class StateMachineBase extends StateMachine {

    protected StateMachineBase(String name) {
        super(name);
    }

    protected StateMachineBase(String name, Looper looper) {
        super(name, looper);
    }

    protected StateMachineBase(String name, Handler handler) {
        super(name, handler);
    }

    /**
     * Calls onInit on the caller's thread, then starts the machine, so onInit has run before any
     * state is entered or handles a message.
     */
    @Override
    public void start() {
        onInit();
        super.start();
    }

    /**
     * Hook run once by start(), before the initial states are entered; the counterpart of
     * onQuitting. Does nothing unless a subclass overrides it.
     */
    protected void onInit() {
    }

    /**
     * Adds child under parent; the parent must be added before or along with it.
     */
    public final void addChildState(State child, State parent) {
        addState(child, parent);
    }

    public void sendMessageFull(int what, int arg1, int arg2, Object obj) {
        sendMessage(what, arg1, arg2, obj);
    }

    public void sendMessageObj(int what, Object obj) {
        sendMessage(what, obj);
    }

    public void sendMessageArg(int what, int arg1) {
        sendMessage(what, arg1);
    }

    public void sendMessageArgs(int what, int arg1, int arg2) {
        sendMessage(what, arg1, arg2);
    }

    public void sendMessageWithObj(int what, Object obj) {
        sendMessage(what, obj);
    }

    public void sendMessageWithArg(int what, int arg1) {
        sendMessage(what, arg1);
    }

    public void sendMessageWithArgs(int what, int arg1, int arg2) {
        sendMessage(what, arg1, arg2);
    }

    public void sendMessageWithObjDelayed(int what, Object obj, long delayMillis) {
        sendMessageDelayed(what, obj, delayMillis);
    }

    /**
     * Sends a message the caller already obtained and filled, e.g. from obtainMessage with data
     * set on it.
     */
    public void sendPreparedMessage(Message msg) {
        sendMessage(msg);
    }

    /**
     * Runs r on the machine's thread, queued in order with its messages. Returns false once the
     * machine has quit and its handler is gone.
     */
    public boolean post(Runnable r) {
        Handler handler = getHandler();
        return handler != null && handler.post(r);
    }
}
