/*
 * Models four task creation kinds as shared instances wrapping the ints 1 to 4, made only through
 * the private constructor. Static helpers convert in either direction between the int code, a
 * display name such as "Push" and the instance, and each returns null for input outside the four
 * kinds.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;

public final class TaskCreationType implements Serializable {

    private TaskCreationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A code outside 1 to 4 falls through every branch to null.
     */
    public String toString() {
        if (this.value == PUSH_TYPE)
            return "Push";
        else if (this.value == PULL_TYPE)
            return "Pull";
        else if(this.value == PUSH_ALL_SEQUENCE_TYPE)
            return "PushAllSequence";
        else if(this.value == PUSH_ALL_PARALLEL_TYPE)
            return "PushAllParallel";        
        return null;
    }
    
    /**
     * ValueToString(3) gives "PushAllSequence" and ValueToString(9) gives null.
     */
    public static String ValueToString(int val){
        if (val == PUSH_TYPE)
            return "Push";
        else if (val == PULL_TYPE)
            return "Pull";
        else if(val == PUSH_ALL_SEQUENCE_TYPE)
            return "PushAllSequence";
        else if(val == PUSH_ALL_PARALLEL_TYPE)
            return "PushAllParallel";
        return null;
    }

    public static String typeToString(TaskCreationType type) {
        // A null type throws NullPointerException, because getValue is called on it.
        return ValueToString(type.getValue());
    }

    public static TaskCreationType stringToType(String type) {
        // The literal is the receiver of equals, so a null argument gives null rather than
        // throwing. Matching is case-sensitive, so "push" also gives null.
        if ("Push".equals(type))
            return TaskCreationType.PUSH;
        else if ("Pull".equals(type))
            return TaskCreationType.PULL;
        else if ("PushAllSequence".equals(type))
            return TaskCreationType.PUSH_ALL_SEQUENCE;
        else if ("PushAllParallel".equals(type))
            return TaskCreationType.PUSH_ALL_PARALLEL;
        return null;
    }

    public static TaskCreationType valueToType(int value) {
        if (value == PUSH_TYPE)
            return TaskCreationType.PUSH;
        else if (value == PULL_TYPE)
            return TaskCreationType.PULL;
        else if(value == PUSH_ALL_SEQUENCE_TYPE)
            return TaskCreationType.PUSH_ALL_SEQUENCE;
        else if(value == PUSH_ALL_PARALLEL_TYPE)
            return TaskCreationType.PUSH_ALL_PARALLEL;
        return null;
    }

        /**
         * The int codes below are compile-time constants, so they are set when these instances are
         * built even though they are declared later.
         */
        public static final TaskCreationType PUSH = new TaskCreationType(TaskCreationType.PUSH_TYPE);

    public static final TaskCreationType PULL = new TaskCreationType(TaskCreationType.PULL_TYPE);
    public static final TaskCreationType PUSH_ALL_SEQUENCE = new TaskCreationType(TaskCreationType.PUSH_ALL_SEQUENCE_TYPE);
    public static final TaskCreationType PUSH_ALL_PARALLEL = new TaskCreationType(TaskCreationType.PUSH_ALL_PARALLEL_TYPE);

    /**
     * Must stay after the four instances: static fields initialize in text order, so moving this
     * array above them would fill it with nulls.
     */
    public static final TaskCreationType types[] = {
        TaskCreationType.PUSH, TaskCreationType.PULL,TaskCreationType.PUSH_ALL_SEQUENCE,TaskCreationType.PUSH_ALL_PARALLEL
    };

    private int value;

    public static final int PUSH_TYPE = 1;

    public static final int PULL_TYPE = 2;
    public static final int PUSH_ALL_SEQUENCE_TYPE = 3;
    public static final int PUSH_ALL_PARALLEL_TYPE = 4;
}
