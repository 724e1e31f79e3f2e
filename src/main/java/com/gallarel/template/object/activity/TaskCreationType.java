package com.gallarel.template.object.activity;

import java.io.Serializable;

/**
 * Fixed set of four shared instances; the constructor is private, so codes outside 1 to 4 exist
 * only as raw ints.
 */
public final class TaskCreationType implements Serializable {

    private TaskCreationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Names match stringToType, so this output parses back to the same instance; any other value
     * gives null.
     */
    public String toString() {
        if (this.value == 1)
            return "Push";
        else if (this.value == 2)
            return "Pull";
        else if(this.value == 3)
            return "PushAllSequence";
        else if(this.value == 4)
            return "PushAllParallel";        
        return null;
    }
    
    public static String ValueToString(int val){
        if (val == 1)
            return "Push";
        else if (val == 2)
            return "Pull";
        else if(val == 3)
            return "PushAllSequence";
        else if(val == 4)
            return "PushAllParallel";
        return null;
    }

    public static String typeToString(TaskCreationType type) {
        return ValueToString(type.getValue());
    }

    /**
     * Exact, case-sensitive match; null or unknown text returns null.
     */
    public static TaskCreationType stringToType(String type) {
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
        if (value == 1)
            return TaskCreationType.PUSH;
        else if (value == 2)
            return TaskCreationType.PULL;
        else if(value == 3)
            return TaskCreationType.PUSH_ALL_SEQUENCE;
        else if(value == 4)
            return TaskCreationType.PUSH_ALL_PARALLEL;
        return null;
    }

        /**
         * The int codes are compile-time constants, so using them before their declarations below
         * works.
         */
        public static final TaskCreationType PUSH = new TaskCreationType(TaskCreationType.PUSH_TYPE);

    public static final TaskCreationType PULL = new TaskCreationType(TaskCreationType.PULL_TYPE);
    public static final TaskCreationType PUSH_ALL_SEQUENCE = new TaskCreationType(TaskCreationType.PUSH_ALL_SEQUENCE_TYPE);
    public static final TaskCreationType PUSH_ALL_PARALLEL = new TaskCreationType(TaskCreationType.PUSH_ALL_PARALLEL_TYPE);

    /**
     * Must follow the four instances: static fields initialize in textual order, so placed earlier
     * it would hold nulls.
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
